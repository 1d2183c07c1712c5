// Stand-in for a tasks library's OnSuccessListener (stubs/, see README): c = onSuccess.
package b7;

public interface h_2<T> {
    void c(T result);
}
