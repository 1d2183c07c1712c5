/*
 * Gives Java code plain static calls for Kotlin's integer clamping and progression helpers. It
 * covers clamping a value to a lower bound, an upper bound or both, and building descending,
 * stepped and end-exclusive progressions.
 */
package app.ranges;

import kotlin.ranges.IntProgression;
import kotlin.ranges.IntRange;
import kotlin.ranges.RangesKt;

/**
 * Each method forwards unchanged to the library's range function of the same name.
 */
public final class Ranges {
    public static int coerceAtLeast(int value, int minimumValue) {
        return RangesKt.coerceAtLeast(value, minimumValue);
    }

    public static int coerceAtMost(int value, int maximumValue) {
        return RangesKt.coerceAtMost(value, maximumValue);
    }

    public static int coerceIn(int value, int minimumValue, int maximumValue) {
        return RangesKt.coerceIn(value, minimumValue, maximumValue);
    }
    /**
     * The result runs down and includes both ends, so downTo(3, 1) yields 3, 2, 1.
     */
    public static IntProgression downTo(int from, int to) {
       return RangesKt.downTo(from, to);
    }

    public static IntProgression step(IntProgression progression, int step) {
        return RangesKt.step(progression, step);
    }

    /**
     * The result leaves out to, so until(1, 4) yields 1, 2, 3 and until(1, 1) is empty.
     */
    public static IntRange until(int from, int to) {
        return RangesKt.until(from, to);
    }
}
