/*
 * Stand-in for WebRTC's Java audio device (see org/webrtc/Viewer.java). No microphone is read:
 * while recording, a capture thread hands each 10 ms buffer, silent, to the AudioBufferCallback to
 * fill, at real-time pace, and keeps the last ten seconds of what it captured for the viewer.
 */
package org.webrtc.audio;

import android.content.Context;
import android.media.AudioFormat;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;

/**
 * Recording is a daemon thread that runs from requestStartRecording until requestStopRecording or
 * release clears it, stopping at its next 10 ms step; nothing native backs the device.
 */
public class JavaAudioDeviceModule implements AudioDeviceModule {
  public interface AudioBufferCallback {
    long onBuffer(ByteBuffer buffer, int audioFormat, int channelCount, int sampleRate,
        int bytesRead, long captureTimeNs);
  }

  private static final int KEPT_BUFFERS = 1000;

  private final int sampleRate;
  private final int channels;
  private final AudioBufferCallback callback;
  private final ArrayDeque<byte[]> captured = new ArrayDeque<>();
  private Thread capture;

  private JavaAudioDeviceModule(Builder builder) {
    sampleRate = builder.sampleRate;
    channels = builder.stereoInput ? 2 : 1;
    callback = builder.callback;
  }

  public static Builder builder(Context context) { return new Builder(); }

  /** Off: the microphone is not read. The stand-in has no microphone either way. */
  public void setAudioRecordEnabled(boolean enable) {}

  public synchronized void requestStartRecording() {
    if (capture != null) return;
    capture = new Thread(this::captureLoop, "AudioRecordJavaThread");
    capture.setDaemon(true);
    capture.start();
  }

  public synchronized void requestStopRecording() { capture = null; }

  private synchronized boolean capturing() { return capture == Thread.currentThread(); }

  private void captureLoop() {
    int bytes = sampleRate / 100 * channels * 2;
    long durationNs = 10_000_000L;
    long next = System.nanoTime();
    while (capturing()) {
      ByteBuffer buffer = ByteBuffer.allocateDirect(bytes);
      long now = System.nanoTime();
      if (callback != null) {
        callback.onBuffer(buffer, AudioFormat.ENCODING_PCM_16BIT, channels, sampleRate, bytes, now);
      }
      byte[] copy = new byte[bytes];
      buffer.rewind();
      buffer.get(copy);
      synchronized (captured) {
        captured.add(copy);
        if (captured.size() > KEPT_BUFFERS) captured.remove();
      }
      next += durationNs;
      long wait = next - System.nanoTime();
      if (wait < -200_000_000L) next = System.nanoTime();
      else if (wait > 0) sleep(wait);
    }
  }

  private static void sleep(long nanos) {
    try {
      Thread.sleep(nanos / 1_000_000L, (int) (nanos % 1_000_000L));
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }

  /** What the device captured, oldest first. */
  public byte[] captured() {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    synchronized (captured) {
      for (byte[] buffer : captured) out.write(buffer, 0, buffer.length);
    }
    return out.toByteArray();
  }

  /**
   * Always 0 in this stub, whereas WebRTC returns a pointer to a native audio module.
   */
  @Override public long getNativeAudioDeviceModulePointer() { return 0; }
  @Override public void release() { requestStopRecording(); }
  @Override public void setSpeakerMute(boolean mute) {}
  @Override public void setMicrophoneMute(boolean mute) {}

  public static class Builder {
    private int sampleRate = 48000;
    private boolean stereoInput;
    private AudioBufferCallback callback;

    public Builder setSampleRate(int rate) {
      sampleRate = rate;
      return this;
    }

    public Builder setUseStereoInput(boolean enable) {
      stereoInput = enable;
      return this;
    }

    /**
     * Both settings are ignored in this stub, whereas WebRTC uses them to request the platform's
     * echo canceler and noise suppressor.
     */
    public Builder setUseHardwareAcousticEchoCanceler(boolean enable) { return this; }
    public Builder setUseHardwareNoiseSuppressor(boolean enable) { return this; }

    public Builder setAudioBufferCallback(AudioBufferCallback next) {
      callback = next;
      return this;
    }

    public JavaAudioDeviceModule createAudioDeviceModule() { return new JavaAudioDeviceModule(this); }
  }
}
