// Stand-in for an on-device face detector's face (stubs/, see README): a = bounding box,
// c(type) = landmark. The five landmarks the app asks for (4 left eye, 10 right eye, 6 nose
// base, 5 mouth left, 11 mouth right) sit at fixed fractions of the box; others are absent.
package n8;

import android.graphics.PointF;
import android.graphics.Rect;

public final class a_2 {
    private static final int[] TYPES = {4, 10, 6, 5, 11};
    private static final float[][] FRACTIONS = {{0.34f, 0.46f}, {0.66f, 0.46f}, {0.5f, 0.64f}, {0.37f, 0.82f}, {0.63f, 0.82f}};
    private final Rect box;

    a_2(Rect box) {
        this.box = box;
    }

    public Rect a() {
        return box;
    }

    public f_2 c(int type) {
        for (int i = 0; i < TYPES.length; i++) {
            if (TYPES[i] == type) {
                return new f_2(new PointF(box.left + FRACTIONS[i][0] * box.width(), box.top + FRACTIONS[i][1] * box.height()));
            }
        }
        return null;
    }
}
