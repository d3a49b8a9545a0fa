/*
 * Stand-in for the device's PixelCopy of the game's SurfaceView: it scales the frame the engine
 * last posted to the surface (see ShadowGameSurface) into the bitmap, nearest pixel, and answers
 * SUCCESS on the given handler. Before the engine has posted a frame, Robolectric's own copy runs.
 */
package julz.selrelor.app.shadows;

import android.graphics.Bitmap;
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
        int sw = shown.getWidth(), sh = shown.getHeight(), dw = dest.getWidth(), dh = dest.getHeight();
        int[] from = new int[sw * sh];
        int[] to = new int[dw * dh];
        shown.getPixels(from, 0, sw, 0, 0, sw, sh);
        for (int y = 0; y < dh; y++) {
            for (int x = 0; x < dw; x++) to[y * dw + x] = from[(y * sh / dh) * sw + x * sw / dw];
        }
        dest.setPixels(to, 0, dw, 0, 0, dw, dh);
        handler.post(() -> listener.onPixelCopyFinished(PixelCopy.SUCCESS));
    }
}
