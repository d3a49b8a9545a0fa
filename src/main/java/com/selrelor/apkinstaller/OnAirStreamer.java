/*
 * Captures a visible SurfaceView of the activity about twenty times a second and feeds it, with
 * PCM audio pushed in by the caller, into a WebRTC peer connection that answers a remote offer.
 * prepare must run first to build the factory, size the frame buffers and start the worker thread.
 * offer then replaces any earlier connection, and the caller polls answer() until it returns the
 * answer SDP or an error text. Until privacy() allows streaming, a drawn placeholder with the mode
 * and location text replaces game frames and silence replaces audio, and the same flags go to the
 * viewer over a data channel. All state is static and shared by the UI thread, the worker thread,
 * WebRTC callback threads and the audio thread.
 */
package com.selrelor.apkinstaller;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.PixelCopy;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONObject;
import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.DataChannel;
import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.DefaultVideoEncoderFactory;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.JavaI420Buffer;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RtpParameters;
import org.webrtc.RtpSender;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.VideoFrame;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;
import org.webrtc.YuvHelper;
import org.webrtc.audio.JavaAudioDeviceModule;

/** Streams the game surface and audio over WebRTC, with a branded placeholder when not allowed. */
public final class OnAirStreamer {
  private static final String TAG = "iDateOnAir";
  /**
   * Sets both the capture tick interval (1000 / 20 = 50 ms) and the maxFramerate on the video
   * encoding.
   */
  private static final int FPS = 20;
  /**
   * Output sample rate of the ring buffer and the audio device; incoming PCM is resampled to it.
   */
  private static final int RATE = 48000;
  private static final int CHANNELS = 2;

  /**
   * Interleaved left/right samples, one second of stereo at 48 kHz (96000 shorts). ringRead is the
   * oldest sample and ringCount the number stored. Every access is guarded by synchronizing on
   * this array.
   */
  private static final short[] ring = new short[RATE * CHANNELS];
  private static int ringRead, ringCount;
  /**
   * Fractional read position into the next incoming PCM block, carried between audio() calls so
   * resampling stays continuous across block edges.
   */
  private static double resamplePos;
  private static long nextAudioNs;
  /**
   * Polled from other threads through answer() and state(). answerSdp is empty while negotiation
   * is pending, holds an "error: " text on failure, and otherwise holds the local SDP.
   */
  private static volatile String answerSdp = "", state = "idle";
  private static volatile boolean allowed, running, copying, pressed;
  private static volatile int sent;
  private static String mode = "Private mode", location = "iDate Anytime";

  private static EglBase egl;
  private static PeerConnectionFactory factory;
  private static JavaAudioDeviceModule audioDevice;
  private static PeerConnection peer;
  private static VideoSource videoSource;
  private static VideoTrack videoTrack;
  private static AudioSource audioSource;
  private static AudioTrack audioTrack;
  private static DataChannel control;
  private static HandlerThread thread;
  private static Handler handler;
  private static SurfaceView surface;
  private static Bitmap pixels, brand, logo;
  private static ByteBuffer rgba;
  private static TextView chip;
  private static int width, height;
  /**
   * Starts true so the first placeholder frame draws the brand bitmap before it is used.
   */
  private static boolean brandDirty = true;
  /**
   * One shared Runnable instance, so removeCallbacks in offer matches the tick that frame()
   * posted; a fresh method reference would be a different object.
   */
  private static final Runnable FRAME = OnAirStreamer::frame;

