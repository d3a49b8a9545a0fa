/*
 * Tests ReplayRecorder under Robolectric against a launched GameActivity: a test draws game frames
 * through the SurfaceView's holder, feeds PCM chunks with matching clock and audio timestamps,
 * stops, and reads the output file back. The muxer writes bare samples, so split separates the
 * JPEG video samples from the PCM audio, and the frames and bytes are checked one by one.
 * ReplayRecorder is used only through static calls, so its state outlives a test; idle cancels and
 * waits after each test. The tests also cover refusals, encoder release when the file cannot be
 * made, the stop button and saving into the gallery.
 */
package com.selrelor.apkinstaller;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.MediaCodec;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.Button;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import julz.selrelor.app.GameActivity;
import julz.selrelor.app.shadows.ShadowVideoEncoder;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class ReplayRecorderTest {
    /**
     * Base timestamp in microseconds; each 20 ms chunk advances it by 20_000.
     */
    private static final long T0 = 5_000_000L;
    private Activity game;
    private File dir;

    @Before
    public void launch() {
        game = Robolectric.buildActivity(GameActivity.class).setup().get();
        dir = new File(game.getFilesDir(), "replays");
        // Gives the replay directory plenty of free and available blocks so start's storage check
        // passes; refusesAndCancels lowers them to make it fail.
        ShadowStatFs.registerStats(dir, 1_000_000, 500_000, 500_000);
    }

    @After
    public void idle() throws Exception {
        // Cancels whatever a test left running and waits until it is no longer busy, so the next
        // test's start is not refused as "Another video is still being made."
        ReplayRecorder.cancel();
        await(() -> !ReplayRecorder.busy());
    }

    private static void await(BooleanSupplier done) throws Exception {
        // Polls every 2 ms and fails the test once 10 seconds have passed without the condition
        // holding.
        for (long end = System.currentTimeMillis() + 10_000; !done.getAsBoolean(); Thread.sleep(2)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
        }
    }

    private String start(Activity activity, String path) {
        // 48000 and 2 match the 48 kHz stereo chunks that pcm builds; the result is an empty
        // string on success, otherwise the message the tests compare.
        return ReplayRecorder.start(activity, path, 720, 8_000_000, 48000, 2);
    }

    /** 20 ms of 48 kHz stereo PCM whose bytes are all {@code value}. */
    private static byte[] pcm(int value) {
        // 20 ms at 48 kHz is 960 frames; 960 frames × 2 channels × 2 bytes gives 3840 bytes.
        byte[] chunk = new byte[3840];
        Arrays.fill(chunk, (byte) value);
        return chunk;
    }

    /** Stops, waits for the end and gives the highest frames() seen. */
    private static int stopAndWait() throws Exception {
        // frames() is sampled before stop and on every poll while finishing, and the largest value
        // seen is kept.
        int[] drawn = {ReplayRecorder.frames()};
        ReplayRecorder.stop();
        // stop returns at once in the "finishing" state; the wait ends when the state changes, and
        // that new state must be "done".
        assertEquals("finishing", ReplayRecorder.state());
        await(() -> {
            drawn[0] = Math.max(drawn[0], ReplayRecorder.frames());
            return !ReplayRecorder.state().equals("finishing");
        });
        assertEquals("done", ReplayRecorder.state());
        assertFalse(ReplayRecorder.busy());
        return drawn[0];
    }

    /**
     * Robolectric's muxer writes bare samples: the encoder stand-in's video samples are JPEGs
     * (SOI..EOI), added to {@code video}; the rest is the audio track's PCM, appended to
     * {@code audio}.
     */
    private static void split(byte[] b, List<byte[]> video, ByteArrayOutputStream audio) {
        for (int i = 0; i < b.length;) {
            // A video sample starts with the JPEG start marker FF D8 followed by FF; the scan then
            // runs forward to the end marker FF D9.
            if (i + 2 < b.length && (b[i] & 0xff) == 0xff && (b[i + 1] & 0xff) == 0xd8 && (b[i + 2] & 0xff) == 0xff) {
                int start = i;
                while (!((b[i] & 0xff) == 0xff && (b[i + 1] & 0xff) == 0xd9)) i++;
                // Steps past both bytes of the end marker so the copied sample includes them and
                // scanning resumes on the next byte.
                i += 2;
                video.add(Arrays.copyOfRange(b, start, i));
            } else audio.write(b[i++]);
        }
    }

    /** The engine draws a game frame through the holder: its left half {@code left}, its right half {@code right}. */
    static void drawGame(Activity game, int left, int right) {
        // The game's SurfaceView is the first child of the content view; the bitmap is drawn at
        // the holder's full frame size and then posted.
        SurfaceHolder holder = ((SurfaceView) ((ViewGroup) game.findViewById(android.R.id.content)).getChildAt(0)).getHolder();
        int w = holder.getSurfaceFrame().width(), h = holder.getSurfaceFrame().height();
        int[] pixels = new int[w * h];
        // i % w is the column, so with w = 4 the columns 0 and 1 get left and the columns 2 and 3
        // get right.
        for (int i = 0; i < pixels.length; i++) pixels[i] = i % w < w / 2 ? left : right;
        Canvas canvas = holder.lockCanvas();
        canvas.drawBitmap(Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888), 0, 0, null);
        holder.unlockCanvasAndPost(canvas);
    }

    /** Asserts that the video sample shows {@code left} and {@code right} in the middle of its halves. */
    private static void assertShows(byte[] jpeg, int left, int right) {
        Bitmap frame = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        int w = frame.getWidth(), h = frame.getHeight();
        // Samples at a quarter and at three quarters of the width, at mid height, away from the
        // seam where scaling and JPEG blur mix the two halves.
        for (int[] spot : new int[][] {{w / 4, left}, {w * 3 / 4, right}}) {
            int seen = frame.getPixel(spot[0], h / 2);
            for (int shift = 0; shift < 24; shift += 8) {
                // Compares the blue, green and red bytes (shifts 0, 8 and 16) to within 40 to
                // absorb JPEG loss; alpha is not checked. Color.RED gives 0, 0, 255.
                assertEquals(Integer.toHexString(seen), spot[1] >> shift & 255, seen >> shift & 255, 40);
            }
        }
    }

    @Test
    public void recordsScreenAndAudioIntoTheFile() throws Exception {
        drawGame(game, Color.RED, Color.BLUE);
        String path = new File(dir, "replay.mp4").getPath();
        // An empty string means start succeeded.
        assertEquals("", start(game, path));
        assertTrue(ReplayRecorder.busy());
        assertEquals("recording", ReplayRecorder.state());
        byte[] chunk = pcm(0x21);
        // 50 chunks of 20 ms make one second of audio; the sleep keeps real time in step so that
        // frames get captured meanwhile.
        for (int i = 0; i < 50; i++) {
            ReplayRecorder.clock(T0 + i * 20_000L);
            ReplayRecorder.audio(chunk, chunk.length, T0 + i * 20_000L);
            Thread.sleep(20);
            // Halfway through, after at least one frame exists, the colours are swapped so that
            // the first and last samples differ.
            if (i == 24) {
                await(() -> ReplayRecorder.frames() >= 1);
                int before = ReplayRecorder.frames();
                drawGame(game, Color.BLUE, Color.RED);
                // A copy taken before the draw may still be on its way to the encoder.
                await(() -> ReplayRecorder.frames() >= before + 2);
            }
        }
        int drawn = stopAndWait();
        ByteArrayOutputStream audio = new ByteArrayOutputStream();
        List<byte[]> video = new ArrayList<>();
        split(Files.readAllBytes(new File(path).toPath()), video, audio);
        // One frame may be in flight when stop() comes.
        assertTrue(video.size() + " of " + drawn, Math.abs(video.size() - drawn) <= 1);
        assertShows(video.get(0), Color.RED, Color.BLUE);
        assertShows(video.get(video.size() - 1), Color.BLUE, Color.RED);
        // Consecutive chunks are exactly 20 ms apart, so the audio must be the 50 chunks byte for
        // byte, with no silence added.
        byte[] fed = new byte[50 * chunk.length];
        Arrays.fill(fed, (byte) 0x21);
        assertArrayEquals(fed, audio.toByteArray());
    }

    @Test
    public void fillsAudioGapsOver60msWithSilence() throws Exception {
        String path = new File(dir, "gap.mp4").getPath();
        assertEquals("", start(game, path));
        // The first chunk comes before the first clock call, and the encoder takes it at once.
        ReplayRecorder.audio(pcm(1), 3840, T0);
        Thread.sleep(100);
        ReplayRecorder.clock(T0);
        // The first chunk ends at T0 + 20_000, which leaves a 100 ms gap; 0.1 s × 48000 × 4 bytes
        // gives the 19_200 zero bytes expected below.
        ReplayRecorder.audio(pcm(2), 3840, T0 + 120_000L);
        // pcm(2) ends at T0 + 140_000, so this gap is 50 ms, which is under 60 ms and gets no
        // silence.
        ReplayRecorder.audio(pcm(3), 3840, T0 + 190_000L);
        stopAndWait();
        ByteArrayOutputStream audio = new ByteArrayOutputStream();
        split(Files.readAllBytes(new File(path).toPath()), new ArrayList<>(), audio);
        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        expected.write(pcm(1));
        expected.write(new byte[19_200]);
        expected.write(pcm(2));
        expected.write(pcm(3));
        assertArrayEquals(expected.toByteArray(), audio.toByteArray());
    }

    @Test
    public void refusesAndCancels() throws Exception {
        File file = new File(dir, "cancel.mp4");
        assertEquals("", start(game, file.getPath()));
        // A second start while one recording is busy is refused and leaves the first one running.
        assertEquals("Another video is still being made.", start(game, file.getPath()));
        ReplayRecorder.clock(T0);
        ReplayRecorder.audio(pcm(1), 3840, T0);
        ReplayRecorder.cancel();
        await(() -> !ReplayRecorder.busy());
        assertEquals("idle", ReplayRecorder.state());
        // Cancelling removes the partly written output.
        assertFalse(file.exists());

        // A plain Activity has no game SurfaceView, so start has nothing to record.
        Activity blank = Robolectric.buildActivity(Activity.class).setup().get();
        assertEquals("The game screen could not be found.", start(blank, file.getPath()));
        // With free and available blocks cut to 100_000, start refuses before anything begins.
        ShadowStatFs.registerStats(dir, 1_000_000, 100_000, 100_000);
        assertEquals("Not enough free storage. About 629 MB is needed.", start(game, file.getPath()));
        assertFalse(ReplayRecorder.busy());
    }

    /** Counts the codecs made and not yet released. */
    @Implements(MediaCodec.class)
    public static class CountedCodec extends ShadowVideoEncoder {
        /**
         * Counts up when a codec is constructed and down when it is released; it is static and
         * shared, so tests compare it before and after rather than against zero.
         */
        static int open;

        @Override
        @Implementation
        protected void __constructor__(String name, boolean nameIsType, boolean encoder) {
            // The parent constructor runs first so that the AVC encoder setup of
            // ShadowVideoEncoder still applies.
            super.__constructor__(name, nameIsType, encoder);
            open++;
        }

        @Implementation
        protected void native_release() { open--; }
    }

    @Test
    @Config(shadows = CountedCodec.class)
    public void releasesTheEncodersWhenTheFileCannotBeMade() throws Exception {
        File taken = new File(dir, "taken.mp4");
        // taken.mp4 is made a directory holding a file, so the output file cannot be created at
        // that path.
        assertTrue(new File(taken, "clip.mp4").mkdirs());
        int open = CountedCodec.open;
        assertEquals("This phone could not start the video encoder.", start(game, taken.getPath()));
        // An unchanged count means every codec that start created was released again.
        assertEquals(open, CountedCodec.open);
        assertFalse(ReplayRecorder.busy());
    }

    @Test
    public void stopButtonReportsAClick() throws Exception {
        String path = new File(dir, "button.mp4").getPath();
        assertEquals("", start(game, path));
        assertFalse(ReplayRecorder.stopWasPressed());
        ViewGroup content = game.findViewById(android.R.id.content);
        int before = content.getChildCount();
        // Showing the button twice adds only one view.
        ReplayRecorder.showStopButton(game);
        ReplayRecorder.showStopButton(game);
        assertEquals(before + 1, content.getChildCount());
        Button button = (Button) content.getChildAt(before);
        assertEquals("\u25cf Stop export", button.getText().toString());
        button.performClick();
        assertTrue(ReplayRecorder.stopWasPressed());
        ReplayRecorder.hideStopButton(game);
        assertEquals(before, content.getChildCount());
        // After showing on the old activity, showing on a recreated one puts the button on the new
        // activity's content.
        ReplayRecorder.showStopButton(game);
        Activity recreated = Robolectric.buildActivity(GameActivity.class).setup().get();
        ReplayRecorder.showStopButton(recreated);
        ViewGroup shown = recreated.findViewById(android.R.id.content);
        assertTrue(shown.getChildAt(shown.getChildCount() - 1) instanceof Button);
        ReplayRecorder.hideStopButton(recreated);
        // Resets the recorder so the fresh start below shows that stopWasPressed returns to false.
        idle();
        assertEquals("", start(game, path));
        assertFalse(ReplayRecorder.stopWasPressed());
    }

    @Test
    public void savesIntoTheGallery() throws Exception {
        File file = new File(game.getFilesDir(), "clip-src.mp4");
        byte[] video = new byte[100_000];
        // A fixed seed gives the same 100_000 bytes on every run.
        new java.util.Random(5).nextBytes(video);
        Files.write(file.toPath(), video);
        // "gallery" reports that the file went into MediaStore; the source file is removed
        // afterwards.
        assertEquals("gallery", ReplayRecorder.save(game, file.getPath(), "clip.mp4"));
        assertFalse(file.exists());
        ContentResolver resolver = game.getContentResolver();
        Uri gallery = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        try (Cursor row = resolver.query(gallery, null, null, null, null)) {
            assertEquals(1, row.getCount());
            row.moveToFirst();
            assertEquals("clip.mp4", row.getString(row.getColumnIndexOrThrow(MediaStore.Video.Media.DISPLAY_NAME)));
            assertEquals(0, row.getInt(row.getColumnIndexOrThrow(MediaStore.Video.Media.IS_PENDING)));
            Uri entry = Uri.withAppendedPath(gallery, row.getString(row.getColumnIndexOrThrow(MediaStore.Video.Media._ID)));
            try (InputStream in = resolver.openInputStream(entry)) {
                assertArrayEquals(video, in.readAllBytes());
            }
        }
        // Once the source is gone, and also when it is empty, save reports the file as missing.
        String missing = "error: The video file is missing.";
        assertEquals(missing, ReplayRecorder.save(game, file.getPath(), "clip.mp4"));
        assertTrue(file.createNewFile());
        assertEquals(missing, ReplayRecorder.save(game, file.getPath(), "clip.mp4"));
    }
}
