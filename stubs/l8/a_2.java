// Stand-in for an on-device face detector's input image (stubs/, see README): a = from a bitmap,
// b = from a byte buffer (NV21 when format is 17). The rotation is kept, not used.
package l8;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;

public final class a_2 {
    public final Bitmap bitmap;
    public final ByteBuffer buffer;
    public final int width;
    public final int height;

    private a_2(Bitmap bitmap, ByteBuffer buffer, int width, int height) {
        this.bitmap = bitmap;
        this.buffer = buffer;
        this.width = width;
        this.height = height;
    }

    public static a_2 a(Bitmap bitmap, int rotationDegrees) {
        return new a_2(bitmap, null, bitmap.getWidth(), bitmap.getHeight());
    }

    public static a_2 b(ByteBuffer buffer, int width, int height, int rotationDegrees, int format) {
        return new a_2(null, buffer, width, height);
    }
}
