package c9;

import java.util.NoSuchElementException;

import kotlin.collections.IntIterator;

public final class b_2 extends IntIterator {
    private final int e;
    private final int b;
    private boolean c;
    private int d;

    /**
     * Iterates start, start+step, … up to end inclusive, e.g. start 1, end 7, step 3 yields 1, 4,
     * 7.
     */
    public b_2(int start, int end, int step) {
        this.e = step;
        this.b = end;
        boolean hasElements = true;
        // Empty when the start already lies past the end in the direction of the step
        if (step > 0 ? start > end : start < end) {
            hasElements = false;
        }
        this.c = hasElements;
        // When empty, d is set to end with c false, so the first nextInt() call throws.
        this.d = this.c ? start : end;
    }

    @Override
    public boolean hasNext() {
        return this.c;
    }

    @Override
    public int nextInt() {
        int value = this.d;
        if (value == this.b) {
            if (!c) {
                throw new NoSuchElementException();
            }
            this.c = false;

        } else {
            this.d += this.e;
        }
        return value;
    }
}
