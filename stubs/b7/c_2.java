// Stand-in for a tasks library's Continuation (stubs/, see README).
package b7;

public interface c_2<T, R> {
    R a(k_2<T> task) throws Exception;
}
