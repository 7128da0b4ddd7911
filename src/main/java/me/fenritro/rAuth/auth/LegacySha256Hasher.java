package me.fenritro.rAuth.auth;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * Compatibility hasher for SHA-256 hex digests, optionally stored with the
 * {@code $sha256$} prefix.
 *
 * <p>{@link AuthService} only uses it to verify existing hashes. After a
 * successful login, {@link AuthService#upgradePasswordIfNeeded} can rehash the
 * password with the primary {@link PasswordHasher} so old rows migrate
 * transparently.
 */
public class LegacySha256Hasher implements PasswordHasher {

    public static final String PREFIX = "$sha256$";

    @Override
    public String hash(String raw) {
        return PREFIX + sha256Hex(raw);
    }

    @Override
    public boolean verify(String raw, String storedHash) {
        if (storedHash == null) return false;
        // Both prefixed and bare hex digests verify against the same computation.
        String clean = storedHash.startsWith(PREFIX) ? storedHash.substring(PREFIX.length()) : storedHash;
        // Compares as bytes in constant time. A stored uppercase hex digest does not match, since
        // the digest is produced in lowercase.
        return MessageDigest.isEqual(
                clean.getBytes(StandardCharsets.UTF_8),
                sha256Hex(raw).getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public String prefix() { return PREFIX; }

    @Override
    public boolean isLegacy(String storedHash) {
        return storedHash != null
                && (storedHash.startsWith(PREFIX) || isRawSha256(storedHash));
    }

    private static boolean isRawSha256(String hash) {
        // Bare 64-character hex SHA-256 digest with no prefix.
        return hash.matches("^[a-fA-F0-9]{64}$");
    }

    private static String sha256Hex(String input) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] hash = md.digest(input.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(hash.length * 2);
            for (byte b : hash) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (Exception e) {
            // On failure this returns an empty string, and isEqual then compares the stored value
            // against zero bytes.
            return "";
        }
    }
}
