// Stand-in for fbjni's HybridData (stubs/, see README): the holder of a native peer.
package com.facebook.jni;

public class HybridData {
}