  /**
   * Shows, updates or removes a draggable label on the activity. It always runs on the UI thread,
   * and any failure is only logged.
   */
  public static void chip(Activity activity, String text) {
    activity.runOnUiThread(() -> {
      try {
        // Null or empty text removes the label and forgets it.
        if (text == null || text.isEmpty()) {
          if (chip != null) {
            ((ViewGroup) chip.getParent()).removeView(chip);
            chip = null;
          }
          return;
        }
        // A chip left on an earlier activity, since recreated, is replaced by one on this activity.
        if (chip == null || chip.getContext() != activity) {
          TextView view = new TextView(activity);
          view.setTextColor(Color.WHITE);
          view.setTextSize(11);
          view.setTypeface(Typeface.DEFAULT_BOLD);
          float d = activity.getResources().getDisplayMetrics().density;
          view.setPadding((int)(10 * d), (int)(6 * d), (int)(10 * d), (int)(6 * d));
          // Holds the raw touch position and the view translation at ACTION_DOWN, so moves are
          // applied relative to where the drag began.
          float[] start = new float[4];
          int slop = ViewConfiguration.get(activity).getScaledTouchSlop();
          view.setOnTouchListener((v, e) -> {
            switch (e.getActionMasked()) {
              case MotionEvent.ACTION_DOWN:
                start[0] = e.getRawX();
                start[1] = e.getRawY();
                start[2] = v.getTranslationX();
                start[3] = v.getTranslationY();
                return true;
              case MotionEvent.ACTION_MOVE:
                v.setTranslationX(start[2] + e.getRawX() - start[0]);
                v.setTranslationY(start[3] + e.getRawY() - start[1]);
                return true;
              case MotionEvent.ACTION_UP:
                // A release without dragging counts as a tap.
                if (Math.abs(e.getRawX() - start[0]) < slop
                  && Math.abs(e.getRawY() - start[1]) < slop)
                  pressed = true;
                return true;
              default: return true;
            }
          });
          FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            Gravity.END | Gravity.TOP);
          // Places the label one fifth of the way down the screen, 8 dp from the right edge.
          lp.topMargin = activity.getResources().getDisplayMetrics().heightPixels / 5;
          lp.rightMargin = (int)(8 * d);
          activity.addContentView(view, lp);
          chip = view;
        }
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(40);
        // Picks one of three backgrounds: texts starting with the marker followed by " ON AIR ("
        // get the brown tone, other marker-prefixed texts get red, and the rest get purple.
        bg.setColor(text.startsWith("\u25cf ON AIR (") ? Color.argb(220, 110, 78, 20)
          : text.startsWith("\u25cf") ? Color.argb(225, 190, 28, 60) : Color.argb(200, 52, 30, 80));
        chip.setBackground(bg);
        chip.setText(text);
      } catch (Exception e) {
        Log.w(TAG, "chip", e);
      }
    });
  }

  /**
   * Reads and clears the tap flag, so each tap is reported once.
   */
  public static boolean chipPressed() {
    boolean p = pressed;
    pressed = false;
    return p;
  }

  /**
   * Returns an empty string on success or a user-facing error message. It may be called again: the
   * factory and worker thread are created only once, while the surface, sizes and bitmaps are
   * taken fresh each time.
   */
  public static synchronized String prepare(Activity activity, byte[] logoBytes) {
    try {
      if (factory == null) {
        PeerConnectionFactory.initialize(
          PeerConnectionFactory.InitializationOptions.builder(activity.getApplicationContext())
            .setEnableInternalTracer(false).createInitializationOptions());
        egl = EglBase.create();
        audioDevice = JavaAudioDeviceModule.builder(activity.getApplicationContext())
          .setSampleRate(RATE).setUseStereoInput(true)
          .setUseHardwareAcousticEchoCanceler(false)
          .setUseHardwareNoiseSuppressor(false)
          .setAudioBufferCallback(OnAirStreamer::fillAudio)
          .createAudioDeviceModule();
        // Device audio is never recorded. The module instead pulls samples through fillAudio.
        audioDevice.setAudioRecordEnabled(false);
        factory = PeerConnectionFactory.builder().setAudioDeviceModule(audioDevice)
          .setVideoEncoderFactory(new DefaultVideoEncoderFactory(egl.getEglBaseContext(), true, true))
          .setVideoDecoderFactory(new DefaultVideoDecoderFactory(egl.getEglBaseContext()))
          .createPeerConnectionFactory();
      }
      surface = findSurface(activity.getWindow().getDecorView());
      if (surface == null || surface.getWidth() < 2)
        return "The game screen could not be found.";
      // Prefers the surface's buffer size and falls back to the view size when the buffer frame is
      // not yet known.
      int sw = surface.getHolder().getSurfaceFrame().width();
      int sh = surface.getHolder().getSurfaceFrame().height();
      if (sw < 2 || sh < 2) { sw = surface.getWidth(); sh = surface.getHeight(); }
      // Scales the frame down to fit within 1280x720 without upscaling, then rounds each side down
      // to an even number (minimum 64) because I420 halves both dimensions for chroma. Example:
      // 2400x1080 gives scale min(1, 0.533, 0.667) = 0.533, which yields 1280x576.
      float scale = Math.min(1f, Math.min(1280f / sw, 720f / sh));
      width = Math.max(64, (Math.round(sw * scale) / 2) * 2);
      height = Math.max(64, (Math.round(sh * scale) / 2) * 2);
      pixels = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
      brand = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
      rgba = ByteBuffer.allocateDirect(width * height * 4);
      if (logoBytes != null && logoBytes.length > 0)
        logo = BitmapFactory.decodeByteArray(logoBytes, 0, logoBytes.length);
      // Every fresh preparation starts in placeholder mode until privacy() allows streaming.
      allowed = false;
      brandDirty = true;
      if (thread == null) {
        thread = new HandlerThread("idate-onair");
        thread.start();
        handler = new Handler(thread.getLooper());
      }
      state = "ready";
      return "";
    } catch (Throwable e) {
      Log.w(TAG, "prepare", e);
      return "This phone could not prepare live video.";
    }
  }

  /**
   * Replaces any current connection with a new one that answers offerSdp. It returns at once, and
   * the answer arrives later through answer(). It returns an error message when prepare has not
   * run or creation fails.
   */
  public static synchronized String offer(String offerSdp) {
    if (factory == null) return "Live video is not ready.";
    closePeer();
    // Cleared so pollers wait for this negotiation and not for a stale answer.
    answerSdp = "";
    try {
      ArrayList<PeerConnection.IceServer> ice = new ArrayList<>();
      ice.add(PeerConnection.IceServer.builder("stun:stun.cloudflare.com:3478").createIceServer());
      PeerConnection.RTCConfiguration cfg = new PeerConnection.RTCConfiguration(ice);
      cfg.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN;
      PeerConnection pc = factory.createPeerConnection(cfg, new PeerConnection.Observer() {
        @Override public void onIceConnectionChange(PeerConnection.IceConnectionState next) {
          Log.i(TAG, "ice " + next);
          if (next == PeerConnection.IceConnectionState.CONNECTED
            || next == PeerConnection.IceConnectionState.COMPLETED) state = "connected";
          else if (next == PeerConnection.IceConnectionState.FAILED) state = "failed";
          else if (next == PeerConnection.IceConnectionState.DISCONNECTED) state = "ready";
        }
        @Override public void onIceGatheringChange(
          PeerConnection.IceGatheringState next) {
          // Handed to the streaming thread: this signalling thread must not wait for the class lock,
          // which offer and disconnect hold while they close the connection and wait for it.
          if (next == PeerConnection.IceGatheringState.COMPLETE)
            handler.post(OnAirStreamer::finishAnswer);
        }
        @Override public void onDataChannel(DataChannel channel) {
          if (!"on-air-control".equals(channel.label())) { channel.close(); return; }
          control = channel;
          channel.registerObserver(new DataChannel.Observer() {
            @Override public void onBufferedAmountChange(long amount) {}
            @Override public void onStateChange() { sendPrivacy(); }
            @Override public void onMessage(DataChannel.Buffer buffer) {}
          });
          sendPrivacy();
        }
        // Candidates are not sent one by one; finishAnswer publishes the local description only
        // after gathering, so the candidates are carried inside the answer.
        @Override public void onIceCandidate(IceCandidate candidate) {}
        @Override public void onIceCandidatesRemoved(IceCandidate[] candidates) {}
        @Override public void onAddStream(MediaStream stream) {}
        @Override public void onRemoveStream(MediaStream stream) {}
        @Override public void onRenegotiationNeeded() {}
        @Override public void onSignalingChange(PeerConnection.SignalingState state) {}
        @Override public void onIceConnectionReceivingChange(boolean receiving) {}
      });
      if (pc == null) return "Could not create the video connection.";
      peer = pc;
      videoSource = factory.createVideoSource(true);
      // Marks the source as started, since frames are pushed by deliver and not by a camera
      // capturer.
      videoSource.getCapturerObserver().onCapturerStarted(true);
      videoTrack = factory.createVideoTrack("idate-window", videoSource);
      // Turns off the echo, noise, gain and high-pass processing for the streamed audio source.
      MediaConstraints noAudioProcessing = new MediaConstraints();
      noAudioProcessing.mandatory.add(new MediaConstraints.KeyValuePair("googEchoCancellation", "false"));
      noAudioProcessing.mandatory.add(new MediaConstraints.KeyValuePair("googNoiseSuppression", "false"));
      noAudioProcessing.mandatory.add(new MediaConstraints.KeyValuePair("googAutoGainControl", "false"));
      noAudioProcessing.mandatory.add(new MediaConstraints.KeyValuePair("googHighpassFilter", "false"));
      audioSource = factory.createAudioSource(noAudioProcessing);
      audioTrack = factory.createAudioTrack("idate-sound", audioSource);
      pc.setRemoteDescription(new Sdp() {
        @Override public void onSetSuccess() {
          // Each callback checks peer == pc and gives up if a later offer has already replaced
          // this connection.
          if (peer != pc) return;
          // Tracks are added only after the remote offer is applied. Then the video sender is
          // capped at 2.5 Mbit/s and 20 frames per second before the answer is created.
          RtpSender videoSender =
            pc.addTrack(videoTrack, Collections.singletonList("idate"));
          pc.addTrack(audioTrack, Collections.singletonList("idate"));
          RtpParameters params = videoSender.getParameters();
          for (RtpParameters.Encoding e : params.encodings) {
            e.maxBitrateBps = 2_500_000;
            e.maxFramerate = FPS;
          }
          videoSender.setParameters(params);
          pc.createAnswer(new Sdp() {
            @Override public void onCreateSuccess(SessionDescription description) {
              if (peer != pc) return;
              pc.setLocalDescription(new Sdp() {
                @Override public void onSetSuccess() {
                  // Fallback: publishes whatever local description exists after 4 s if ICE
                  // gathering has not reported completion by then.
                  if (handler != null)
                    handler.postDelayed(OnAirStreamer::finishAnswer, 4000);
                }
              }, description);
            }
            @Override public void onCreateFailure(String error) {
              if (peer != pc) return;
              answerSdp = "error: Video negotiation failed.";
            }
          }, new MediaConstraints());
        }
        @Override public void onSetFailure(String error) {
          if (peer != pc) return;
          Log.w(TAG, "offer " + error);
          answerSdp = "error: Video negotiation failed.";
        }
      }, new SessionDescription(SessionDescription.Type.OFFER, offerSdp));
      // Starts the frame loop only once, however many offers arrive; stop() clears running to end
      // it.
      if (!running) {
        running = true;
        // Drops a tick still pending from a loop that stop() ended, so only one loop runs.
        handler.removeCallbacks(FRAME);
        handler.post(FRAME);
      }
      return "";
    } catch (Throwable e) {
      Log.w(TAG, "offer", e);
      closePeer();
      return "Could not create the video connection.";
    }
  }

  /**
   * Publishes the local SDP at most once per negotiation. Whichever of gathering-complete or the 4
   * s fallback comes first wins, and the empty check makes the other call do nothing.
   */
  private static synchronized void finishAnswer() {
    if (peer != null && answerSdp.isEmpty() && peer.getLocalDescription() != null)
      answerSdp = peer.getLocalDescription().description;
  }

  public static String answer() { return answerSdp; }
  public static String state() { return state; }
  public static int frames() { return sent; }

  /**
   * Updates the streaming permission and placeholder text, then tells the viewer. Null mode or
   * location fall back to the defaults, and location is cut to 64 characters. Calls that change
   * nothing return early without redrawing or messaging.
   */
  public static synchronized void privacy(boolean value, String nextMode, String nextLocation) {
    if (nextMode == null) nextMode = "Private mode";
    if (nextLocation == null) nextLocation = "iDate Anytime";
    nextLocation = nextLocation.substring(0, Math.min(64, nextLocation.length()));
    if (value == allowed && nextMode.equals(mode) && nextLocation.equals(location)) return;
    // When streaming is turned off, allowed is cleared before the queued audio is dropped, so
    // audio() stops adding samples first. When it is turned on, allowed is set only after the new
    // text and redraw flag are in place.
    if (!value) { allowed = false; clearAudio(); }
    mode = nextMode;
    location = nextLocation;
    brandDirty = true;
    allowed = value;
    sendPrivacy();
  }

  /**
   * Sends the current flags as a UTF-8 JSON text message, only over an open control channel. Mode
   * is reduced to "Intermission" or "Private mode" whatever the local value is.
   */
  private static void sendPrivacy() {
    DataChannel channel = control;
    if (channel == null || channel.state() != DataChannel.State.OPEN) return;
    try {
      JSONObject message = new JSONObject();
      message.put("allowed", allowed);
      message.put("mode", "Intermission".equals(mode) ? "Intermission" : "Private mode");
      message.put("location", location);
      channel.send(new DataChannel.Buffer(
        ByteBuffer.wrap(message.toString().getBytes(StandardCharsets.UTF_8)), false));
    } catch (Exception e) {
      Log.w(TAG, "privacy", e);
    }
  }

  /**
   * Takes 16-bit little-endian PCM at any rate of at least 8 kHz and resamples it by
   * nearest-sample stepping to 48 kHz stereo; mono input is duplicated to both sides. Example: at
   * 44100 Hz the step is 0.91875, so 441 input frames yield about 480 output frames. The fraction
   * left over is kept in resamplePos.
   */
  public static void audio(byte[] pcm, int bytes, int rate, int channels) {
    if (!allowed || bytes <= 0 || bytes > pcm.length || channels < 1 || rate < 8000) return;
    ByteBuffer in = ByteBuffer.wrap(pcm, 0, bytes).order(ByteOrder.LITTLE_ENDIAN);
    int frames = bytes / (channels * 2);
    double step = rate / (double) RATE;
    synchronized (ring) {
      while (resamplePos < frames) {
        int i = (int)resamplePos * channels * 2;
        short left = in.getShort(i);
        push(left);
        push(channels > 1 ? in.getShort(i + 2) : left);
        resamplePos += step;
      }
      resamplePos -= frames;
      // Drop the backlog when playback falls too far behind.
      if (ringCount > RATE / 2) {
        int drop = ringCount - 8000; drop -= drop % 2;
        ringRead = (ringRead + drop) % ring.length;
        ringCount -= drop;
      }
    }
  }

  /**
   * Appends one sample. When the ring is full, the oldest sample is discarded to make room.
   */
  private static void push(short sample) {
    if (ringCount == ring.length) { ringRead = (ringRead + 1) % ring.length; ringCount--; }
    ring[(ringRead + ringCount) % ring.length] = sample;
    ringCount++;
  }

  private static void clearAudio() {
    synchronized (ring) { ringRead = ringCount = 0; resamplePos = 0; }
  }

  /**
   * Called by the audio device to fill each output buffer with 16-bit little-endian samples from
   * the ring, or zeros while not allowed or empty. It paces itself to real time: each buffer
   * advances nextAudioNs by its duration (1920 bytes of 48 kHz stereo is 10 ms), and the call
   * sleeps up to 50 ms while ahead of schedule. The return value is the current time, used as the
   * buffer's timestamp.
   */
  private static long fillAudio(ByteBuffer buffer, int format, int channels, int rate,
      int count, long timeNs) {
    int bytes = buffer.capacity();
    long durationNs = (bytes / (Math.max(1, channels) * 2L)) * 1_000_000_000L
      / Math.max(1, rate);
    long target = System.nanoTime();
    // The schedule is reset to now on first use, after stop(), or when more than 200 ms behind, so
    // a stall does not cause a burst of unpaced calls.
    if (nextAudioNs == 0 || target - nextAudioNs > 200_000_000L) nextAudioNs = target;
    long wait = nextAudioNs - target;
    if (wait > 1_000_000L) SystemClock.sleep(Math.min(50L, wait / 1_000_000L));
    nextAudioNs += durationNs;
    buffer.order(ByteOrder.LITTLE_ENDIAN);
    synchronized (ring) {
      for (int i = 0; i + 1 < bytes; i += 2) {
        short sample = (allowed && ringCount > 0) ? ring[ringRead] : 0;
        if (allowed && ringCount > 0) { ringRead = (ringRead + 1) % ring.length; ringCount--; }
        buffer.putShort(i, sample);
      }
    }
    return System.nanoTime();
  }

  /**
   * One tick of the capture loop on the worker thread. It reschedules itself first, so the loop
   * keeps running even when this tick sends nothing.
   */
  private static void frame() {
    if (!running) return;
    handler.postDelayed(FRAME, 1000 / FPS);
    // Skips while a PixelCopy request is still pending, so at most one copy is in flight.
    if (copying || videoSource == null) return;
    if (!allowed) { deliver(false); return; }
    copying = true;
    try {
      if (surface == null || !surface.getHolder().getSurface().isValid()) {
        copying = false;
        deliver(false);
        return;
      }
      // Copies the surface into pixels asynchronously. The callback runs on the worker thread and
      // sends the game frame only if the copy succeeded, otherwise the placeholder.
      PixelCopy.request(surface, pixels, result -> {
        copying = false;
        deliver(result == PixelCopy.SUCCESS);
      }, handler);
    } catch (Exception e) { copying = false; }
  }

  /**
   * Converts the chosen bitmap to I420 and pushes it into the video source. Placeholder frames are
   * sent whenever the game frame is not usable or streaming is not allowed.
   */
  private static synchronized void deliver(boolean gameFrame) {
    if (!running || videoSource == null) return;
    try {
      Bitmap source;
      // allowed is checked again because it may have been cleared while the copy was in flight.
      if (gameFrame && allowed) {
        source = pixels;
      } else {
        if (brandDirty) { drawBrand(); brandDirty = false; }
        source = brand;
      }
      ((Buffer) rgba).clear();
      // ARGB_8888 bitmaps copy out as R,G,B,A bytes, which is the order libyuv names ABGR, hence
      // the conversion used below.
      source.copyPixelsToBuffer(rgba);
      ((Buffer) rgba).rewind();
      JavaI420Buffer i420 = JavaI420Buffer.allocate(width, height);
      YuvHelper.ABGRToI420(rgba, width * 4, i420.getDataY(), i420.getStrideY(),
        i420.getDataU(), i420.getStrideU(), i420.getDataV(), i420.getStrideV(),
        width, height);
      VideoFrame frame = new VideoFrame(i420, 0, System.nanoTime());
      videoSource.getCapturerObserver().onFrameCaptured(frame);
      // Drops this code's reference after the source has taken the frame. sent counts every
      // delivered frame, placeholder or game.
      frame.release();
      sent++;
    } catch (Exception e) { Log.w(TAG, "frame", e); }
  }

  /**
   * Redraws the placeholder only when privacy() or prepare marked it dirty. The logo is 46% of the
   * width, aspect-preserved, centred at 34% height, with mode and location text at 68% and 76%.
   * For 1280x576 this gives a 588.8 px wide logo and text sizes of about 31.7 and 20.2.
   */
  private static void drawBrand() {
    Canvas c = new Canvas(brand);
    c.drawColor(Color.rgb(19, 11, 32));
    Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    if (logo != null) {
      float w = width * 0.46f, h = w * logo.getHeight() / logo.getWidth();
      c.drawBitmap(logo, null, new RectF((width - w) / 2, height * 0.34f - h / 2,
        (width + w) / 2, height * 0.34f + h / 2), p);
    }
    p.setColor(Color.WHITE);
    p.setTextAlign(Paint.Align.CENTER);
    p.setTextSize(height * 0.055f);
    p.setTypeface(Typeface.DEFAULT_BOLD);
    c.drawText(mode, width / 2f, height * 0.68f, p);
    p.setColor(Color.rgb(206, 189, 220));
    p.setTextSize(height * 0.035f);
    p.setTypeface(Typeface.DEFAULT);
    c.drawText(location, width / 2f, height * 0.76f, p);
  }

  /**
   * Clears the control channel first so sendPrivacy stops using it, closes and disposes the peer
   * before its tracks and sources, then returns connected or failed states to ready while leaving
   * idle unchanged.
   */
  private static synchronized void closePeer() {
    control = null;
    answerSdp = "";
    if (peer != null) { peer.close(); peer.dispose(); peer = null; }
    if (videoTrack != null) { videoTrack.dispose(); videoTrack = null; }
    if (audioTrack != null) { audioTrack.dispose(); audioTrack = null; }
    if (videoSource != null) { videoSource.dispose(); videoSource = null; }
    if (audioSource != null) { audioSource.dispose(); audioSource = null; }
    if ("connected".equals(state) || "failed".equals(state)) state = "ready";
  }

  public static synchronized void disconnect() { closePeer(); }

  /**
   * Ends the frame loop at its next tick, blocks streaming, tears down the connection and empties
   * the audio queue. Resetting nextAudioNs makes fillAudio restart its pacing.
   */
  public static synchronized void stop() {
    running = false;
    allowed = false;
    closePeer();
    clearAudio();
    nextAudioNs = 0;
    state = "idle";
  }

  /**
   * Depth-first search that returns the first shown SurfaceView in view order, or null.
   */
  private static SurfaceView findSurface(View view) {
    if (view instanceof SurfaceView && view.isShown()) return (SurfaceView) view;
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) {
        SurfaceView nested = findSurface(group.getChildAt(i));
        if (nested != null) return nested;
      }
    }
    return null;
  }

  /**
   * No-op observer so each negotiation step overrides only the callback it needs.
   */
  private static class Sdp implements SdpObserver {
    @Override public void onCreateSuccess(SessionDescription description) {}
    @Override public void onSetSuccess() {}
    @Override public void onCreateFailure(String error) {}
    @Override public void onSetFailure(String error) {}
  }
}
