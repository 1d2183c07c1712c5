// Stand-in for an on-device face detection entry point (stubs/, see README): a = getClient.
package n8;

public final class c_2 {
    public static d_2 a(e_2 options) {
        return new d_2(options);
    }
}
