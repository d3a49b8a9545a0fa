/*
 * Stand-in for the device's compositor behind the game's SurfaceView. Robolectric's holder has no
 * surface frame and no surface; on a phone the engine's SurfaceView has both. This shadow gives
 * the holder the view's size as its frame and one valid Surface, so the bridges that copy the
 * game screen can run, and keeps what the engine last drew through the holder: that is the game
 * screen that ShadowGameCopy copies.
 */
package julz.selrelor.app.shadows;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

@Implements(SurfaceView.class)
public class ShadowGameSurface extends ShadowSurfaceView {
    private Bitmap drawing;
    private volatile Bitmap shown;

    private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
        private Surface surface;

        @Override
        public Rect getSurfaceFrame() {
            return new Rect(0, 0, realView.getWidth(), realView.getHeight());
        }

        @Override
        public synchronized Surface getSurface() {
            if (surface == null) surface = new Surface(new SurfaceTexture(false));
            return surface;
        }

        @Override
        public Canvas lockCanvas() {
            drawing = Bitmap.createBitmap(realView.getWidth(), realView.getHeight(), Bitmap.Config.ARGB_8888);
            return new Canvas(drawing);
        }

        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
            shown = drawing;
        }
    };

    @Override
    @Implementation
    protected SurfaceHolder getHolder() {
        return holder;
    }

    /** The frame the engine last posted, or null. */
    Bitmap shown() {
        return shown;
    }
}
