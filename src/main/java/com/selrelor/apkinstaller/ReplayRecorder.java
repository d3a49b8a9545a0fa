/*
 * Records the first visible SurfaceView of an activity, plus PCM audio pushed in by the caller,
 * into an MP4 file using H.264 and AAC MediaCodec encoders and a MediaMuxer. A single static
 * `current` recorder gates all calls: `start` sizes and configures the encoders, then `begin`
 * launches a frame thread and an encoder thread. The frame thread copies the screen with PixelCopy
 * about 30 times a second onto the encoder's input surface. The encoder thread feeds queued audio,
 * drains both codecs into the muxer, finishes or deletes the file, and then clears `current`.
 * Timestamps come from the caller's clock through `clock` and `audio`, measured from a shared zero
 * point; `stop` and `cancel` only set flags that the encoder thread acts on. `save` later copies
 * the finished file to the gallery or to the app's movies folder.
 */
package com.selrelor.apkinstaller;

import android.app.Activity;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.StatFs;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.PixelCopy;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Records the game's SurfaceView together with PCM audio into an MP4 file,
 * using PixelCopy for frames, MediaCodec for H.264/AAC encoding and
 * MediaMuxer for the container.
 */
public final class ReplayRecorder {
    private static final String TAG = "iDateRecorder";
    /**
     * Frame cadence: `grab` reschedules every 1000 / 30 = 33 ms (integer division), and `drain`
     * falls back to a 33,333 µs step when no capture time is queued.
     */
    private static final int FPS = 30;

    /**
     * The one active recorder. It is set only in `start` and cleared only by the encoder thread,
     * both under the class lock; other static methods read it without the lock.
     */
    private static ReplayRecorder current;
    /**
     * Holds "idle", "recording", "finishing", "done", or a failure message beginning with
     * "error:"; the encoder thread writes the final value.
     */
    private static volatile String lastState = "idle";
    /**
     * Set by the stop button and reset by `start`. The recorder itself never reads it; callers
     * poll it through `stopWasPressed`.
     */
    private static volatile boolean stopPressed;
    private static Button stopButton;

    private final String path;
    private final int sampleRate;
    private final int channels;

    /**
     * True from `begin` until the stop sequence or `release`; `grab` and the PixelCopy callback
     * both check it before producing a frame.
     */
    private volatile boolean running;
    /**
     * Once set, `clock` and `audio` ignore input, `grab` stops rescheduling, and the encoder
     * thread signals end of stream to both codecs.
     */
    private volatile boolean stopping;
    /**
     * Makes the encoder loop break at once, the output file be deleted, and the state return to
     * "idle".
     */
    private volatile boolean cancelled;
    private SurfaceView source;
    /**
     * Track indices stay -1 until each codec reports its output format; the muxer starts only when
     * both are non-negative.
     */
    private int videoTrack = -1;
    private int audioTrack = -1;
    private boolean muxing;
    private boolean videoDone;
    private boolean audioDone;
    private volatile int frameCount;
    /**
     * Count of audio sample frames (one sample per channel) queued so far; every audio timestamp
     * is computed from it, not from chunk times.
     */
    private long audioFrames;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    /**
     * Last timestamps written per track, used to keep each track strictly increasing.
     */
    private long lastVideoUs = -1;
    private long lastAudioUs = -1;
    /**
     * Wall time and caller video time of the latest `clock` call; `grab` extrapolates from this
     * pair.
     */
    private volatile long clockWallUs;
    private volatile long clockUs = -1;
    /**
     * Zero point for all output timestamps, fixed by the first `clock` or `audio` call.
     */
    private long baseUs = -1;
    /**
     * Capture times of frames posted to the input surface, in posting order. `drain` pairs each
     * encoded video sample with the head of this queue by order alone.
     */
    private final ConcurrentLinkedQueue<Long> frameTimes = new ConcurrentLinkedQueue<>();

