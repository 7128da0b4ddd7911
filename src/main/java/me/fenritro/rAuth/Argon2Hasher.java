/*
 * Produces and checks Argon2id password hashes stored as one self-describing string. hash draws a
 * fresh 16-byte salt, derives a digest through rawHash, and packs the cost settings, salt and
 * digest into a dollar-separated string. verify splits such a string apart, derives a digest again
 * from the stored salt and settings, and compares the two arrays. Both paths go through rawHash,
 * so its parameter floors apply the same way to hashing and checking.
 */
package me.fenritro.rAuth;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;

import org.bouncycastle.crypto.generators.Argon2BytesGenerator;
import org.bouncycastle.crypto.params.Argon2Parameters;

final class Argon2Hasher {

    private static final SecureRandom RANDOM = new SecureRandom();
    /**
     * Digest size in bytes. A stored digest of any other length fails the length check in
     * constantTimeEquals.
     */
    private static final int HASH_LENGTH = 32;

    private Argon2Hasher() {
    }

    /**
     * For memoryKib 65536, iterations 3 and parallelism 1, the output reads
     * "$argon2id$v=19$m=65536,t=3,p=1$" followed by the Base64 salt, "$", and the Base64 digest.
     * The raw arguments are written even though rawHash raises low values, so memoryKib 4 is
     * recorded as m=4 but hashed with 8, and verify repeats the same raise.
     */
    static String hash(String password, int iterations, int memoryKib, int parallelism) {
        byte[] salt = new byte[16];
        RANDOM.nextBytes(salt);

        byte[] hash = rawHash(password, salt, iterations, memoryKib, parallelism);
        return "$argon2id$v=19$m=" + memoryKib + ",t=" + iterations + ",p=" + parallelism + "$"
                + Base64.getEncoder().encodeToString(salt) + "$" + Base64.getEncoder().encodeToString(hash);
    }

    static boolean verify(String password, String storedHash) {
        if (storedHash == null || !storedHash.startsWith("$argon2id$")) {
            return false;
        }

        try {
            // The leading "$" makes parts[0] empty, so parts[3] holds the cost list, parts[4] the
            // salt and parts[5] the digest. The version field in parts[2] is not checked.
            String[] parts = storedHash.split("\\$");
            if (parts.length < 6) {
                return false;
            }

            String params = parts[3];
            int iterations = 0;
            int memoryKib = 0;
            int parallelism = 0;
            // Keys may appear in any order and unknown keys are ignored. A missing key stays 0,
            // which rawHash raises to its floor. A non-numeric value throws and is caught below as
            // false.
            for (String param : params.split(",")) {
                String[] kv = param.split("=");
                if (kv.length != 2) {
                    return false;
                }

                int value = Integer.parseInt(kv[1]);
                if (kv[0].equals("m")) {
                    memoryKib = value;
                } else if (kv[0].equals("t")) {
                    iterations = value;
                } else if (kv[0].equals("p")) {
                    parallelism = value;
                }
            }

            byte[] salt = Base64.getDecoder().decode(parts[4]);
            byte[] expected = Base64.getDecoder().decode(parts[5]);
            byte[] actual = rawHash(password, salt, iterations, memoryKib, parallelism);
            return constantTimeEquals(expected, actual);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Floors of 1 iteration, 8 KiB of memory and 1 lane keep zero or negative inputs from reaching
     * the builder. The password is encoded as UTF-8.
     */
    private static byte[] rawHash(String password, byte[] salt, int iterations, int memoryKib, int parallelism) {
        Argon2Parameters params = new Argon2Parameters.Builder(Argon2Parameters.ARGON2_id)
                .withVersion(Argon2Parameters.ARGON2_VERSION_13)
                .withIterations(Math.max(1, iterations))
                .withMemoryAsKB(Math.max(8, memoryKib))
                .withParallelism(Math.max(1, parallelism))
                .withSalt(salt)
                .build();

        byte[] hash = new byte[HASH_LENGTH];
        Argon2BytesGenerator generator = new Argon2BytesGenerator();
        generator.init(params);
        generator.generateBytes(password.getBytes(StandardCharsets.UTF_8), hash);
        return hash;
    }

    /**
     * XOR differences are ORed into result across the whole array, so the loop length does not
     * depend on where the first mismatch is. Only a length mismatch returns early.
     */
    private static boolean constantTimeEquals(byte[] a, byte[] b) {
        if (a.length != b.length) {
            return false;
        }

        int result = 0;
        for (int i = 0; i < a.length; i++) {
            result |= a[i] ^ b[i];
        }
        return result == 0;
    }
}
