/*
 * Static helper that merges key fields into one order-sensitive hash.
 */
package hashing;

import java.util.Objects;

/**
 * Combines the fields of a value key into one hash code, in the order given.
 */
public final class HashCodes {

    private HashCodes() {
    }

    /**
     * Objects.hash folds the boxed values as 31 * acc + hash starting from 1, so combine(1, 2,
     * true) gives 31 * (31 * (31 + 1) + 2) + 1231 = 32045, 1231 being Boolean.TRUE's hash;
     * swapping first and second changes the result.
     */
    public static int combine(int first, int second, boolean third) {
        return Objects.hash(first, second, third);
    }
}
