/*
 * Supplies the fixed options object that FaceRecognizer passes to n8.c_2.a, and flattens a Rect
 * into an int array.
 */
package app.face;

import android.graphics.Rect;

public class RecognizerUtils {
    public static n8.e_2 buildDetectorOptions(){
        n8.e_2.a_2 opts = new n8.e_2.a_2();
        opts.b(1);
        opts.c(1);
        opts.d(2);
        opts.e(2);
        return opts.a();
    }
    public static int[] rectToArray(Rect r){
        // A null or empty rectangle gives a zero-length array; otherwise the array holds left,
        // top, right and bottom.
        if(r == null || r.isEmpty()){
            return new int[0];
        }
        int[] arr = new int[4];
        arr[0] = r.left; arr[1] = r.top; arr[2] = r.right; arr[3] = r.bottom;
        return arr;
    }
}
