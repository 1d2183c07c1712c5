package app.lifecycle;

import q1.e_2;

import w0.d_2;

/**
 * Shutdown hook for a logging context.
 * 
 * @see DelayedShutdownHook
 */
public abstract class ContextShutdownHook extends e_2 implements Runnable {

    /**
     * Only a context that is a w0.e_2 gets stopped; any other context is left running.
     */
    protected void stop() {
        this.R(
                "Logback context being closed via shutdown hook");
        d_2 context = this.V();
        if (context instanceof w0.e_2) {
            w0.e_2 lc = (w0.e_2) context;
            lc.stop();
        }
    }

}
