// Stand-in for TensorFlow Lite's GPU CompatibilityList (stubs/, see README): no GPU here.
package org.tensorflow.lite.gpu;

public class CompatibilityList {
    public boolean isDelegateSupportedOnThisDevice() {
        return false;
    }
}