    /**
     * PCM chunks from `audio`, which may be called on any thread; only the encoder thread consumes
     * them.
     */
    private final ConcurrentLinkedQueue<Chunk> pcm = new ConcurrentLinkedQueue<>();
    /**
     * Start time of the first queued audio sample, relative to `baseUs`; -1 until the first input
     * buffer is filled.
     */
    private long audioBaseUs = -1;
    /**
     * Encoded samples held until both tracks exist and the muxer has started.
     */
    private final ArrayList<Pending> waiting = new ArrayList<>();
    private MediaCodec video;
    private MediaCodec audio;
    private MediaMuxer muxer;
    private Surface input;
    private Bitmap bitmap;
    private HandlerThread frameThread;
    private Handler frameHandler;
    /**
     * Allows only one PixelCopy request at a time. Both `grab` and the copy callback run on the
     * frame thread, so a plain field is enough.
     */
    private boolean copying;

    private ReplayRecorder(String path, int sampleRate, int channels) {
        this.path = path;
        this.sampleRate = sampleRate;
        this.channels = channels;
    }

    /**
     * Monotonic microseconds, used only to measure how long ago `clock` was last called.
     */
    private static long nowUs() {
        return System.nanoTime() / 1000L;
    }

    /**
     * Returns "" on success, otherwise a message for the user. On success the recording keeps
     * running on its own threads until `stop` or `cancel`.
     */
    public static synchronized String start(Activity activity, String path,
                                            int videoSize, int bitrate,
                                            int sampleRate, int channels) {
        if (current != null) return "Another video is still being made.";
        ReplayRecorder recorder = null;
        try {
            File target = new File(path);
            File folder = target.getParentFile();
            if (folder != null) {
                folder.mkdirs();
                StatFs stats = new StatFs(folder.getAbsolutePath());
                // Allows about 660 seconds at the requested bitrate. For example, 8,000,000 bps
                // gives 1,000,000 bytes/s × 660 = 660,000,000 bytes, reported as 629 MB.
                long estimate = (bitrate / 8L) * 660L;
                if (stats.getAvailableBytes() < estimate) {
                    return "Not enough free storage. About " + (estimate / (1024L * 1024L))
                            + " MB is needed.";
                }
            }
            // Takes the first shown SurfaceView in depth-first order from the decor view.
            SurfaceView candidate = findSurface(activity.getWindow().getDecorView());
            if (candidate == null || candidate.getWidth() <= 0 || candidate.getHeight() <= 0) {
                return "The game screen could not be found.";
            }
            // Prefers the surface buffer size and falls back to the view size when the buffer size
            // is not yet known.
            int width = candidate.getHolder().getSurfaceFrame().width();
            int height = candidate.getHolder().getSurfaceFrame().height();
            if (width <= 0 || height <= 0) {
                width = candidate.getWidth();
                height = candidate.getHeight();
            }
            // Channels are clamped to 1 or 2, so 6 becomes 2 and 0 becomes 1; the audio path
            // assumes 16-bit interleaved samples for that count.
            recorder = new ReplayRecorder(path, sampleRate,
                Math.max(1, Math.min(2, channels)));
            recorder.source = candidate;
            recorder.prepare(width, height, videoSize, bitrate);
            // `current` is assigned only after `prepare` succeeds. If `prepare` or `begin` throws,
            // the catch releases this recorder and clears `current`.
            current = recorder;
            stopPressed = false;
            lastState = "recording";
            recorder.begin();
            return "";
        } catch (Throwable failure) {
            Log.w(TAG, "start", failure);
            if (recorder != null) {
                recorder.release();
                current = null;
            }
            lastState = "idle";
            return "This phone could not start the video encoder.";
        }
    }

