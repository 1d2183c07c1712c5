// Stand-in for TensorFlow Lite's GpuDelegate (stubs/, see README).
package org.tensorflow.lite.gpu;

import org.tensorflow.lite.Delegate;

public class GpuDelegate implements Delegate {
    public void close() {
    }
}
