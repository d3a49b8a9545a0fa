/*
 * Stand-in for the device's PixelCopy of the game's SurfaceView: it scales the frame the engine
 * last posted to the surface (see ShadowGameSurface) into the bitmap, nearest pixel, and answers
 * SUCCESS on the given handler. Before the engine has posted a frame, Robolectric's own copy runs.
 */
package julz.selrelor.app.shadows;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Handler;
import android.view.PixelCopy;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPixelCopy;

@Implements(PixelCopy.class)
public class ShadowGameCopy extends ShadowPixelCopy {
    @Implementation
    protected static void request(SurfaceView source, Bitmap dest,
            PixelCopy.OnPixelCopyFinishedListener listener, Handler handler) {
        Bitmap shown = ((ShadowGameSurface) Shadow.extract(source)).shown();
        if (shown == null) {
            ShadowPixelCopy.request(source, dest, listener, handler);
            return;
        }
        scale(shown, null, dest, null);
        handler.post(() -> listener.onPixelCopyFinished(PixelCopy.SUCCESS));
    }

    /**
     * Scales the part {@code from} of source (all of it when null) into the part {@code to} of
     * dest (all of it when null), nearest pixel, replacing what dest held there; pixels of
     * {@code to} outside dest are left out.
     */
    static void scale(Bitmap source, Rect from, Bitmap dest, Rect to) {
        int sw = source.getWidth(), sh = source.getHeight();
        if (from == null) from = new Rect(0, 0, sw, sh);
        if (to == null) to = new Rect(0, 0, dest.getWidth(), dest.getHeight());
        Rect drawn = new Rect(0, 0, dest.getWidth(), dest.getHeight());
        if (from.isEmpty() || !drawn.intersect(to)) return;
        int[] pixels = new int[sw * sh];
        int[] row = new int[drawn.width()];
        source.getPixels(pixels, 0, sw, 0, 0, sw, sh);
        for (int y = drawn.top; y < drawn.bottom; y++) {
            int sy = from.top + (y - to.top) * from.height() / to.height();
            for (int x = drawn.left; x < drawn.right; x++) {
                row[x - drawn.left] = pixels[sy * sw + from.left + (x - to.left) * from.width() / to.width()];
            }
            dest.setPixels(row, 0, row.length, drawn.left, y, row.length, 1);
        }
    }
}