    /**
     * Gives the recorder the caller's current video time. Frames are stamped by extrapolating from
     * the latest value. Example: a first call with 3,500,000 sets `baseUs` to 2,500,000, so a
     * frame at that clock is stamped 1,000,000; a first value under one second gives base 0.
     */
    public static void clock(long videoTimeUs) {
        ReplayRecorder recorder = current;
        if (recorder == null || recorder.stopping) return;
        synchronized (recorder) {
            // The first clock value, less one second, becomes the zero point
            // for both video frame times and audio chunk times, unless audio came first.
            if (recorder.baseUs < 0L) recorder.baseUs = Math.max(0L, videoTimeUs - 1_000_000L);
        }
        // `clockUs` is written last; `grab` waits for it to become non-negative, so by then
        // `baseUs` has already been set.
        recorder.clockWallUs = nowUs();
        recorder.clockUs = videoTimeUs;
    }

    /**
     * Queues one PCM chunk stamped with the caller's video time, on the same timeline as `clock`.
     * It is ignored when `bytes` is not positive or exceeds the array.
     */
    public static void audio(byte[] pcm, int bytes, long videoTimeUs) {
        ReplayRecorder recorder = current;
        if (recorder == null || recorder.stopping || bytes <= 0 || bytes > pcm.length) return;
        // Copies the first `bytes` bytes, so later changes to the caller's array do not affect the
        // queued chunk.
        byte[] data = new byte[bytes];
        System.arraycopy(pcm, 0, data, 0, bytes);
        synchronized (recorder) {
            // Audio that comes before the first `clock` call fixes the zero point the same way.
            if (recorder.baseUs < 0L) recorder.baseUs = Math.max(0L, videoTimeUs - 1_000_000L);
        }
        recorder.pcm.add(new Chunk(data, videoTimeUs));
    }

    /**
     * Only raises the flag and shows "finishing". The encoder thread performs the shutdown and
     * sets the final state.
     */
    public static synchronized void stop() {
        ReplayRecorder recorder = current;
        if (recorder == null || recorder.stopping) return;
        lastState = "finishing";
        recorder.stopping = true;
    }

    /**
     * Does not touch `lastState` itself. The encoder thread breaks its loop, deletes the file, and
     * sets the state to "idle" when it exits.
     */
    public static synchronized void cancel() {
        ReplayRecorder recorder = current;
        if (recorder != null) {
            recorder.cancelled = true;
            recorder.stopping = true;
        }
    }

    public static String state() {
        return lastState;
    }

    /**
     * Number of frames actually drawn onto the encoder's input surface.
     */
    public static int frames() {
        ReplayRecorder recorder = current;
        return recorder == null ? 0 : recorder.frameCount;
    }

    public static boolean busy() {
        return current != null;
    }

    public static boolean stopWasPressed() {
        return stopPressed;
    }

