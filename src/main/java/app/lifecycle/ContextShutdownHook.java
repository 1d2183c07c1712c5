package app.lifecycle;

import ch.qos.logback.core.Context;
import ch.qos.logback.core.ContextBase;
import ch.qos.logback.core.spi.ContextAwareBase;

/**
 * Shutdown hook for a logging context.
 * 
 * @see DelayedShutdownHook
 */
public abstract class ContextShutdownHook extends ContextAwareBase implements Runnable {

    /**
     * Only a context that is a ContextBase gets stopped; any other context is left running.
     */
    protected void stop() {
        this.addInfo(
                "Logback context being closed via shutdown hook");
        Context context = this.getContext();
        if (context instanceof ContextBase) {
            ContextBase lc = (ContextBase) context;
            lc.stop();
        }
    }

}
