package me.fenritro.rAuth.auth;

import org.mindrot.jbcrypt.BCrypt;

/**
 * BCrypt-based password hasher.
 *
 * <p>Stores passwords in the standard {@code $2a$} format produced by
 * jBCrypt.
 */
public class BcryptHasher implements PasswordHasher {

    private static final String SCHEME = "$2a$";
    private static final int DEFAULT_COST = 12;

    @Override
    public String hash(String raw) {
        return BCrypt.hashpw(raw, BCrypt.gensalt(DEFAULT_COST));
    }

    @Override
    public boolean verify(String raw, String storedHash) {
        try {
            // checkpw is given every stored format, including Argon2 and SHA-256 strings, during
            // fallback verification.
            return BCrypt.checkpw(raw, storedHash);
        } catch (IllegalArgumentException ex) {
            // jBCrypt throws on malformed stored hashes
            return false;
        }
    }

    @Override
    public String prefix() { return SCHEME; }

    @Override
    public boolean isLegacy(String storedHash) {
        // Anything that isn't already Argon2id is considered a candidate for upgrade.
        return storedHash != null && !storedHash.startsWith("$argon2id$");
    }
}
