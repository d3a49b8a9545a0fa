/*
 * Stand-in hooks for the far end of the WebRTC stand-in (the classes of org.webrtc here and
 * org.webrtc.audio). The real package (io.github.webrtc-sdk:android) runs its peer connection
 * in native code built for Android only; these classes keep its signatures and do the work in
 * Java. The viewer, played by the example and the tests, reaches the latest connection through
 * these hooks: it opens data channels and reads what was sent on them, and sees the frames and
 * the audio that this side sends.
 */
package org.webrtc;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.webrtc.audio.JavaAudioDeviceModule;

public final class Viewer {
  static volatile PeerConnection connection;
  static volatile VideoSource video;

  private Viewer() {}

  /** Opens a channel from the viewer's side and waits until the connection has taken it. */
  public static DataChannel openChannel(String label) throws Exception {
    DataChannel channel = connection.openDataChannel(label);
    connection.factory.signaling.submit(() -> {}).get(5, TimeUnit.SECONDS);
    return channel;
  }

  /** The text messages that arrived on the channel, oldest first. */
  public static List<String> messages(DataChannel channel) { return channel.received(); }

  /** How many frames the latest video source has taken. */
  public static int frames() { return video == null ? 0 : video.frames(); }

  /** The last frame the latest video source took, or null. */
  public static VideoFrame lastFrame() { return video == null ? null : video.last(); }

  /** The PCM the audio device captured, 16-bit little-endian, oldest first. */
  public static byte[] audio() {
    return ((JavaAudioDeviceModule) connection.factory.audioDevice).captured();
  }
}
