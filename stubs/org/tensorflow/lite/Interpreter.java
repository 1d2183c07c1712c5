// Stand-in for TensorFlow Lite's Interpreter (stubs/, see README): no inference engine can run
// here. The model's first 4 bytes (little-endian int32) are the output size N; the output tensor
// is [1, N], and run() sums input float i into output i mod N.
package org.tensorflow.lite;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public final class Interpreter {
    private final int outputSize;

    public Interpreter(ByteBuffer model, Options options) {
        if (model.capacity() < 4) {
            throw new IllegalArgumentException("model is shorter than its header");
        }
        outputSize = model.duplicate().order(ByteOrder.LITTLE_ENDIAN).getInt(0);
        if (outputSize <= 0) {
            throw new IllegalArgumentException("model has no output");
        }
    }

    public Tensor getOutputTensor(int index) {
        return new Tensor(new int[]{1, outputSize});
    }

    public void run(Object input, Object output) {
        ByteBuffer bytes = (ByteBuffer) input;
        FloatBuffer floats = bytes.duplicate().order(bytes.order()).rewind().asFloatBuffer();
        float[] out = ((float[][]) output)[0];
        for (int i = 0; floats.hasRemaining(); i++) {
            out[i % outputSize] += floats.get();
        }
    }

    // Holds nothing native, so there is nothing to release.
    public void close() {
    }

    public static class Options {
        public Options addDelegate(Delegate delegate) {
            return this;
        }

        public Options setNumThreads(int numThreads) {
            return this;
        }
    }
}
