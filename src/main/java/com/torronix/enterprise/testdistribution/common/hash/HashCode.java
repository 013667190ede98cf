/*
 * Holds hash bytes as a value that compares by content and prints as lower-case hex.
 */
package com.torronix.enterprise.testdistribution.common.hash;

import java.util.Arrays;

/**
 * A hash over some bytes, printed as lower-case hex.
 */
public final class HashCode {

    private final byte[] bytes;

    private HashCode(byte[] bytes) {
        this.bytes = bytes;
    }

    public static HashCode fromBytes(byte[] bytes) {
        // Copies the array so later writes to the caller's bytes cannot change this hash's
        // equality, hash code or text.
        return new HashCode(bytes.clone());
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof HashCode && Arrays.equals(bytes, ((HashCode) other).bytes);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(bytes);
    }

    @Override
    public String toString() {
        StringBuilder hex = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Masks after the shift because a negative byte sign-extends; byte -85 gives nibbles
            // 10 and 11 and prints "ab".
            hex.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return hex.toString();
    }
}
