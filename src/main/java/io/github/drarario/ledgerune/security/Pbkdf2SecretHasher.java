/*
 * Hashes and verifies short secrets with PBKDF2-HMAC-SHA256, producing a SecretHash that carries
 * the algorithm, iteration count, Base64 salt and Base64 256-bit key. hash uses a fresh random
 * 16-byte salt and the configured iterations. verify recomputes the key with the stored salt and
 * iteration count, then compares the result. Both methods validate the secret's length first.
 */
package io.github.drarario.ledgerune.security;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public final class Pbkdf2SecretHasher implements SecretHasher {
    public static final String ALGORITHM = "PBKDF2WithHmacSHA256";
    private static final int SALT_BYTES = 16;
    private static final int KEY_BITS = 256;

    private final SecureRandom secureRandom = new SecureRandom();
    private final int iterations;

    public Pbkdf2SecretHasher(int iterations) {
        // The floor applies only to the iteration count used for new hashes; verify uses whatever
        // count the stored hash carries.
        if (iterations < 210_000) {
            throw new IllegalArgumentException("PBKDF2 iterations are below the security floor");
        }
        this.iterations = iterations;
    }

    @Override
    public SecretHash hash(char[] secret) {
        validate(secret);
        byte[] salt = new byte[SALT_BYTES];
        secureRandom.nextBytes(salt);
        byte[] hash = derive(secret, salt, iterations);
        Base64.Encoder encoder = Base64.getEncoder();
        return new SecretHash(ALGORITHM, iterations, encoder.encodeToString(salt), encoder.encodeToString(hash));
    }

    @Override
    public boolean verify(char[] secret, SecretHash expected) {
        validate(secret);
        // A hash made with another algorithm, or one with a non-positive count, is treated as a
        // mismatch rather than an error.
        if (!ALGORITHM.equals(expected.algorithm()) || expected.iterations() < 1) {
            return false;
        }
        Base64.Decoder decoder = Base64.getDecoder();
        // Malformed Base64 in the stored salt or hash makes decode throw IllegalArgumentException.
        byte[] actual = derive(secret, decoder.decode(expected.salt()), expected.iterations());
        byte[] stored = decoder.decode(expected.hash());
        // Constant-time comparison.
        return MessageDigest.isEqual(actual, stored);
    }

    private byte[] derive(char[] secret, byte[] salt, int rounds) {
        PBEKeySpec specification = new PBEKeySpec(secret, salt, rounds, KEY_BITS);
        try {
            return SecretKeyFactory.getInstance(ALGORITHM).generateSecret(specification).getEncoded();
        } catch (GeneralSecurityException error) {
            throw new IllegalStateException("Secure PIN hashing is unavailable", error);
        } finally {
            // Clears the spec's copy of the secret whether derivation succeeds or fails; the
            // caller's array is left unchanged.
            specification.clearPassword();
        }
    }

    private void validate(char[] secret) {
        // Both hash and verify throw for a null or out-of-range secret, so verify never returns
        // false for one.
        if (secret == null || secret.length < 4 || secret.length > 128) {
            throw new IllegalArgumentException("Secret length must be between 4 and 128 characters");
        }
    }
}
