// Stand-in for a tasks library's OnCompleteListener (stubs/, see README).
package b7;

public interface f_2<T> {
    void a(k_2<T> task);
}
