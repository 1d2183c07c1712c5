// Stand-in for a tasks library's Tasks (stubs/, see README): e = forResult, a = call, which runs
// the callable at once on the calling thread; a throwing callable gives a failed task.
package b7;

import java.util.concurrent.Callable;

public final class n_2 {
    public static <T> k_2<T> e(T result) {
        return new k_2<>(result, null);
    }

    public static <T> k_2<T> a(Callable<T> callable) {
        try {
            return new k_2<>(callable.call(), null);
        } catch (Exception e) {
            return new k_2<>(null, e);
        }
    }
}
