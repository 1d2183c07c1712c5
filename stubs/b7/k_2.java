// Stand-in for a tasks library's Task (stubs/, see README): a task here is complete when made,
// either with a result or with the exception that failed it. p = isSuccessful, m = getResult,
// j = continueWithTask, b = addOnCompleteListener.
package b7;

public final class k_2<T> {
    private final T result;
    private final Exception exception;

    k_2(T result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    public boolean p() {
        return exception == null;
    }

    public T m() {
        if (exception != null) {
            throw new IllegalStateException(exception);
        }
        return result;
    }

    /** Runs the continuation at once; a throw or a null task fails the returned task. */
    public <R> k_2<R> j(c_2<T, k_2<R>> continuation) {
        try {
            k_2<R> next = continuation.a(this);
            return next != null ? next : new k_2<>(null, new NullPointerException("Continuation returned null"));
        } catch (Exception e) {
            return new k_2<>(null, e);
        }
    }

    public k_2<T> b(f_2<T> listener) {
        listener.a(this);
        return this;
    }
}
