// Stand-in for SoLoader (stubs/, see README): loads native libraries through the JVM, so a
// library that is not here throws UnsatisfiedLinkError.
package com.facebook.soloader;

import android.content.Context;

public class SoLoader {
    public static void init(Context context, boolean nativeExopackage) {
    }

    public static boolean loadLibrary(String shortName) {
        System.loadLibrary(shortName);
        return true;
    }
}
