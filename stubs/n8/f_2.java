// Stand-in for an on-device face detector's landmark (stubs/, see README): a = its position.
package n8;

import android.graphics.PointF;

public final class f_2 {
    private final PointF position;

    f_2(PointF position) {
        this.position = position;
    }

    public PointF a() {
        return position;
    }
}
