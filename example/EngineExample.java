/*
 * Plays the native engine's part, which can't run here: under Robolectric it launches the app
 * through its launcher intent, then calls each job as the engine does and prints what it called
 * and what came back. Start it with: mvn -q test-compile exec:exec@example
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.Button;

import com.lanrodex.sdk.jni.IAndroidTextToSpeech;
import com.selrelor.apkinstaller.OnAirStreamer;
import com.selrelor.apkinstaller.PickImageActivity;
import com.selrelor.apkinstaller.ReplayRecorder;
import com.selrelor.apkinstaller.RestartActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Locale;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.webrtc.DataChannel;
import org.webrtc.Viewer;

@RunWith(RobolectricTestRunner.class)
public class EngineExample {
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(EngineExample.class);
        for (Failure failure : result.getFailures()) System.out.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    static String hex(int color) {
        return String.format("#%06X", color & 0xffffff);
    }

    static void print(String call, Object result) {
        System.out.println(call + "\n    -> " + result);
    }

    /** Time passes for the host (Robolectric's clock) as for the device. */
    static void pass(int ms) throws InterruptedException {
        for (int t = 0; t < ms; t += 10) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) pass(10);
    }

    /** The engine renders a frame of the game into its SurfaceView: left half {@code left}, right half {@code right}. */
    static void drawGame(Activity game, int left, int right) {
        SurfaceHolder holder = ((SurfaceView) ((ViewGroup) game.findViewById(android.R.id.content))
            .getChildAt(0)).getHolder();
        int w = holder.getSurfaceFrame().width(), h = holder.getSurfaceFrame().height();
        int[] pixels = new int[w * h];
        for (int i = 0; i < pixels.length; i++) pixels[i] = i % w < w / 2 ? left : right;
        Canvas canvas = holder.lockCanvas();
        canvas.drawBitmap(Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888), 0, 0, null);
        holder.unlockCanvasAndPost(canvas);
    }

    @Test
    public void engine() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher =
            (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        Activity game = Robolectric.buildActivity(launcher, launch).setup().get();
        ViewGroup content = game.findViewById(android.R.id.content);
        print("launch " + launch.getComponent().flattenToShortString(), "label \""
            + context.getApplicationInfo().loadLabel(context.getPackageManager()) + "\", game screen "
            + (content.getChildAt(0) instanceof SurfaceView && content.getChildAt(0).isShown()
                ? "shown" : "missing"));
        drawGame(game, Color.GREEN, Color.GREEN);
        speak(game);
        stream(game);
        record(game);
        pick(game);
        restart(game);
    }

    static final String OFFER = "v=0\r\no=- 1 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n"
        + "m=audio 9 UDP/TLS/RTP/SAVPF 111\r\na=mid:0\r\na=recvonly\r\na=rtpmap:111 opus/48000/2\r\n"
        + "m=video 9 UDP/TLS/RTP/SAVPF 96\r\na=mid:1\r\na=recvonly\r\na=rtpmap:96 VP8/90000\r\n"
        + "m=application 9 UDP/DTLS/SCTP webrtc-datachannel\r\na=mid:2\r\na=sctp-port:5000\r\n";

    static int lumaAtCentre() {
        org.webrtc.VideoFrame.I420Buffer frame = (org.webrtc.VideoFrame.I420Buffer) Viewer.lastFrame().getBuffer();
        return frame.getDataY().get(frame.getHeight() / 2 * frame.getStrideY() + frame.getWidth() / 2) & 255;
    }

    static void stream(Activity game) throws Exception {
        OnAirStreamer.chip(game, "\u25cf ON AIR (Lobby)");
        print("OnAirStreamer.chip(game, \"\u25cf ON AIR (Lobby)\")", "chip shown: "
            + (((ViewGroup) game.findViewById(android.R.id.content)).getChildCount() == 2));
        Bitmap logo = Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888);
        logo.eraseColor(Color.MAGENTA);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        logo.compress(Bitmap.CompressFormat.PNG, 100, png);
        print("OnAirStreamer.prepare(game, logo)", "\"" + OnAirStreamer.prepare(game, png.toByteArray())
            + "\", state " + OnAirStreamer.state());
        print("OnAirStreamer.offer(viewer's offer: audio, video, data)", "\"" + OnAirStreamer.offer(OFFER) + "\"");
        waitFor(() -> !OnAirStreamer.answer().isEmpty() && OnAirStreamer.state().equals("connected"));
        String answer = OnAirStreamer.answer();
        StringBuilder media = new StringBuilder();
        for (String line : answer.split("\r\n")) {
            if (line.startsWith("m=") || line.matches("a=(sendonly|recvonly|inactive)")) media.append(' ').append(line);
        }
        print("OnAirStreamer.answer()", answer.split("\r\n").length + " SDP lines:" + media
            + "; state " + OnAirStreamer.state());
        DataChannel control = Viewer.openChannel("on-air-control");
        print("viewer opens data channel \"on-air-control\"", "received " + Viewer.messages(control));
        int placeholder = lumaAtCentre();
        OnAirStreamer.privacy(true, "Intermission", "Lobby");
        pass(200);
        print("OnAirStreamer.privacy(true, \"Intermission\", \"Lobby\")", "viewer received "
            + Viewer.messages(control).get(Viewer.messages(control).size() - 1) + "; centre luma of the video "
            + placeholder + " (placeholder) -> " + lumaAtCentre() + " (the green game screen)");
        ByteBuffer pcm = ByteBuffer.allocate(4410 * 2).order(ByteOrder.LITTLE_ENDIAN);
        while (pcm.hasRemaining()) pcm.putShort((short) 1000);
        OnAirStreamer.audio(pcm.array(), pcm.capacity(), 44100, 1);
        pass(400);
        ByteBuffer heard = ByteBuffer.wrap(Viewer.audio()).order(ByteOrder.LITTLE_ENDIAN);
        int samples = 0;
        while (heard.remaining() > 1) if (heard.getShort() == 1000) samples++;
        print("OnAirStreamer.audio(100 ms of 44.1 kHz mono PCM, value 1000)",
            "the audio device pulled " + samples + " samples of it at 48 kHz stereo");
        print("OnAirStreamer.frames()", OnAirStreamer.frames() + " I420 frames sent, the viewer got "
            + Viewer.frames() + " of " + Viewer.lastFrame().getBuffer().getWidth() + "x"
            + Viewer.lastFrame().getBuffer().getHeight());
        OnAirStreamer.disconnect();
        print("OnAirStreamer.disconnect()", "state " + OnAirStreamer.state());
        OnAirStreamer.stop();
        OnAirStreamer.chip(game, null);
        print("OnAirStreamer.stop()", "state " + OnAirStreamer.state());
    }

    /** Text to speech as the native SDK calls it. The class and setContext are package-private; JNI ignores Java access. */
    static void speak(Activity activity) throws Exception {
        Class<?> c = Class.forName("com.lanrodex.sdk.AndroidTextToSpeech");
        Method getInstance = c.getMethod("getInstance");
        getInstance.setAccessible(true);
        IAndroidTextToSpeech tts = (IAndroidTextToSpeech) getInstance.invoke(null);
        Method setContext = c.getDeclaredMethod("setContext", Context.class);
        setContext.setAccessible(true);
        setContext.invoke(tts, activity.getApplicationContext());
        print("AndroidTextToSpeech.getInstance().setContext(app)", tts.getClass().getSimpleName() + " ready to start");
        // The device's part: its installed voices (Voice.toString needs a features set).
        Set<String> none = Set.of(), missing = Set.of(TextToSpeech.Engine.KEY_FEATURE_NOT_INSTALLED);
        ShadowTextToSpeech.addVoice(new Voice("en-us-x-a", Locale.US, 300, 300, false, none));
        ShadowTextToSpeech.addVoice(new Voice("en-us-x-b", new Locale("eng", "usa"), 300, 300, false, none));
        ShadowTextToSpeech.addVoice(new Voice("de-de-x-a", new Locale("deu", "DEU"), 300, 300, false, none));
        ShadowTextToSpeech.addVoice(new Voice("fr-fr-x-net", Locale.FRANCE, 300, 300, true, none));
        ShadowTextToSpeech.addVoice(new Voice("it-it-x-missing", Locale.ITALY, 300, 300, false, missing));
        print("ensureInitialized(1000) on the main thread, device voices: en-US, eng-USA, deu-DEU, fr-FR (network only), it-IT (not installed)",
            tts.ensureInitialized(1000) + " (pending: the engine has not called onInit; the main thread does not wait)");
        TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(engine).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        print("engine calls onInit(SUCCESS); ensureInitialized(1000)", tts.ensureInitialized(1000));
        int count = tts.getVoiceCount();
        print("getVoiceCount()", count);
        for (int i = 0; i <= count; i++) {
            print("getVoiceName(" + i + "), getVoiceLanguage(" + i + ")", "\"" + new String(tts.getVoiceName(i), StandardCharsets.UTF_8)
                + "\", \"" + new String(tts.getVoiceLanguage(i), StandardCharsets.UTF_8) + "\"");
        }
        shadowOf(engine).simulateSynthesizeToFileResult(TextToSpeech.SUCCESS);
        byte[] wav = tts.synthesizeToWav(1, "Hello from the engine".getBytes(StandardCharsets.UTF_8), 2000);
        File temp = shadowOf(engine).getLastSynthesizeToFile();
        print("synthesizeToWav(1, \"Hello from the engine\", 2000)", wav.length + " bytes the engine wrote (\""
            + new String(wav, StandardCharsets.UTF_8).trim() + "\") in voice " + shadowOf(engine).getCurrentVoice().getName()
            + "; temp file " + temp.getName() + (temp.exists() ? " still there" : " deleted"));
        print("synthesizeToWav(" + count + ", \"x\", 2000)", tts.synthesizeToWav(count, new byte[] {'x'}, 2000).length + " bytes (no such voice)");
        shadowOf(engine).simulateSynthesizeToFileResult(TextToSpeech.ERROR_OUTPUT);
        print("synthesizeToWav(0, \"x\", 2000), the engine failing", tts.synthesizeToWav(0, new byte[] {'x'}, 2000).length + " bytes");
        tts.cancel();
        print("cancel(); ensureInitialized(0), synthesizeToWav(0, \"x\", 2000)",
            tts.ensureInitialized(0) + ", " + tts.synthesizeToWav(0, new byte[] {'x'}, 2000).length + " bytes");
        tts.shutdown();
        print("shutdown(); ensureInitialized(0)", tts.ensureInitialized(0) + " (old engine shut down: " + shadowOf(engine).isShutdown()
            + ", new engine built: " + (ShadowTextToSpeech.getLastTextToSpeechInstance() != engine) + ")");
        tts.shutdown();
    }

    /** The engine asks for an image; the user picks a 2400x1600 PNG in the chooser. */
    static void pick(Activity activity) throws Exception {
        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(2400, 1600, java.awt.image.BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = img.createGraphics();
        g.setPaint(new java.awt.GradientPaint(0, 0, java.awt.Color.ORANGE, 2400, 1600, java.awt.Color.BLUE));
        g.fillRect(0, 0, 2400, 1600);
        File png = new File(activity.getCacheDir(), "screenshot.png");
        javax.imageio.ImageIO.write(img, "png", png);
        File out = new File(activity.getCacheDir(), "picked.jpg");
        PickImageActivity.pick(activity, out.getPath());
        Intent started = shadowOf(activity).getNextStartedActivity();
        PickImageActivity picker = Robolectric.buildActivity(PickImageActivity.class, started).setup().get();
        ShadowActivity.IntentForResult chooser = shadowOf(picker).getNextStartedActivityForResult();
        Intent get = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        print("PickImageActivity.pick(game, \"" + out.getName() + "\")", "started " + started.getComponent().getShortClassName()
            + ", which opened " + chooser.intent.getAction() + " for " + get.getAction() + " " + get.getType());
        shadowOf(picker).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        long deadline = System.currentTimeMillis() + 10_000;
        while (!picker.isFinishing() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle(); // the decode thread hands its result to the main thread
            Thread.sleep(5);
        }
        byte[] jpeg = Files.readAllBytes(out.toPath());
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, o);
        boolean isJpeg = jpeg.length > 2 && jpeg[0] == (byte) 0xFF && jpeg[1] == (byte) 0xD8;
        print("the user chooses " + png.getName() + " (2400x1600 PNG, " + png.length() + " bytes)", out.getName() + ": "
            + jpeg.length + " bytes, " + (isJpeg ? "JPEG " : "not JPEG ") + o.outWidth + "x" + o.outHeight
            + "; picker finished: " + picker.isFinishing());
    }

    /** RestartActivity kills the game's pid, starts the launcher afresh and exits; the exit is blocked here. */
    static void restart(Activity activity) {
        int pid = android.os.Process.myPid();
        ShadowProcess.setPid(4321); // the game's process (Robolectric's pid is 0)
        RestartActivity.restart(activity);
        Intent started = shadowOf(activity).getNextStartedActivity();
        print("RestartActivity.restart(game) in pid 4321", "started " + started.getComponent().getShortClassName()
            + " with " + RestartActivity.EXTRA_PID + "=" + started.getIntExtra(RestartActivity.EXTRA_PID, -1));
        ShadowProcess.setPid(4322); // RestartActivity's own process
        int[] status = {-1};
        SecurityManager old = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkPermission(java.security.Permission p) {}
            @Override public void checkExit(int s) { status[0] = s; throw new SecurityException("exit " + s); }
        });
        ActivityController<RestartActivity> c = Robolectric.buildActivity(RestartActivity.class, started);
        try {
            c.create();
        } catch (SecurityException blocked) {
        } finally {
            System.setSecurityManager(old);
            ShadowProcess.setPid(pid);
        }
        Intent launcher = shadowOf(c.get()).getNextStartedActivity();
        print("RestartActivity starts in pid 4322", "killed pid 4321: " + ShadowProcess.wasKilled(4321) + "; started "
            + (launcher == null ? "nothing" : launcher.getComponent().getShortClassName() + " with flags 0x"
                + Integer.toHexString(launcher.getFlags()) + ((launcher.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0
                    ? " (NEW_TASK|CLEAR_TASK)" : ""))
            + "; finishing: " + c.get().isFinishing() + "; asked to exit with status " + status[0]);
    }

    /**
     * Replay recording as the engine runs it: start, feed its clock and the game's
     * audio for a second of play, the player taps "Stop export", stop, wait for "done", save.
     */
    static void record(Activity activity) throws Exception {
        File folder = new File(activity.getFilesDir(), "replays");
        File video = new File(folder, "replay.mp4");
        // What the phone reports as free storage there: 500,000 blocks of 4096 bytes (2 GB).
        ShadowStatFs.registerStats(folder, 1_000_000, 500_000, 500_000);
        drawGame(activity, Color.RED, Color.BLUE);
        String started = ReplayRecorder.start(activity, video.getPath(), 720, 8_000_000, 48000, 2);
        print("ReplayRecorder.start(game, \"" + video.getName() + "\", 720, 8000000, 48000, 2)",
            "\"" + started + "\", busy() " + ReplayRecorder.busy() + ", state() \"" + ReplayRecorder.state() + "\"");
        ReplayRecorder.showStopButton(activity);
        ViewGroup content = activity.findViewById(android.R.id.content);
        Button button = (Button) content.getChildAt(content.getChildCount() - 1);
        print("ReplayRecorder.showStopButton(game)", "button \"" + button.getText() + "\" shown");
        // 50 steps of 20 ms: the engine's video clock, and 20 ms of a 440 Hz tone (48 kHz stereo).
        byte[] pcm = new byte[3840];
        for (int step = 0; step < 50; step++) {
            long us = 10_000_000L + step * 20_000L;
            for (int k = 0; k < 960; k++) {
                short s = (short) (8000 * Math.sin(2 * Math.PI * 440 * (step * 960 + k) / 48000.0));
                for (int c = 0; c < 2; c++) {
                    pcm[k * 4 + c * 2] = (byte) s;
                    pcm[k * 4 + c * 2 + 1] = (byte) (s >> 8);
                }
            }
            ReplayRecorder.clock(us);
            ReplayRecorder.audio(pcm, pcm.length, us);
            Thread.sleep(20);
        }
        waitFor(() -> ReplayRecorder.frames() > 0);
        print("ReplayRecorder.clock(us) + audio(pcm, 3840, us) x 50 (1 s of game time)",
            "frames() drawn so far: " + ReplayRecorder.frames());
        button.performClick();
        print("player taps \"" + button.getText() + "\"; ReplayRecorder.stopWasPressed()", ReplayRecorder.stopWasPressed());
        ReplayRecorder.stop();
        print("ReplayRecorder.stop()", "state() \"" + ReplayRecorder.state() + "\"");
        ReplayRecorder.hideStopButton(activity);
        print("ReplayRecorder.hideStopButton(game)", "stop button shown: " + (button.getParent() != null));
        for (long end = System.currentTimeMillis() + 20_000; System.currentTimeMillis() < end
                && ReplayRecorder.state().equals("finishing"); Thread.sleep(5)) { }
        print("waiting for the encoder: ReplayRecorder.state()", "\"" + ReplayRecorder.state() + "\", busy() "
            + ReplayRecorder.busy() + ", " + video.getName() + " holds " + video.length() + " bytes");
        // The encoder stand-in's video samples are JPEGs; the first one starts at the first JFIF header.
        byte[] file = Files.readAllBytes(video.toPath());
        int soi = new String(file, StandardCharsets.ISO_8859_1).indexOf("\u00ff\u00d8\u00ff\u00e0\u0000\u0010JFIF");
        Bitmap frame = BitmapFactory.decodeByteArray(file, soi, file.length - soi);
        print("the game drew #FF0000 (left half) | #0000FF (right half); first video frame of " + video.getName(),
            frame.getWidth() + "x" + frame.getHeight() + ", left half " + hex(frame.getPixel(frame.getWidth() / 4,
                frame.getHeight() / 2)) + ", right half " + hex(frame.getPixel(frame.getWidth() * 3 / 4, frame.getHeight() / 2)));
        String saved = ReplayRecorder.save(activity, video.getPath(), "replay.mp4");
        print("ReplayRecorder.save(game, \"" + video.getName() + "\", \"replay.mp4\")",
            "\"" + saved + "\", recorded file still there: " + video.exists());
        print("ReplayRecorder.save(game, \"" + video.getName() + "\", \"again.mp4\")",
            "\"" + ReplayRecorder.save(activity, video.getPath(), "again.mp4") + "\"");
    }
}
