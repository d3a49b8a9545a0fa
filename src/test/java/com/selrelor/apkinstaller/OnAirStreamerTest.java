/*
 * Robolectric tests that play both the native engine and a WebRTC viewer: GameActivity supplies
 * the game screen, OnAirStreamer is prepared and handed the viewer's SDP offer, and the org.webrtc
 * Viewer reports the frames, audio samples and data-channel messages it received. The streamer's
 * threads run in real time while main-thread work waits in Robolectric's looper, so pass()
 * advances both clocks together and await() polls through it. OnAirStreamer's state is static, so
 * @Before resets privacy and @After stops the streamer around every test.
 */
package com.selrelor.apkinstaller;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import julz.selrelor.app.GameActivity;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.webrtc.DataChannel;
import org.webrtc.VideoFrame;
import org.webrtc.Viewer;

@RunWith(RobolectricTestRunner.class)
public class OnAirStreamerTest {
  /**
   * The viewer offers audio (Opus), video (VP8) and a data channel, marking audio and video
   * recvonly, so the answer is expected to carry a=sendonly.
   */
  static final String OFFER = "v=0\r\no=- 1 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n"
    + "m=audio 9 UDP/TLS/RTP/SAVPF 111\r\na=mid:0\r\na=recvonly\r\na=rtpmap:111 opus/48000/2\r\n"
    + "m=video 9 UDP/TLS/RTP/SAVPF 96\r\na=mid:1\r\na=recvonly\r\na=rtpmap:96 VP8/90000\r\n"
    + "m=application 9 UDP/DTLS/SCTP webrtc-datachannel\r\na=mid:2\r\na=sctp-port:5000\r\n";
  Activity game;

  @Before public void launch() {
    game = Robolectric.buildActivity(GameActivity.class).setup().get();
    // Resets privacy left by an earlier test; the first control message in streamsTheGameToAViewer
    // shows the defaults that this call leaves.
    OnAirStreamer.privacy(false, null, null);
  }

  @After public void end() {
    OnAirStreamer.stop();
  }

  /** Time passes for the host as for the device: the fake clock moves with real time. */
  static void pass(int ms) throws InterruptedException {
    // Steps of 10 ms, so a count that is not a multiple of 10 rounds up: pass(15) runs two steps,
    // 20 ms.
    for (int t = 0; t < ms; t += 10) {
      Thread.sleep(10);
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    }
  }

  static void await(BooleanSupplier condition) throws InterruptedException {
    // Gives up after 500 steps of 10 ms, about 5 s, failing with "timed out".
    for (int i = 0; !condition.getAsBoolean(); i++) {
      assertTrue("timed out", i < 500);
      pass(10);
    }
  }

