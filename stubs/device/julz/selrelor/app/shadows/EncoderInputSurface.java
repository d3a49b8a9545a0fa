/*
 * Stand-in for the input surface of the phone's hardware video encoder, which consumes every
 * buffer posted to it. Made by ShadowVideoEncoder.createInputSurface: its canvas draws into a
 * frame of the encoder's configured size, and each post hands that frame (as a JPEG) to the
 * encoder as one input sample. The canvas carries out the draws that ReplayRecorder makes, which
 * Robolectric's LEGACY canvas only records: a clear to one colour, and a bitmap drawn into a
 * destination rectangle, scaled nearest pixel (ReplayRecorder's bitmaps are opaque, so a draw
 * replaces the pixels). A plain Surface subclass, so other surfaces stay Robolectric's.
 */
package julz.selrelor.app.shadows;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.view.Surface;

import java.io.ByteArrayOutputStream;

final class EncoderInputSurface extends Surface {
    private final ShadowVideoEncoder encoder;
    private final Bitmap frame;
    private final Canvas canvas;
    private boolean locked;

    EncoderInputSurface(ShadowVideoEncoder encoder, int width, int height) {
        super(new SurfaceTexture(false));
        this.encoder = encoder;
        frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(frame) {
            @Override
            public void drawColor(int color) {
                frame.eraseColor(color);
            }

            @Override
            public void drawBitmap(Bitmap bitmap, Rect src, Rect dst, Paint paint) {
                ShadowGameCopy.scale(bitmap, src, frame, dst);
            }
        };
    }

    @Override
    public synchronized Canvas lockHardwareCanvas() {
        if (!isValid()) throw new IllegalStateException("Surface has been released.");
        if (locked) throw new IllegalStateException("Surface was already locked.");
        locked = true;
        return canvas;
    }

    @Override
    public synchronized void unlockCanvasAndPost(Canvas posted) {
        if (!locked || posted != canvas) throw new IllegalStateException("Canvas is not locked.");
        locked = false;
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        frame.compress(Bitmap.CompressFormat.JPEG, 80, jpeg);
        encoder.queue(jpeg.toByteArray(), System.nanoTime() / 1000L, 0);
    }
}
