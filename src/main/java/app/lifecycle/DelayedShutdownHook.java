package app.lifecycle;

import t1.j_2;

/**
 * Shutdown hook that waits for the configured delay before stopping
 * the logging context.
 * 
 * @see ContextShutdownHook
 *
 */
public class DelayedShutdownHook extends ContextShutdownHook {

    public static final j_2 NO_DELAY = j_2.c(0.0);

    private j_2 delay = NO_DELAY;

    @Override
    public void run() {
        // Sleeps only for a positive delay. An interrupt just ends the wait early, and the context
        // is stopped either way.
        if (delay.f() > 0) {
            this.R("Sleeping for " + delay);
            try {
                Thread.sleep(delay.f());
            } catch (InterruptedException e) {
            }

        }
        super.stop();
    }

}
