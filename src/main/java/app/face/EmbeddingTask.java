/*
 * Turns one detection inside an image into a unit-length embedding. call first warps the face to
 * an inputSize square using five points, or, if that fails, crops and scales the detection's box.
 * computeEmbedding then packs the pixels as normalised floats, runs the shared interpreter and
 * divides the output by its L2 norm. The byte-array constructor decodes NV21 data of 640 by 480
 * and keeps the bytes so they travel on in the returned Recognition; the Bitmap constructor keeps
 * none.
 */
package app.face;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.Callable;

import org.tensorflow.lite.Interpreter;

public class EmbeddingTask implements Callable<Recognition> {
    private final n8.a_2 face;
    private final Interpreter interpreter;
    private Bitmap bitmap;
    private final int outputSize;
    private final float mean;
    private final float std;
    private final int inputSize;
    private final byte[] imageBytes;

    public EmbeddingTask(Bitmap src, n8.a_2 face, Interpreter interpreter,
                         int inputSize, float mean, float std, int outputSize) {
        this.imageBytes = null;
        this.bitmap = src;
        this.interpreter = interpreter;
        this.face = face;
        this.inputSize = inputSize;
        this.mean = mean;
        this.std = std;
        this.outputSize = outputSize;
    }

    public EmbeddingTask(byte[] src, n8.a_2 face, Interpreter interpreter,
                         int inputSize, float mean, float std, int outputSize) {
        this.imageBytes = src;
        this.bitmap = ImageUtils.yuvToBitmap(src, 640, 480);
        this.interpreter = interpreter;
        this.face = face;
        this.inputSize = inputSize;
        this.mean = mean;
        this.std = std;
        this.outputSize = outputSize;
    }

    public static double l2Norm(float[] a) {
        return Math.sqrt(sumOfSquares(a));
    }

    public static float sumOfSquares(float[] a) {
        float sum = 0;
        for (int i = 0; i < a.length; i++) {
            sum += a[i] * a[i];
        }
        return sum;
    }

    @Override
    public Recognition call() {
        Bitmap aligned = ImageUtils.alignFace(bitmap, face, inputSize);
        if (aligned == null) {
            // fallback: crop + resize
            aligned = ImageUtils.cropAndResize(bitmap, face.a(), inputSize, inputSize);
        }

        float[] emb = computeEmbedding(aligned);
        // A distance of -1 means no comparison has been made yet; DistanceTask later overwrites it
        // with the real value.
        return new Recognition(this.imageBytes, emb, face.a(), -1);
    }

    public float[] computeEmbedding(Bitmap bitmap) {
        ByteBuffer byteBuffer;

        int numBytesPerChannel = 4;
        // The buffer holds one image of inputSize by inputSize pixels, three channels each, as
        // 4-byte floats; an inputSize of 112 gives 150528 bytes.
        byteBuffer = ByteBuffer.allocateDirect(1 * inputSize * inputSize * 3 * numBytesPerChannel);
        byteBuffer.order(ByteOrder.nativeOrder());

        int[] intValues = new int[inputSize * inputSize];
        // The bitmap's own width is used as the stride into an array of inputSize squared entries,
        // so the aligned or cropped bitmap must be exactly inputSize square.
        bitmap.getPixels(intValues, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        int pixel = 0;

        byteBuffer.rewind();

        for (int i = 0; i < inputSize; ++i) {
            for (int j = 0; j < inputSize; ++j) {
                int input = intValues[pixel++];
                // Channels go in red, green, blue order, each as (value - mean) / std. With mean 0
                // and std 1, the raw 0..255 value passes through unchanged.
                byteBuffer.putFloat((((input >> 16) & 0xFF) - mean) / std);
                byteBuffer.putFloat((((input >> 8) & 0xFF) - mean) / std);
                byteBuffer.putFloat(((input & 0xFF) - mean) / std);
            }
        }

        float[][] output;
        output = new float[1][outputSize];
        // The lock serialises runs on an interpreter that several tasks share, and it lets
        // loadModel wait for a running call before closing that interpreter.
        synchronized (interpreter) {
            interpreter.run(byteBuffer, output);
        }

        // l2 normalisation
        float[] result = new float[outputSize];
        double norm = l2Norm(output[0]);
        for (int i = 0; i < output[0].length; i++) {
            // For example, an output of (3, 4) has norm 5 and becomes (0.6, 0.8).
            result[i] = (float) (output[0][i] / norm);
        }

        return result;
    }


}
