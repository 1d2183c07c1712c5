package app.ranges;

import java.util.NoSuchElementException;

import kotlin.collections.IntIterator;

public final class IntProgressionIterator extends IntIterator {
    private final int step;
    private final int finalElement;
    private boolean hasNext;
    private int next;

    /**
     * Iterates start, start+step, … up to end inclusive, e.g. start 1, end 7, step 3 yields 1, 4,
     * 7.
     */
    public IntProgressionIterator(int start, int end, int step) {
        this.step = step;
        this.finalElement = end;
        boolean hasElements = true;
        // Empty when the start already lies past the end in the direction of the step
        if (step > 0 ? start > end : start < end) {
            hasElements = false;
        }
        this.hasNext = hasElements;
        // When empty, next is set to end with hasNext false, so the first nextInt() call throws.
        this.next = this.hasNext ? start : end;
    }

    @Override
    public boolean hasNext() {
        return this.hasNext;
    }

    @Override
    public int nextInt() {
        int value = this.next;
        if (value == this.finalElement) {
            if (!hasNext) {
                throw new NoSuchElementException();
            }
            this.hasNext = false;

        } else {
            this.next += this.step;
        }
        return value;
    }
}
