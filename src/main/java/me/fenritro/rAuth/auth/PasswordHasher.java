package me.fenritro.rAuth.auth;

/**
 * Strategy contract for password hashing. Implementations are authoritative on
 * the wire format they produce — callers only ever pass the stored string back
 * here for verification.
 */
public interface PasswordHasher {

    /**
     * Hash a raw password into a self-describing storage string.
     * The string MUST start with a unique prefix (e.g. {@code $argon2id$}, {@code $sha256$}, {@code $2a$})
     * so {@link #isLegacy(String)} can detect older rows.
     */
    String hash(String raw);

    /**
     * Verify a raw password against a stored hash. Implementations should use a
     * constant-time compare to avoid timing oracles.
     */
    boolean verify(String raw, String storedHash);

    /**
     * Identify the algorithm produced by {@link #hash(String)}.
     */
    String prefix();

    /**
     * Returns {@code true} if {@code storedHash} was produced by a hasher whose
     * format is now considered legacy and should be transparently rehashed on next login.
     */
    boolean isLegacy(String storedHash);
}
