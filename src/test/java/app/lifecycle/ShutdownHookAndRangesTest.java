package app.lifecycle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import c9.b_2;
import c9.d_2;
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
        assertEquals(0, (System.nanoTime() - started) / 1_000_000_000L);
    }

    @Test
    public void progressionIteratorYieldsEachStepUpToTheEndInclusive() {
        assertEquals(List.of(1, 4, 7), toList(new b_2(1, 7, 3)));
        assertEquals(List.of(7, 4, 1), toList(new b_2(7, 1, -3)));
        b_2 empty = new b_2(5, 1, 1);
        assertFalse(empty.hasNext());
        assertThrows(NoSuchElementException.class, empty::nextInt);
    }

    @Test
    public void rangeHelpersGiveTheLibraryRanges() {
        assertEquals(List.of(5, 3, 5, 3), List.of(d_2.b(3, 5), d_2.c(3, 5), d_2.d(9, 0, 5), d_2.d(3, 0, 5)));
        assertEquals(List.of(3, 2, 1), toList(d_2.e(3, 1).iterator()));
        assertEquals(List.of(10, 7, 4, 1), toList(d_2.f(d_2.e(10, 0), 3).iterator()));
        assertEquals(List.of(1, 2, 3), toList(d_2.g(1, 4).iterator()));
        assertFalse(d_2.g(1, 1).iterator().hasNext());
    }

    private static List<Integer> toList(Iterator<Integer> iterator) {
        List<Integer> values = new ArrayList<>();
        iterator.forEachRemaining(values::add);
        return values;
    }
}
