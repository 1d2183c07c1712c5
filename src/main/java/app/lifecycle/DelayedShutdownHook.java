package app.lifecycle;

import ch.qos.logback.core.util.Duration;

/**
 * Shutdown hook that waits for the configured delay before stopping
 * the logging context.
 * 
 * @see ContextShutdownHook
 *
 */
public class DelayedShutdownHook extends ContextShutdownHook {

    public static final Duration NO_DELAY = Duration.buildByMilliseconds(0.0);

    private Duration delay = NO_DELAY;

    @Override
    public void run() {
        // Sleeps only for a positive delay. An interrupt just ends the wait early, and the context
        // is stopped either way.
        if (delay.getMilliseconds() > 0) {
            this.addInfo("Sleeping for " + delay);
            try {
                Thread.sleep(delay.getMilliseconds());
            } catch (InterruptedException e) {
            }

        }
        super.stop();
    }

}
