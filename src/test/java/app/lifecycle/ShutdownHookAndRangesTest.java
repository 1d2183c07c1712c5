/*
 * Plain JUnit tests, run without Robolectric, for a logback shutdown hook and for the integer
 * range helpers. The hook test runs DelayedShutdownHook directly against a started ContextBase. It
 * then checks that the context is stopped, that exactly one status message was recorded, and that
 * run returned within a second. The range tests trace concrete sequences through
 * IntProgressionIterator and Ranges, including the empty cases.
 */
package app.lifecycle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import app.ranges.IntProgressionIterator;
import app.ranges.Ranges;
import ch.qos.logback.core.ContextBase;
import ch.qos.logback.core.status.Status;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

public class ShutdownHookAndRangesTest {
    @Test
    public void shutdownHookRecordsTheCloseAndStopsTheContextWithoutSleeping() {
        ContextBase context = new ContextBase();
        context.start();
        DelayedShutdownHook hook = new DelayedShutdownHook();
        hook.setContext(context);
        long started = System.nanoTime();
        hook.run();
        assertFalse(context.isStarted());
        List<String> messages = new ArrayList<>();
        for (Status status : context.getStatusManager().getCopyOfStatusList()) {
            messages.add(status.getMessage());
        }
        assertEquals(List.of("Logback context being closed via shutdown hook"), messages);
        // Integer division by 1e9 nanoseconds truncates to whole seconds, so this passes only if
        // run() took less than one second.
        assertEquals(0, (System.nanoTime() - started) / 1_000_000_000L);
    }

    @Test
    public void progressionIteratorYieldsEachStepUpToTheEndInclusive() {
        assertEquals(List.of(1, 4, 7), toList(new IntProgressionIterator(1, 7, 3)));
        // A negative step counts down. Here 7 passes 4 and stops on 1, because 1 equals
        // finalElement.
        assertEquals(List.of(7, 4, 1), toList(new IntProgressionIterator(7, 1, -3)));
        IntProgressionIterator empty = new IntProgressionIterator(5, 1, 1);
        assertFalse(empty.hasNext());
        // In the empty case next holds the end and hasNext is false, so nextInt hits the
        // finalElement branch and throws.
        assertThrows(NoSuchElementException.class, empty::nextInt);
    }

    @Test
    public void rangeHelpersGiveTheLibraryRanges() {
        // In order: 3 is raised to the minimum 5, 3 stays under the maximum 5, 9 is cut to 5, and
        // 3 is already inside 0..5.
        assertEquals(List.of(5, 3, 5, 3), List.of(Ranges.coerceAtLeast(3, 5), Ranges.coerceAtMost(3, 5), Ranges.coerceIn(9, 0, 5), Ranges.coerceIn(3, 0, 5)));
        assertEquals(List.of(3, 2, 1), toList(Ranges.downTo(3, 1).iterator()));
        // Stepping 10 downTo 0 by 3 gives 10, 7, 4, 1, and the next value, -2, would pass the end.
        assertEquals(List.of(10, 7, 4, 1), toList(Ranges.step(Ranges.downTo(10, 0), 3).iterator()));
        assertEquals(List.of(1, 2, 3), toList(Ranges.until(1, 4).iterator()));
        assertFalse(Ranges.until(1, 1).iterator().hasNext());
    }

    /**
     * Drains whatever is left in the iterator. Progression iterators box each int on the way in.
     */
    private static List<Integer> toList(Iterator<Integer> iterator) {
        List<Integer> values = new ArrayList<>();
        iterator.forEachRemaining(values::add);
        return values;
    }
}
