// Stand-in for an on-device face detector (stubs/, see README): Q = process. It finds one face,
// the bounding box of the pixels that differ clearly from the image's top-left corner pixel
// (luma for NV21 buffers, colour for bitmaps); none gives an empty list. The task completes at
// once on the calling thread.
package n8;

import android.graphics.Rect;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;

import java.util.ArrayList;
import java.util.List;

public final class d_2 {
    private static final int CLEAR_DIFFERENCE = 40;
    private final e_2 options;

    d_2(e_2 options) {
        this.options = options;
    }

    public Task<List<a_2>> Q(InputImage image) {
        return Tasks.call(Runnable::run, () -> detect(image));
    }

    private static List<a_2> detect(InputImage image) {
        int w = image.getWidth(), h = image.getHeight();
        int[] pixels = new int[w * h];
        if (image.getBitmapInternal() != null) {
            image.getBitmapInternal().getPixels(pixels, 0, w, 0, 0, w, h);
        } else {
            for (int i = 0; i < pixels.length; i++) {
                pixels[i] = image.getByteBuffer().get(i) & 0xFF;
            }
        }
        int corner = pixels[0];
        int left = w, top = h, right = -1, bottom = -1;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                if (difference(pixels[y * w + x], corner) > CLEAR_DIFFERENCE) {
                    left = Math.min(left, x);
                    top = Math.min(top, y);
                    right = Math.max(right, x);
                    bottom = Math.max(bottom, y);
                }
            }
        }
        List<a_2> faces = new ArrayList<>();
        if (right >= 0) {
            faces.add(new a_2(new Rect(left, top, right + 1, bottom + 1)));
        }
        return faces;
    }

    /** The largest difference of the three 8-bit channels (a luma value has only the lowest). */
    private static int difference(int a, int b) {
        int max = 0;
        for (int shift = 0; shift <= 16; shift += 8) {
            max = Math.max(max, Math.abs(((a >> shift) & 0xFF) - ((b >> shift) & 0xFF)));
        }
        return max;
    }
}