    /**
     * Adds at most one overlay button to the activity on the UI thread, tracked in the static
     * `stopButton`; a button left on an earlier activity, since recreated, is replaced. A click
     * only sets `stopPressed`; it does not call `stop`.
     */
    public static void showStopButton(final Activity activity) {
        activity.runOnUiThread(new Runnable() { public void run() {
            if (stopButton != null && stopButton.getContext() == activity) return;
            try {
                Button button = new Button(activity);
                button.setText("\u25cf Stop export");
                button.setAllCaps(false);
                button.setTextColor(Color.WHITE);
                button.setBackgroundColor(Color.argb(225, 122, 35, 77));
                button.setPadding(36, 12, 36, 12);
                button.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) { stopPressed = true; }
                });
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.TOP | Gravity.CENTER_HORIZONTAL);
                params.topMargin = 12;
                activity.addContentView(button, params);
                stopButton = button;
            } catch (Exception failure) {
                Log.w(TAG, "stop button", failure);
            }
        }});
    }

    /**
     * Removes the button on the UI thread and forgets it, so a later `showStopButton` can add a
     * new one.
     */
    public static void hideStopButton(final Activity activity) {
        activity.runOnUiThread(new Runnable() { public void run() {
            if (stopButton == null) return;
            ViewGroup parent = (ViewGroup) stopButton.getParent();
            if (parent != null) parent.removeView(stopButton);
            stopButton = null;
        }});
    }

    /**
     * Returns "gallery", "file: " plus the absolute path, or a message beginning "error:". The
     * recorded file is deleted only after it has been copied in full.
     */
    public static String save(Activity activity, String path, String name) {
        File source = new File(path);
        if (!source.isFile() || source.length() == 0L) return "error: The video file is missing.";
        try {
            // On API 29 and later the video is inserted into MediaStore as pending under a Movies
            // subfolder. It becomes visible only when IS_PENDING is cleared after the copy, and a
            // failed copy deletes the entry before rethrowing.
            if (Build.VERSION.SDK_INT >= 29) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Video.Media.DISPLAY_NAME, name);
                values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
                values.put(MediaStore.Video.Media.RELATIVE_PATH,
                    Environment.DIRECTORY_MOVIES + "/iDate Anytime");
                values.put(MediaStore.Video.Media.IS_PENDING, 1);
                Uri uri = activity.getContentResolver().insert(
                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
                if (uri == null) return "error: The Gallery did not accept the video.";
                try (InputStream in = new FileInputStream(source);
                     OutputStream out = activity.getContentResolver().openOutputStream(uri)) {
                    copy(in, out);
                } catch (Exception failure) {
                    activity.getContentResolver().delete(uri, null, null);
                    throw failure;
                }
                values = new ContentValues();
                values.put(MediaStore.Video.Media.IS_PENDING, 0);
                activity.getContentResolver().update(uri, values, null, null);
                source.delete();
                return "gallery";
            }
            // Before API 29 the file goes to the app-specific external Movies folder, and any file
            // with the same name there is overwritten.
            File folder = activity.getExternalFilesDir(Environment.DIRECTORY_MOVIES);
            if (folder == null) return "error: Storage is not available.";
            File target = new File(folder, name);
            try (InputStream in = new FileInputStream(source);
                 OutputStream out = new FileOutputStream(target)) {
                copy(in, out);
            }
            source.delete();
            return "file: " + target.getAbsolutePath();
        } catch (Exception failure) {
            Log.w(TAG, "save", failure);
            return "error: Could not save the video. Check your free storage.";
        }
    }

    /**
     * Copies in 64 KiB blocks until end of stream. It does not close either stream; the callers'
     * try-with-resources blocks do that.
     */
    private static void copy(InputStream in, OutputStream out) throws Exception {
        byte[] buffer = new byte[65536];
        for (int count; (count = in.read(buffer)) != -1;) out.write(buffer, 0, count);
    }

    /**
     * Depth-first search that returns the first SurfaceView that is currently shown, or null.
     */
    private static SurfaceView findSurface(View view) {
        if (view instanceof SurfaceView && view.isShown()) return (SurfaceView) view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                SurfaceView found = findSurface(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Rounds to the nearest even number with a minimum of 2, as H.264 encoders need even sizes.
     * For example, 721 becomes 722, 1599.6 becomes 1600, and 1 becomes 2.
     */
    private static int even(float value) {
        return Math.max(2, Math.round(value / 2f) * 2);
    }

    /**
     * Tries output sizes `requested`, then 720, then 540, skipping any larger than `requested`.
     * For each size it tries High profile level 4.1 first and then the encoder default. The first
     * encoder that configures and starts wins; if none does, the last exception is thrown.
     */
    private void prepare(int sourceWidth, int sourceHeight, int requested, int bitrate) throws Exception {
        int[] candidates = { requested, 720, 540 };
        Exception last = null;
        for (int size : candidates) {
            if (size > requested) continue;
            // Scales by the short side and never upscales. Example: a 1080x2400 source at size 720
            // gives scale 0.6667 and a 720x1600 encode.
            float scale = Math.min(1f, (float) size / Math.min(sourceWidth, sourceHeight));
            int width = even(sourceWidth * scale);
            int height = even(sourceHeight * scale);
            for (boolean highProfile : new boolean[] { true, false }) {
                MediaCodec candidate = null;
                try {
                    MediaFormat format = MediaFormat.createVideoFormat(
                        MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
                    format.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                        MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
                    format.setInteger(MediaFormat.KEY_BIT_RATE,
                        size < requested ? Math.min(bitrate, 6_000_000) : bitrate);
                    format.setInteger(MediaFormat.KEY_FRAME_RATE, FPS);
                    // One key frame per second.
                    format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
                    format.setInteger(MediaFormat.KEY_COLOR_STANDARD,
                        MediaFormat.COLOR_STANDARD_BT709);
                    format.setInteger(MediaFormat.KEY_COLOR_RANGE,
                        MediaFormat.COLOR_RANGE_LIMITED);
                    format.setInteger(MediaFormat.KEY_COLOR_TRANSFER,
                        MediaFormat.COLOR_TRANSFER_SDR_VIDEO);
                    // Disables B-frames so encoded frames come out in input order, which the FIFO
                    // pairing with `frameTimes` relies on.
                    if (Build.VERSION.SDK_INT >= 29) format.setInteger(MediaFormat.KEY_MAX_B_FRAMES, 0);
                    if (highProfile) {
                        format.setInteger(MediaFormat.KEY_PROFILE,
                            MediaCodecInfo.CodecProfileLevel.AVCProfileHigh);
                        format.setInteger(MediaFormat.KEY_LEVEL,
                            MediaCodecInfo.CodecProfileLevel.AVCLevel41);
                    }
                    candidate = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
                    candidate.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                    // The input surface must be created after `configure` and before `start`;
                    // frames reach the encoder only by drawing onto it.
                    input = candidate.createInputSurface();
                    candidate.start();
                    video = candidate;
                    // The copy target matches the encode size, so PixelCopy scales the screen into
                    // it and the later draw is one-to-one.
                    bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                    Log.i(TAG, "video " + width + "x" + height + (highProfile ? " high" : " default")
                        + " from " + sourceWidth + "x" + sourceHeight);
                    break;
                } catch (Exception failure) {
                    last = failure;
                    // Releases the partial surface and codec so the next attempt starts clean.
                    if (input != null) { input.release(); input = null; }
                    if (candidate != null) candidate.release();
                }
            }
            if (video != null) break;
        }
        if (video == null) throw last == null ? new IllegalStateException("no video encoder") : last;

        MediaFormat audioFormat = MediaFormat.createAudioFormat(
            MediaFormat.MIMETYPE_AUDIO_AAC, sampleRate, channels);
        audioFormat.setInteger(MediaFormat.KEY_AAC_PROFILE,
            MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        // AAC-LC at 192 kbps. The 64 KiB maximum input size bounds how many PCM bytes each input
        // buffer can take.
        audioFormat.setInteger(MediaFormat.KEY_BIT_RATE, 192_000);
        audioFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 65536);
        audio = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
        audio.configure(audioFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        audio.start();

        // Removes any earlier file at the path before the muxer creates it.
        new File(path).delete();
        muxer = new MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
    }

    /**
     * Frame grabbing runs on a Looper thread so PixelCopy callbacks can be delivered there.
     * Encoding runs on its own thread, which drives the shutdown.
     */
    private void begin() {
        running = true;
        frameThread = new HandlerThread("idate-record-frames");
        frameThread.start();
        frameHandler = new Handler(frameThread.getLooper());
        frameHandler.post(this::grab);
        encoder = new Thread(this::encode, "idate-record-encode");
        encoder.start();
    }

    /**
     * Schedules the next grab before doing any work, so the 33 ms cadence holds even when this
     * tick is skipped.
     */
    private void grab() {
        if (stopping || !running) return;
        frameHandler.postAtTime(this::grab, SystemClock.uptimeMillis() + 1000L / FPS);
        // Age of the last `clock` call, capped at 100 ms, so a stalled caller clock cannot push
        // frame times far ahead.
        long estimate = Math.min(100_000, Math.max(0, nowUs() - clockWallUs));
        // Skips this tick while an earlier copy is still pending or before the first `clock` call.
        if (copying || clockUs < 0L) return;
        copying = true;
        // Example: `clockUs` 5,000,000 set 20 ms ago with `baseUs` 4,000,000 gives an ideal of
        // 5,020,000 and a frame time of 1,020,000.
        long ideal = clockUs + estimate;
        long frameTime = Math.max(0L, ideal - baseUs);
        try {
            Surface surface = source.getHolder().getSurface();
            if (!surface.isValid()) { copying = false; return; }
            // The callback is delivered on the frame thread's handler and may find the recorder
            // already stopping, in which case it draws nothing.
            PixelCopy.request(source, bitmap, result -> {
                try {
                    if (result == PixelCopy.SUCCESS && !stopping && running) {
                        Canvas canvas = input.lockHardwareCanvas();
                        try {
                            // Clear to opaque black before drawing the scaled copy.
                            canvas.drawColor(Color.BLACK);
                            canvas.drawBitmap(bitmap, null,
                                new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), paint);
                        } finally {
                            // Queues the time in `finally`, just before posting, so each posted
                            // canvas has exactly one entry in `frameTimes` even if drawing threw.
                            frameTimes.add(frameTime);
                            input.unlockCanvasAndPost(canvas);
                        }
                        frameCount++;
                    }
                } catch (Exception failure) {
                    Log.w(TAG, "frame", failure);
                } finally {
                    // Always clears the flag so the next tick can request a copy.
                    copying = false;
                }
            }, frameHandler);
        } catch (Exception failure) {
            // Lets a later tick retry if the PixelCopy request throws.
            copying = false;
        }
    }

    private Thread encoder;

    /**
     * Loops until both codecs have emitted end of stream, or until cancel or the stop deadline.
     * Each pass feeds at most one audio input buffer, starts the stop sequence once, and drains
     * both encoders.
     */
    private void encode() {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        boolean audioInputDone = false;
        long silenceWritten = 0L;
        Chunk active = null;
        // Holds the real chunk while a generated silence chunk is fed ahead of it.
        Chunk bridge = null;
        int activeOffset = 0;
        long stopAt = 0L;
        String failure = null;
        try {
            while (!videoDone || !audioDone) {
                if (!audioInputDone) {
                    if (active == null) {
                        if (bridge != null) { active = bridge; bridge = null; activeOffset = 0; }
                        else {
                            active = pcm.poll();
                            activeOffset = 0;
                            if (active != null && audioBaseUs >= 0L) {
                                long expected = audioBaseUs + audioFrames * 1_000_000L / sampleRate;
                                // `gap` is how far the chunk's time lies beyond where the queued
                                // samples end. Example at 48 kHz stereo: 48,000 frames queued from
                                // base 0 end at 1,000,000; a chunk at base + 1,100,000 gives a gap
                                // of 100,000 and 4,800 silent frames (19,200 bytes). Gaps of 60 ms
                                // or less, 10 s or more, or negative are not filled.
                                long gap = active.timeUs - baseUs - expected;
                                // Fill a noticeable gap in the audio with silence before the next chunk.
                                if (gap > 60_000L && gap < 10_000_000L) {
                                    byte[] silence = new byte[(int)(gap * sampleRate / 1_000_000L) * 2 * channels];
                                    bridge = active; active = new Chunk(silence, 0);
                                    silenceWritten += gap; activeOffset = 0;
                                }
                            }
                        }
                    }
                    if (active != null) {
                        int position = audio.dequeueInputBuffer(0);
                        if (position >= 0) {
                            if (audioBaseUs < 0L) audioBaseUs = Math.max(0L, active.timeUs - baseUs);
                            ByteBuffer destination = audio.getInputBuffer(position);
                            int count = Math.min(destination.remaining(), active.data.length - activeOffset);
                            // Trims the count to whole sample frames of `channels` × 2 bytes.
                            count -= count % (channels * 2);
                            destination.put(active.data, activeOffset, count);
                            // The timestamp comes from the sample count, so audio time advances
                            // exactly with the data queued.
                            long at = audioBaseUs + audioFrames * 1_000_000L / sampleRate;
                            audio.queueInputBuffer(position, 0, count, at, 0);
                            audioFrames += count / (channels * 2);
                            activeOffset += count;
                            // A zero count also drops the chunk, so a leftover partial frame or an
                            // unusable buffer cannot stall the loop.
                            if (activeOffset >= active.data.length || count == 0) active = null;
                        }
                    } else if (stopping && bridge == null) {
                        int position = audio.dequeueInputBuffer(0);
                        if (position >= 0) {
                            audio.queueInputBuffer(position, 0, 0,
                                Math.max(0L, audioBaseUs) + audioFrames * 1_000_000L / sampleRate,
                                MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            audioInputDone = true;
                        }
                    }
                }

                // Runs once. It stops further frame draws, pauses 120 ms so a frame already being
                // drawn can be posted, signals end of input to the video encoder, and allows 15 s
                // to drain.
                if (stopping && stopAt == 0L) {
                    running = false;
                    SystemClock.sleep(120);
                    video.signalEndOfInputStream();
                    stopAt = SystemClock.uptimeMillis() + 15_000L;
                }
                drain(video, true, info);
                drain(audio, false, info);
                if (cancelled || (stopAt > 0L && SystemClock.uptimeMillis() > stopAt)) break;
                // Sleeps briefly only when no audio is waiting, to avoid spinning.
                if (active == null && bridge == null && pcm.isEmpty()) SystemClock.sleep(4);
            }
            // If the muxer never started, no samples were written, so the file is treated as
            // unusable.
            if (!cancelled && !muxing) failure = "error: The video was too short to save.";
        } catch (Throwable encodeFailure) {
            Log.w(TAG, "encode", encodeFailure);
            failure = "error: Video recording failed. Check your free storage and close other video apps.";
        }

        // Forces both flags so the frame thread and callers stop feeding input before anything is
        // released.
        running = false;
        stopping = true;
        try {
            if (muxing) muxer.stop();
        } catch (Exception stopFailure) {
            if (failure == null) failure = "error: The video file could not be finished.";
        }
        release();
        // Cancelled or failed recordings leave no file behind.
        if (cancelled || failure != null) new File(path).delete();
        Log.i(TAG, "finished frames=" + frameCount + " audioFrames=" + audioFrames
                + " silenceMs=" + (silenceWritten / 1_000L)
                + " videoEndMs=" + (lastVideoUs / 1_000L)
                + " audioEndMs=" + (lastAudioUs / 1_000L)
                + " " + (failure == null ? "" : failure));
        // Clears `current` under the same lock as `start`, so a new recording can begin only after
        // this one has fully released its resources.
        synchronized (ReplayRecorder.class) {
            current = null;
            lastState = cancelled ? "idle" : failure == null ? "done" : failure;
        }
    }

    /**
     * Pulls every ready output buffer without waiting. It adds tracks on format changes, starts
     * the muxer once both tracks exist, and then flushes `waiting` in order. Each sample is copied
     * because the codec buffer is released right away and may sit in `waiting`.
     */
    private void drain(MediaCodec codec, boolean isVideo, MediaCodec.BufferInfo info) {
        while (isVideo ? !videoDone : !audioDone) {
            int outputIndex = codec.dequeueOutputBuffer(info, 0);
            if (outputIndex == MediaCodec.INFO_TRY_AGAIN_LATER) return;
            if (outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // Tracks must be added before `muxer.start`, which is why earlier samples are held
                // back.
                if (isVideo) videoTrack = muxer.addTrack(codec.getOutputFormat());
                else audioTrack = muxer.addTrack(codec.getOutputFormat());
                if (videoTrack >= 0 && audioTrack >= 0 && !muxing) {
                    muxer.start();
                    muxing = true;
                    for (Pending item : waiting) write(item.isVideo, item.data, item.info);
                    waiting.clear();
                }
                continue;
            }
            // Other negative codes carry no data and are skipped.
            if (outputIndex < 0) continue;
            ByteBuffer output = codec.getOutputBuffer(outputIndex);
            boolean end = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
            // Codec-config buffers are not written, because the muxer track was created from the
            // output format.
            if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && info.size > 0 && output != null) {
                output.position(info.offset);
                output.limit(info.offset + info.size);
                long time = info.presentationTimeUs;
                if (isVideo) {
                    Long captured = frameTimes.poll();
                    // The video time is the matching capture time, or the previous time plus
                    // 33,333 when the queue is empty. Example: with `lastVideoUs` 1,000,000, a
                    // captured 990,000 is raised to 1,000,001.
                    long accepted = captured == null ? lastVideoUs + 33_333L : Math.max(0L, captured);
                    time = Math.max(accepted, lastVideoUs + 1L);
                    lastVideoUs = time;
                } else {
                    time = Math.max(time, lastAudioUs + 1L);
                    lastAudioUs = time;
                }
                MediaCodec.BufferInfo copiedInfo = new MediaCodec.BufferInfo();
                // Offset 0 matches the fresh copy, and the end-of-stream flag is removed from the
                // written sample.
                copiedInfo.set(0, info.size, time, info.flags & ~MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                ByteBuffer copy = ByteBuffer.allocate(info.size);
                copy.put(output);
                copy.flip();
                if (muxing) write(isVideo, copy, copiedInfo);
                else waiting.add(new Pending(isVideo, copy, copiedInfo));
            }
            codec.releaseOutputBuffer(outputIndex, false);
            // End of stream ends this drain loop and, together with the other codec, the encode
            // loop.
            if (end) {
                if (isVideo) videoDone = true; else audioDone = true;
            }
        }
    }

    private void write(boolean isVideo, ByteBuffer data, MediaCodec.BufferInfo info) {
        muxer.writeSampleData(isVideo ? videoTrack : audioTrack, data, info);
    }

    /**
     * Stops the frame thread (waiting at most 500 ms), then the codecs, surface and muxer. Each
     * step is guarded so one failure does not skip the rest, and the queues are emptied
     * afterwards.
     */
    private void release() {
        running = false;
        if (frameThread != null) {
            frameThread.quitSafely();
            try { frameThread.join(500); } catch (InterruptedException ignored) { }
            frameThread = null;
        }
        try { if (video != null) { video.stop(); video.release(); } } catch (Exception ignored) { }
        try { if (audio != null) { audio.stop(); audio.release(); } } catch (Exception ignored) { }
        try { if (input != null) input.release(); } catch (Exception ignored) { }
        try { if (muxer != null) muxer.release(); } catch (Exception ignored) { }
        video = null; audio = null; input = null; muxer = null;
        pcm.clear(); frameTimes.clear(); waiting.clear();
    }

    /**
     * One block of interleaved 16-bit PCM with the caller's video time. Generated silence uses
     * time 0, which is never read.
     */
    private static final class Chunk {
        final byte[] data;
        final long timeUs;
        Chunk(byte[] data, long timeUs) { this.data = data; this.timeUs = timeUs; }
    }

    /**
     * An encoded sample with its adjusted BufferInfo, held until the muxer starts.
     */
    private static final class Pending {
        final boolean isVideo;
        final ByteBuffer data;
        final MediaCodec.BufferInfo info;
        Pending(boolean isVideo, ByteBuffer data, MediaCodec.BufferInfo info) {
            this.isVideo = isVideo; this.data = data; this.info = info;
        }
    }
}