  static byte[] png(int color) {
    Bitmap logo = Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888);
    logo.eraseColor(color);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    logo.compress(Bitmap.CompressFormat.PNG, 100, out);
    return out.toByteArray();
  }

  /**
   * prepare and offer both return "" on success, but the answer is produced asynchronously, so it
   * waits for a non-empty answer and the "connected" state before the viewer opens the channel the
   * streamer talks on.
   */
  static DataChannel connect(byte[] logo, Activity game) throws Exception {
    assertEquals("", OnAirStreamer.prepare(game, logo));
    assertEquals("ready", OnAirStreamer.state());
    assertEquals("", OnAirStreamer.offer(OFFER));
    await(() -> !OnAirStreamer.answer().isEmpty() && OnAirStreamer.state().equals("connected"));
    return Viewer.openChannel("on-air-control");
  }

  /** The luma at the centre of the last frame: 16 for black, as Robolectric draws the placeholder. */
  static int lumaAtCentre() {
    VideoFrame.I420Buffer frame = (VideoFrame.I420Buffer) Viewer.lastFrame().getBuffer();
    // Y-plane index: middle row times the stride plus the middle column, for example 180 * 640 +
    // 320 = 115520 in a 640x360 frame with stride 640; & 255 turns the signed byte into 0..255.
    return frame.getDataY().get(frame.getHeight() / 2 * frame.getStrideY() + frame.getWidth() / 2) & 255;
  }

  static int count(short value) {
    // Reads the viewer's audio as little-endian 16-bit samples; remaining() > 1 skips a trailing
    // odd byte.
    ByteBuffer pcm = ByteBuffer.wrap(Viewer.audio()).order(ByteOrder.LITTLE_ENDIAN);
    int n = 0;
    while (pcm.remaining() > 1) if (pcm.getShort() == value) n++;
    return n;
  }

  /**
   * frames * channels * 2 bytes: 4410 mono frames make 8820 bytes, 100 ms at 44.1 kHz.
   */
  static byte[] pcm(int frames, int channels, short value) {
    ByteBuffer pcm = ByteBuffer.allocate(frames * channels * 2).order(ByteOrder.LITTLE_ENDIAN);
    while (pcm.hasRemaining()) pcm.putShort(value);
    return pcm.array();
  }

  @Test public void streamsTheGameToAViewer() throws Exception {
    ReplayRecorderTest.drawGame(game, Color.GREEN, Color.GREEN);
    DataChannel control = connect(png(Color.RED), game);
    String answer = OnAirStreamer.answer();
    assertTrue(answer, answer.startsWith("v=0") && answer.contains("m=audio") && answer.contains("m=video")
      && answer.contains("m=application") && answer.contains("a=sendonly") && answer.contains("a=candidate"));
    // The viewer gets the current, not-allowed state as soon as the control channel opens.
    assertEquals(Arrays.asList("{\"allowed\":false,\"mode\":\"Private mode\",\"location\":\"iDate Anytime\"}"),
      Viewer.messages(control));
    await(() -> OnAirStreamer.frames() > 3 && Viewer.frames() > 3);
    VideoFrame.Buffer frame = Viewer.lastFrame().getBuffer();
    View screen = ((ViewGroup) game.findViewById(android.R.id.content)).getChildAt(0);
    // Frame sizes are the screen's rounded down to even (481 becomes 480), as I420 chroma planes
    // are half size.
    assertEquals(screen.getWidth() / 2 * 2, frame.getWidth());
    assertEquals(screen.getHeight() / 2 * 2, frame.getHeight());
    assertEquals("the placeholder, not the game", 16, lumaAtCentre());

    OnAirStreamer.privacy(true, "Intermission", "Lobby");
    OnAirStreamer.audio(pcm(4410, 1, (short) 1234), 8820, 44100, 1);
    OnAirStreamer.audio(pcm(480, 2, (short) -2000), 1920, 48000, 2);
    // Once allowed, the green game screen replaces the placeholder, so the centre luma rises above
    // 50.
    await(() -> lumaAtCentre() > 50);
    // 480 stereo frames at 48 kHz arrive unchanged as 960 samples.
    await(() -> count((short) -2000) == 960);
    int resampled = count((short) 1234);
    // 100 ms of 44.1 kHz mono becomes 4800 frames at 48 kHz, times 2 channels, 9600 samples; the
    // tolerance of 4 allows for resampling at the edges.
    assertTrue("44.1 kHz mono as 48 kHz stereo: " + resampled, Math.abs(resampled - 9600) <= 4);
    assertEquals("{\"allowed\":true,\"mode\":\"Intermission\",\"location\":\"Lobby\"}", Viewer.messages(control).get(1));
    int before = OnAirStreamer.frames();
    // Frames keep being sent while the stream stays allowed.
    await(() -> OnAirStreamer.frames() > before + 2);

    OnAirStreamer.disconnect();
    // Disconnecting drops the viewer but keeps the prepared state; only stop returns to "idle".
    assertEquals("ready", OnAirStreamer.state());
    OnAirStreamer.stop();
    assertEquals("idle", OnAirStreamer.state());
    int stopped = OnAirStreamer.frames();
    pass(150);
    // After stop, no frame is sent during the next 150 ms.
    assertEquals(stopped, OnAirStreamer.frames());
  }

  @Test public void privacyMessagesAndOtherChannels() throws Exception {
    DataChannel control = connect(null, game);
    // Only "on-air-control" is accepted; a channel with any other label is expected to close.
    assertEquals(DataChannel.State.CLOSED, Viewer.openChannel("chat").state());
    OnAirStreamer.privacy(true, "Intermission", "Lobby");
    // A repeated identical state sends no second message; the list below holds three entries, not
    // four.
    OnAirStreamer.privacy(true, "Intermission", "Lobby");
    char[] longName = new char[70];
    Arrays.fill(longName, 'x');
    // When not allowed, the given mode "Party" is reported as "Private mode", and the 70-character
    // location is cut to 64.
    OnAirStreamer.privacy(false, "Party", new String(longName));
    assertEquals(Arrays.asList(
      "{\"allowed\":false,\"mode\":\"Private mode\",\"location\":\"iDate Anytime\"}",
      "{\"allowed\":true,\"mode\":\"Intermission\",\"location\":\"Lobby\"}",
      "{\"allowed\":false,\"mode\":\"Private mode\",\"location\":\"" + new String(longName, 0, 64) + "\"}"),
      Viewer.messages(control));

    assertEquals("", OnAirStreamer.offer(OFFER));
    await(() -> !OnAirStreamer.answer().isEmpty() && OnAirStreamer.state().equals("connected"));
    // A new offer replaces the connection and closes the old control channel.
    assertEquals(DataChannel.State.CLOSED, control.state());
    DataChannel second = Viewer.openChannel("on-air-control");
    OnAirStreamer.privacy(true, "Intermission", "Lobby");
    // The new channel gets the state on opening plus this change; the closed one stays at its
    // three messages.
    assertEquals(2, Viewer.messages(second).size());
    assertEquals(3, Viewer.messages(control).size());
  }

  @Test public void audioOnlyWhileAllowed() throws Exception {
    connect(null, game);
    // Sent while not allowed, so it must not be heard.
    OnAirStreamer.audio(pcm(480, 2, (short) 999), 1920, 48000, 2);
    OnAirStreamer.privacy(true, "Intermission", "Lobby");
    // Each of these three calls has one bad argument (1921 bytes, not whole 4-byte stereo frames;
    // a 4000 Hz rate; zero channels), and none of their samples may be heard.
    OnAirStreamer.audio(pcm(480, 2, (short) 777), 1921, 48000, 2);
    OnAirStreamer.audio(pcm(480, 2, (short) 777), 1920, 4000, 2);
    OnAirStreamer.audio(pcm(480, 2, (short) 777), 1920, 48000, 0);
    // 4000 stereo frames are 8000 samples; revoking on the next line must drop part of them from
    // the queue.
    OnAirStreamer.audio(pcm(4000, 2, (short) 4321), 16000, 48000, 2);
    OnAirStreamer.privacy(false, "Private mode", "Lobby");
    // Dropped because streaming is revoked at this point.
    OnAirStreamer.audio(pcm(480, 2, (short) 555), 1920, 48000, 2);
    OnAirStreamer.privacy(true, "Intermission", "Lobby");
    pass(300);
    assertEquals(0, count((short) 999) + count((short) 777) + count((short) 555));
    assertTrue("revoking flushes the queue", count((short) 4321) < 8000);
  }

  @Test public void refusals() throws Exception {
    Field factory = OnAirStreamer.class.getDeclaredField("factory");
    factory.setAccessible(true);
    // Nulling the static factory makes it look as if prepare has never run, so an offer is refused
    // with a message.
    factory.set(null, null); // as when the process starts
    assertEquals("Live video is not ready.", OnAirStreamer.offer(OFFER));
    assertEquals("", OnAirStreamer.prepare(game, null));
    // A malformed offer is still accepted at once; its failure shows up later through answer() as
    // an "error:" string.
    assertEquals("", OnAirStreamer.offer("not an offer"));
    await(() -> OnAirStreamer.answer().equals("error: Video negotiation failed."));
    Activity plain = Robolectric.buildActivity(Activity.class).setup().get();
    // A plain Activity does not have the game screen that prepare looks for.
    assertEquals("The game screen could not be found.", OnAirStreamer.prepare(plain, null));
  }

  /** The engine disconnects, holding the streamer's lock, just as ICE gathering ends. */
  @Test public void disconnectAsGatheringEnds() throws Exception {
    assertEquals("", OnAirStreamer.prepare(game, null));
    Thread engine = new Thread(() -> {
      // Holds the OnAirStreamer class monitor across offer and disconnect, as the engine does, and
      // spins for up to 3 s until the peer connects or the signalling thread blocks.
      synchronized (OnAirStreamer.class) {
        OnAirStreamer.offer(OFFER);
        for (long end = System.currentTimeMillis() + 3000; System.currentTimeMillis() < end
          && !OnAirStreamer.state().equals("connected") && !signallingBlocked();) Thread.onSpinWait();
        OnAirStreamer.disconnect();
      }
    });
    engine.start();
    // If disconnect and the signalling thread wait for each other, the join times out and the
    // engine thread is still alive.
    engine.join(5000);
    boolean stuck = engine.isAlive();
    // Frees a stuck engine and lets the signalling thread through, so the teardown can close.
    engine.interrupt();
    engine.join();
    await(() -> !signallingBlocked());
    assertFalse("disconnect and the signalling thread wait for each other", stuck);
    assertEquals("ready", OnAirStreamer.state());
  }

  static boolean signallingBlocked() {
    // True when WebRTC's "signaling_thread" is waiting to enter a monitor.
    return Thread.getAllStackTraces().keySet().stream()
      .anyMatch(t -> t.getName().equals("signaling_thread") && t.getState() == Thread.State.BLOCKED);
  }

  @Test public void chipShowsTapsAndDrags() {
    ViewGroup content = game.findViewById(android.R.id.content);
    OnAirStreamer.chip(game, "\u25cf ON AIR (Lobby)");
    TextView chip = (TextView) content.getChildAt(1);
    int amber = ((GradientDrawable) chip.getBackground()).getColor().getDefaultColor();
    OnAirStreamer.chip(game, "\u25cf Paused");
    // The second call must reuse the same chip rather than add another view, changing its text and
    // its background colour.
    assertEquals(2, content.getChildCount());
    assertEquals("\u25cf Paused", chip.getText().toString());
    assertNotEquals(amber, ((GradientDrawable) chip.getBackground()).getColor().getDefaultColor());

    touch(chip, MotionEvent.ACTION_DOWN, 10);
    // Moving 1 px counts as a tap; chipPressed reports it once and then resets.
    touch(chip, MotionEvent.ACTION_UP, 11);
    assertTrue(OnAirStreamer.chipPressed());
    assertFalse(OnAirStreamer.chipPressed());
    touch(chip, MotionEvent.ACTION_DOWN, 10);
    touch(chip, MotionEvent.ACTION_MOVE, 110);
    touch(chip, MotionEvent.ACTION_UP, 110);
    // Moving 100 px drags the chip by 100 px and does not count as a press.
    assertEquals(100f, chip.getTranslationX(), 0.01f);
    assertFalse(OnAirStreamer.chipPressed());

    OnAirStreamer.chip(game, "");
    // Empty text removes the chip.
    assertEquals(1, content.getChildCount());
    OnAirStreamer.chip(game, "\u25cf Paused");
    Activity recreated = Robolectric.buildActivity(GameActivity.class).setup().get();
    OnAirStreamer.chip(recreated, "\u25cf Paused");
    View shown = ((ViewGroup) recreated.findViewById(android.R.id.content)).getChildAt(1);
    // After the activity is recreated, the chip must appear in the new activity's content.
    assertEquals("\u25cf Paused", ((TextView) shown).getText().toString());
  }

  static void touch(TextView view, int action, float x) {
    // Arguments are downTime, eventTime, action, x, y and metaState; only action and x vary.
    view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, 10, 0));
  }
}
