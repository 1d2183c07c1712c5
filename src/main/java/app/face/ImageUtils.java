/*
 * Image helpers behind the embedding pipeline. They wrap NV21 bytes for the detector or decode
 * them to a Bitmap via JPEG, pick the detection with the largest box, crop a box out of a Bitmap,
 * and warp a face onto a fixed reference layout. alignFace takes five points from the detection
 * and orders them left to right, then scales the reference points to the target size.
 * similarityTransform fits a rotation, scale and translation that maps the points onto the
 * reference in the least-squares sense, and the Bitmap is drawn through that fit.
 */
package app.face;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.YuvImage;

import com.google.mlkit.vision.common.InputImage;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.List;

public class ImageUtils {

    // Standard 5 landmark points for 112x112 aligned face
    // Order: left_eye, right_eye, nose, left_mouth, right_mouth
    private static final float[][] REFERENCE_LANDMARKS = {
            {38.2946f, 51.6963f},  // left eye
            {73.5318f, 51.5014f},  // right eye
            {56.0252f, 71.7366f},  // nose
            {41.5493f, 92.3655f},  // left mouth
            {70.7299f, 92.2041f}   // right mouth
    };

    /**
     * ByteBuffer.wrap passes the bytes without copying them, labelled NV21 with rotation 0; width
     * and height must match the data.
     */
    public static InputImage convertToTensorImage(byte[] src, int width, int height){
        final ByteBuffer buff = ByteBuffer.wrap(src);
        return InputImage.fromByteBuffer(buff, width, height, 0, InputImage.IMAGE_FORMAT_NV21);
    }
    /**
     * Align a face using the 5 detected landmarks and a similarity transform.
     * Returns a Bitmap of size (size x size), or null on failure.
     */
    public static Bitmap alignFace(final Bitmap src, final n8.a_2 face, final int size) {
        // Returning null on any failure lets EmbeddingTask fall back to cropping the box.
        if (src == null || face == null) return null;

        // Get required landmarks
        n8.f_2 leftEyeLm = face.c(4);
        n8.f_2 rightEyeLm = face.c(10);
        n8.f_2 nose = face.c(6);
        n8.f_2 leftMouth = face.c(5);
        n8.f_2 rightMouth = face.c(11);

        // The five points are fetched by index from the detection; if any one is absent, no
        // alignment is attempted.
        if (leftEyeLm == null || rightEyeLm == null || nose == null || leftMouth == null || rightMouth == null) {
            return null;
        }

        // Prepare source points (x,y) from landmarks
        PointF lEye = leftEyeLm.a();
        PointF rEye = rightEyeLm.a();
        PointF n = nose.a();
        PointF lm = leftMouth.a();
        PointF rm = rightMouth.a();

        // Swapping by x makes the first eye point and the first mouth point always the leftmost
        // ones, so the source points line up with the reference order.
        if(lEye.x > rEye.x) {
            PointF tmp = lEye;
            lEye = rEye;
            rEye = tmp;
        }

        if(lm.x > rm.x) {
            PointF tmp = lm;
            lm = rm;
            rm = tmp;
        }

        float[] srcX = new float[]{lEye.x, rEye.x, n.x, lm.x, rm.x};
        float[] srcY = new float[]{lEye.y, rEye.y, n.y, lm.y, rm.y};

        // Reference landmarks are for 112x112 aligned images. Scale them to `size`.
        final float srcref = 112; // reference size
        // For example, a size of 160 gives a scale of about 1.43, moving the first reference x
        // from 38.29 to about 54.71; a size of 112 keeps the reference unchanged.
        final float scale = size / srcref; // reference scale factor

        float[] dstX = new float[5];
        float[] dstY = new float[5];
        for (int i = 0; i < 5; i++) {
            dstX[i] = REFERENCE_LANDMARKS[i][0] * scale;
            dstY[i] = REFERENCE_LANDMARKS[i][1] * scale;
        }

        Matrix transform = similarityTransform(srcX, srcY, dstX, dstY);
        if (transform == null) return null;

        // Parts of the output that the transformed image does not cover stay fully transparent.
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

        // draw with transform
        canvas.drawBitmap(src, transform, paint);
        return output;
    }

    public static n8.a_2 largestFace(List<n8.a_2> faces){
        n8.a_2 result = null;

        // The strict comparison keeps the earlier face when two areas are equal. An empty list
        // returns null, and the list itself must be non-null.
        if(faces.size() > 0){
            for(n8.a_2 cf : faces){
                if(result == null) {
                    result = cf;
                } else {
                    Rect crec = result.a();
                    Rect nrec = cf.a();
                    if(crec.height()*crec.width() < nrec.height() * nrec.width()){
                        result = cf;
                    }
                }
            }

        }

        return result;
    }

