/*
 * Declares hashing and verification of char-array secrets, together with the self-describing
 * stored-hash record.
 */
package io.github.drarario.ledgerune.security;

public interface SecretHasher {
    SecretHash hash(char[] secret);
    boolean verify(char[] secret, SecretHash expected);
    record SecretHash(String algorithm, int iterations, String salt, String hash) {}
}
