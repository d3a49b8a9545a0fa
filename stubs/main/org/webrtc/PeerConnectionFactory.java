/*
 * Stand-in for WebRTC's peer connection factory (see Viewer.java). Its connections call their
 * observers back on one signalling thread, as WebRTC does; the audio device captures while at
 * least one connection is up.
 */
package org.webrtc;

import android.content.Context;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.webrtc.audio.AudioDeviceModule;

public class PeerConnectionFactory {
  final AudioDeviceModule audioDevice;
  private int connected;
  final ExecutorService signaling = Executors.newSingleThreadExecutor(task -> {
    Thread thread = new Thread(task, "signaling_thread");
    thread.setDaemon(true);
    return thread;
  });

  private PeerConnectionFactory(AudioDeviceModule audioDevice) { this.audioDevice = audioDevice; }

  /** WebRTC loads its native library here; the stand-in has none to load. */
  public static void initialize(InitializationOptions options) {}

  public static Builder builder() { return new Builder(); }

  public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration configuration,
      PeerConnection.Observer observer) {
    return new PeerConnection(this, observer);
  }

  public VideoSource createVideoSource(boolean isScreencast) { return new VideoSource(); }
  public VideoTrack createVideoTrack(String id, VideoSource source) { return new VideoTrack(id); }
  public AudioSource createAudioSource(MediaConstraints constraints) { return new AudioSource(0); }
  public AudioTrack createAudioTrack(String id, AudioSource source) { return new AudioTrack(id); }

  /** A connection went up (+1) or down (-1). */
  synchronized void connected(int change) {
    connected += change;
    if (!(audioDevice instanceof org.webrtc.audio.JavaAudioDeviceModule)) return;
    org.webrtc.audio.JavaAudioDeviceModule device = (org.webrtc.audio.JavaAudioDeviceModule) audioDevice;
    if (connected > 0) device.requestStartRecording();
    else device.requestStopRecording();
  }

  /** Options for loading the native library; the stand-in loads none, so it keeps none. */
  public static class InitializationOptions {
    private InitializationOptions() {}

    public static Builder builder(Context context) { return new Builder(); }

    public static class Builder {
      public Builder setEnableInternalTracer(boolean enable) { return this; }

      public InitializationOptions createInitializationOptions() { return new InitializationOptions(); }
    }
  }

  public static class Builder {
    private AudioDeviceModule audioDevice;

    public Builder setAudioDeviceModule(AudioDeviceModule module) {
      audioDevice = module;
      return this;
    }

    public Builder setVideoEncoderFactory(VideoEncoderFactory factory) { return this; }
    public Builder setVideoDecoderFactory(VideoDecoderFactory factory) { return this; }

    public PeerConnectionFactory createPeerConnectionFactory() {
      return new PeerConnectionFactory(audioDevice);
    }
  }
}