    /**
     * Clamps bbox to the bitmap edges by editing the passed Rect itself, then crops and scales the
     * result to width by height without filtering.
     */
    public static Bitmap cropAndResize(final Bitmap src, final Rect bbox, int width, int height) {

        if (src == null) return null; // null checking

        // check bounding box bounds
        if (bbox.top < 0)
            bbox.top = 0;

        if (bbox.left < 0)
            bbox.left = 0;

        if (bbox.bottom > src.getHeight())
            bbox.bottom = src.getHeight();

        if (bbox.right > src.getWidth())
            bbox.right = src.getWidth();

        // With a padding of 0, the padded rectangle equals the clamped box.
        int padding = 0;

        // pad the cropping rectangle
        RectF padded = new RectF(bbox.left - padding, bbox.top - padding, bbox.right + padding, bbox.bottom + padding);

        // crop
        Bitmap cropped = Bitmap.createBitmap(src, (int) padded.left, (int) padded.top,
                (int) (padded.right - padded.left), (int) (padded.bottom - padded.top));

        // resize
        return Bitmap.createScaledBitmap(cropped, width, height, false);

    }

    /**
     * Treats the points as complex numbers: a and b are the real and imaginary parts of the sum of
     * conj(s)·d divided by the sum of |s|². The translation then maps the source mean onto the
     * destination mean. For a destination equal to the source shifted by (5, 0), this gives a = 1,
     * b = 0, tx = 5 and ty = 0.
     */
    private static Matrix similarityTransform(float[] srcX, float[] srcY, float[] dstX, float[] dstY) {

        // Umeyama method for [x;y] 2D (naive implementation)
        int n = srcX.length;
        float meanSrcX = 0, meanSrcY = 0, meanDstX = 0, meanDstY = 0;
        for (int i = 0; i < n; i++) {
            meanSrcX += srcX[i];
            meanSrcY += srcY[i];
            meanDstX += dstX[i];
            meanDstY += dstY[i];
        }
        meanSrcX /= n; meanSrcY /= n; meanDstX /= n; meanDstY /= n;

        // center
        float sxx = 0, sxy = 0, syx = 0, syy = 0;
        float varSrc = 0;
        for (int i = 0; i < n; i++) {
            float sx = srcX[i] - meanSrcX;
            float sy = srcY[i] - meanSrcY;
            float dx = dstX[i] - meanDstX;
            float dy = dstY[i] - meanDstY;
            sxx += sx * dx;
            sxy += sy * dx;
            syx += sx * dy;
            syy += sy * dy;
            varSrc += sx * sx + sy * sy;
        }
        // If all source points are identical the scale is undefined, so null is returned and
        // alignFace fails.
        if (varSrc == 0) return null;

        // Compute rotation / scale (2x2)
        float a = sxx + syy;
        float b = syx - sxy;
        // divide by the source variance
        a /= varSrc; b /= varSrc;

        // Build 2D affine matrix
        float m00 = a;
        float m01 = -b;
        float m10 = b;
        float m11 = a;

        // translation
        float tx = meanDstX - (m00 * meanSrcX + m01 * meanSrcY);
        float ty = meanDstY - (m10 * meanSrcX + m11 * meanSrcY);

        Matrix mat = new Matrix();
        float[] values = new float[9];
        // Android Matrix values are a row-major 3x3, so this maps (x, y) to (a·x − b·y + tx, b·x +
        // a·y + ty).
        values[0] = m00; values[1] = m01; values[2] = tx;
        values[3] = m10; values[4] = m11; values[5] = ty;
        values[6] = 0; values[7] = 0; values[8] = 1;
        mat.setValues(values);
        return mat;
    }

    /**
     * Encodes to JPEG at quality 100 and decodes the result back, so the Bitmap passes through a
     * lossy step.
     */
    public static Bitmap yuvToBitmap(byte[] yuv, int width, int height) {
        YuvImage image = new YuvImage(yuv, ImageFormat.NV21, width, height, null);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        image.compressToJpeg(new Rect(0, 0, image.getWidth(), image.getHeight()), 100, baos);
        byte[] jpegByteArray = baos.toByteArray();
        return BitmapFactory.decodeByteArray(jpegByteArray, 0, jpegByteArray.length);
    }

}
