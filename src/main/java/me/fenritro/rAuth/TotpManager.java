package me.fenritro.rAuth;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Time-based One-Time Password (TOTP) - RFC 6238 / RFC 4226.
 *
 * <h3>Implementation notes</h3>
 * <ul>
 *   <li>HMAC-SHA1 is used for code generation.</li>
 *   <li>Base-32 encoding/decoding is implemented manually.</li>
 *   <li>Time steps: configurable windows with a ±1 step drift tolerance, since
 *       clocks are never perfectly synchronised between server and phone.</li>
 *   <li>Secrets are stored per-player under {@code totp.<uuid>.secret} in the config,
 *       or through the MySQL manager when MySQL is active.</li>
 * </ul>
 */
public class TotpManager {

    // ── Base-32 alphabet (RFC 4648) ───────────────────────────────────────────
    private static final String BASE32_ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";

    private static final SecureRandom RANDOM = new SecureRandom();

    private final rAuth plugin;

    public TotpManager(rAuth plugin) {
        this.plugin = plugin;
    }

    /** Whether TOTP is enabled in the config. */
    boolean isEnabled() {
        return plugin.getConfig().getBoolean("two-factor.enabled", false);
    }

    /** Returns {@code true} if the given player has a TOTP secret stored. */
    public boolean hasSecret(UUID uuid) {
        if (plugin.useMySQL && plugin.mysqlManager != null) {
            return plugin.mysqlManager.getTotpSecret(uuid) != null;
        }
        return plugin.getConfig().contains("totp." + uuid + ".secret");
    }

    /** Stores a TOTP secret for the player. */
    public void setSecret(UUID uuid, String secret) {
        if (plugin.useMySQL && plugin.mysqlManager != null) {
            plugin.mysqlManager.setTotpSecret(uuid, secret);
        } else {
            plugin.getConfig().set("totp." + uuid + ".secret", secret);
            plugin.saveConfig();
        }
    }

    /** Removes the TOTP secret for the player (disables 2FA). */
    public void removeSecret(UUID uuid) {
        if (plugin.useMySQL && plugin.mysqlManager != null) {
            plugin.mysqlManager.setTotpSecret(uuid, null);
        } else {
            // Removes the whole per-player section, not only the secret key.
            plugin.getConfig().set("totp." + uuid, null);
            plugin.saveConfig();
        }
    }

    /** Returns the raw base-32 secret, or {@code null} if not set. */
    public String getSecret(UUID uuid) {
        if (plugin.useMySQL && plugin.mysqlManager != null) {
            return plugin.mysqlManager.getTotpSecret(uuid);
        }
        return plugin.getConfig().getString("totp." + uuid + ".secret");
    }

    /**
     * Generates a random 20-byte (160-bit) TOTP secret encoded in base-32.
     *
     * @return a base-32 encoded secret string (32 characters, unpadded)
     */
    public String generateSecret() {
        // 20 bytes is 160 bits, which is exactly 32 base-32 characters with nothing left over, so
        // no padding character is added.
        byte[] bytes = new byte[20];
        RANDOM.nextBytes(bytes);
        return base32Encode(bytes);
    }

    /**
     * Validates a TOTP code against the player's secret.
     * Accepts the current time window plus one window on either side to
     * account for minor clock drift between the server and the authenticator app.
     *
     * @param secret a base-32 TOTP secret
     * @param code   the code entered by the player
     * @return {@code true} if the code matches any accepted window
     */
    public boolean validateCode(String secret, String code) {
        if (secret == null || code == null) return false;

        // Strip whitespace
        code = code.trim();
        if (code.isEmpty()) return false;

        int codeLength = plugin.getConfig().getInt("two-factor.code-length", 6);
        // A ttl of 0 would throw ArithmeticException on the division below, so the config must
        // hold a positive value.
        long windowSeconds = plugin.getConfig().getInt("two-factor.code-ttl-seconds", 30);

        long nowSeconds = System.currentTimeMillis() / 1_000L;
        long timeStep   = nowSeconds / windowSeconds;

        // Accept step-1, step, step+1 (±1 window tolerance)
        for (long delta = -1; delta <= 1; delta++) {
            String expected = generateCode(secret, timeStep + delta, codeLength);
            if (expected.equals(code)) {
                return true;
            }
        }
        return false;
    }

    // ── Internal HMAC-OTP ─────────────────────────────────────────────────────

    /**
     * Generates a TOTP code for the given time counter value.
     * Implements the HOTP algorithm (RFC 4226) with dynamic truncation.
     */
    private String generateCode(String base32Secret, long counter, int digits) {
        try {
            byte[] key = base32Decode(base32Secret);
            byte[] counterBytes = ByteBuffer.allocate(8).putLong(counter).array();

            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key, "HmacSHA1"));
            byte[] hash = mac.doFinal(counterBytes);

            // Dynamic truncation (RFC 4226 §5.3)
            int offset = hash[hash.length - 1] & 0x0F;
            // The top bit is masked so the 31-bit value is never negative before the modulo.
            int binary = ((hash[offset    ] & 0x7F) << 24)
                       | ((hash[offset + 1] & 0xFF) << 16)
                       | ((hash[offset + 2] & 0xFF) <<  8)
                       | ((hash[offset + 3] & 0xFF));

            // With 6 digits this is binary % 1,000,000, zero-padded, so 4213 becomes "004213".
            int otp = binary % (int) Math.pow(10, digits);
            // Digits above 9 overflow the int cast of 10^digits, so code-length must stay within 1
            // to 9.
            return String.format("%0" + digits + "d", otp);
        } catch (Exception e) {
            // A failed HMAC returns "", which never equals a code because empty input was rejected
            // earlier.
            return "";
        }
    }

    // ── Base-32 (RFC 4648) ────────────────────────────────────────────────────

    private static String base32Encode(byte[] data) {
        StringBuilder sb = new StringBuilder();
        int buffer = 0, bitsLeft = 0;
        for (byte b : data) {
            buffer = (buffer << 8) | (b & 0xFF);
            bitsLeft += 8;
            while (bitsLeft >= 5) {
                sb.append(BASE32_ALPHABET.charAt((buffer >> (bitsLeft - 5)) & 0x1F));
                bitsLeft -= 5;
            }
        }
        // Leftover bits are padded on the right with zeros to fill a last character; no '='
        // padding is written.
        if (bitsLeft > 0) {
            sb.append(BASE32_ALPHABET.charAt((buffer << (5 - bitsLeft)) & 0x1F));
        }
        return sb.toString();
    }

    private static byte[] base32Decode(String input) {
        input = input.replace("=", "").toUpperCase().replace(" ", "");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int buffer = 0, bitsLeft = 0;
        for (char c : input.toCharArray()) {
            int val = BASE32_ALPHABET.indexOf(c);
            // Characters outside the alphabet are skipped, so stray symbols or the digits 0, 1, 8
            // and 9 are dropped instead of failing the decode.
            if (val < 0) continue;
            buffer = (buffer << 5) | val;
            bitsLeft += 5;
            // Trailing bits that never fill a byte are discarded, so decoding exactly undoes
            // base32Encode.
            if (bitsLeft >= 8) {
                out.write((buffer >> (bitsLeft - 8)) & 0xFF);
                bitsLeft -= 8;
            }
        }
        return out.toByteArray();
    }
}
