/*
 * Stand-in for the phone's hardware H.264 encoder fed through its input surface. Robolectric's
 * MediaCodec passes queued buffers through but gives no input surface and ignores
 * signalEndOfInputStream. Here the AVC encoder's input surface is a real, lockable Surface
 * (EncoderInputSurface): each canvas posted to it becomes one output sample (the frame, as JPEG),
 * and end of input comes out as the size-0 end-of-stream sample.
 */
package julz.selrelor.app.shadows;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaCodec;

@Implements(MediaCodec.class)
public class ShadowVideoEncoder extends ShadowMediaCodec {
    /** Room for one compressed frame; Robolectric's default of 512 bytes holds none. */
    private static final int FRAME_BYTES = 1 << 20;

    @RealObject private MediaCodec codec;

    @Override
    @Implementation
    protected void __constructor__(String name, boolean nameIsType, boolean encoder) {
        if (encoder && MediaFormat.MIMETYPE_VIDEO_AVC.equals(name)) {
            addEncoder(name, new CodecConfig(FRAME_BYTES, FRAME_BYTES, (in, out) -> out.put(in)));
        }
        super.__constructor__(name, nameIsType, encoder);
    }

    @Implementation
    protected Surface createInputSurface() {
        MediaFormat format = codec.getInputFormat();
        return new EncoderInputSurface(this, format.getInteger(MediaFormat.KEY_WIDTH),
            format.getInteger(MediaFormat.KEY_HEIGHT));
    }

    @Implementation
    protected void signalEndOfInputStream() {
        queue(new byte[0], System.nanoTime() / 1000L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
    }

    /**
     * Queues one input: called by the frame thread (posted frames) and the encoder thread (end of
     * input), so the input side is serialised here.
     */
    synchronized void queue(byte[] sample, long timeUs, int flags) {
        int index = codec.dequeueInputBuffer(1_000_000L);
        if (index < 0) throw new IllegalStateException("video encoder input is full");
        codec.getInputBuffer(index).put(sample);
        codec.queueInputBuffer(index, 0, sample.length, timeUs, flags);
    }
}
