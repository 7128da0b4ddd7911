/*
 * Produces and checks Argon2id password hashes with BouncyCastle, keeping the cost parameters, the
 * salt and the digest together in one dollar-separated string. hash draws a fresh random salt and
 * hands it to hashWithSalt, which runs the generator and formats the string. verify parses that
 * string back, reruns the generator with the stored costs and salt, and compares the digests in
 * constant time. Because verify reads the costs from the string instead of the fields, hashes made
 * with older settings still verify after the settings change.
 */
package me.fenritro.rAuth.auth;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import org.bouncycastle.crypto.generators.Argon2BytesGenerator;
import org.bouncycastle.crypto.params.Argon2Parameters;

/**
 * Argon2id hashing via the bundled BouncyCastle library.
 *
 * <p>Format: {@code $argon2id$v=19$m=&lt;mem&gt;,t=&lt;iter&gt;,p=&lt;par&gt;$&lt;b64 salt&gt;$&lt;b64 hash&gt;}.
 * Defaults: memory cost 64 MiB, 10 iterations, 1 lane.
 */
public class Argon2Hasher implements PasswordHasher {

    /**
     * Written by hashWithSalt and tested by verify and isLegacy; the leading dollar sign makes
     * split produce an empty first element.
     */
    private static final String SCHEME = "$argon2id$";

    /**
     * Package-visible so AuthService can pass the default salt and digest lengths when it builds a
     * hasher from configured costs.
     */
    static final int DEFAULT_SALT_LEN = 16;
    static final int DEFAULT_HASH_LEN = 32;
    private static final int DEFAULT_ITERATIONS = 10;
    /**
     * 65536 KiB is 64 MiB of memory per hash.
     */
    private static final int DEFAULT_MEMORY_KIB = 65536;
    private static final int DEFAULT_PARALLELISM = 1;

    private final int iterations;
    private final int memoryKib;
    private final int parallelism;
    private final int saltLength;
    private final int hashLength;

    public Argon2Hasher() {
        this(DEFAULT_ITERATIONS, DEFAULT_MEMORY_KIB, DEFAULT_PARALLELISM,
                DEFAULT_SALT_LEN, DEFAULT_HASH_LEN);
    }

    public Argon2Hasher(int iterations, int memoryKib, int parallelism,
                         int saltLength, int hashLength) {
        // Values below a floor are raised to it rather than rejected, so 0 iterations becomes 1
        // and 4 KiB becomes 8; a raised getter then differs from its config value, and
        // AuthService.rebuildHasher builds a new instance on each run.
        this.iterations  = Math.max(1, iterations);
        this.memoryKib   = Math.max(8, memoryKib);
        this.parallelism = Math.max(1, parallelism);
        this.saltLength  = Math.max(8, saltLength);
        this.hashLength  = Math.max(16, hashLength);
    }

    /**
     * Read by AuthService.rebuildHasher to decide whether the cached instance still matches the
     * configuration.
     */
    public int getIterations()  { return iterations; }
    public int getMemoryKib()   { return memoryKib; }
    public int getParallelism() { return parallelism; }

    @Override
    public String hash(String raw) {
        byte[] salt = new byte[saltLength];
        // A new salt on each call gives different strings for the same password; verify recovers
        // the salt from the stored string.
        new SecureRandom().nextBytes(salt);
        return hashWithSalt(raw, salt);
    }

    private String hashWithSalt(String raw, byte[] salt) {
        // ARGON2_VERSION_13 is 0x13, which is 19 in decimal and matches the v=19 written below.
        Argon2Parameters params = new Argon2Parameters.Builder(Argon2Parameters.ARGON2_id)
                .withVersion(Argon2Parameters.ARGON2_VERSION_13)
                .withSalt(salt)
                .withIterations(iterations)
                .withMemoryAsKB(memoryKib)
                .withParallelism(parallelism)
                .build();
        Argon2BytesGenerator gen = new Argon2BytesGenerator();
        gen.init(params);
        byte[] out = new byte[hashLength];
        // verify must encode the password as UTF-8 too, or non-ASCII passwords would never match.
        gen.generateBytes(raw.getBytes(StandardCharsets.UTF_8), out);
        // Example result: $argon2id$v=19$m=65536,t=10,p=1$<salt>$<hash>, with unpadded Base64,
        // which the standard decoder in verify accepts.
        return SCHEME + "v=19"
                + "$m=" + memoryKib + ",t=" + iterations + ",p=" + parallelism
                + "$"   + Base64.getEncoder().withoutPadding().encodeToString(salt)
                + "$"   + Base64.getEncoder().withoutPadding().encodeToString(out);
    }

    @Override
    public boolean verify(String raw, String storedHash) {
        // Null or non-Argon2id strings return false at once, so AuthService can go on to its other
        // hashers.
        if (storedHash == null || !storedHash.startsWith(SCHEME)) return false;
        try {
            String[] parts = storedHash.split("\\$");
            // parts: ["", "argon2id", "v=19", "m=…,t=…,p=…", "<salt>", "<hash>"]
            if (parts.length < 5) return false;
            // Keys may come in any order; unknown keys and pairs without exactly one '=' are
            // skipped, and an absent key leaves its cost at 0.
            int m = 0, t = 0, p = 0;
            for (String kv : parts[3].split(",")) {
                String[] kvs = kv.split("=");
                if (kvs.length != 2) continue;
                if (kvs[0].equals("m")) m = Integer.parseInt(kvs[1]);
                else if (kvs[0].equals("t")) t = Integer.parseInt(kvs[1]);
                else if (kvs[0].equals("p")) p = Integer.parseInt(kvs[1]);
            }
            // Malformed Base64, a bad number or a missing segment throws, and the catch below
            // turns that into false.
            byte[] salt = Base64.getDecoder().decode(parts[4]);
            byte[] expected = Base64.getDecoder().decode(parts[5]);

            Argon2Parameters params = new Argon2Parameters.Builder(Argon2Parameters.ARGON2_id)
                    .withVersion(Argon2Parameters.ARGON2_VERSION_13)
                    .withSalt(salt)
                    .withIterations(t)
                    .withMemoryAsKB(m)
                    .withParallelism(p)
                    .build();
            Argon2BytesGenerator gen = new Argon2BytesGenerator();
            gen.init(params);
            // The buffer is sized from the stored digest, so digests of other lengths still
            // compare.
            byte[] actual = new byte[expected.length];
            gen.generateBytes(raw.getBytes(StandardCharsets.UTF_8), actual);
            // MessageDigest.isEqual takes the same time wherever the bytes differ.
            return MessageDigest.isEqual(expected, actual);
        } catch (Exception ex) {
            return false;
        }
    }

    @Override public String  prefix()       { return SCHEME; }
    /**
     * True for any non-null string not in Argon2id format, so bcrypt and SHA-256 rows count as
     * upgrade candidates while this is the primary hasher.
     */
    @Override public boolean isLegacy(String storedHash) {
        return storedHash != null && !storedHash.startsWith(SCHEME);
    }
}
