/* Stand-in for WebRTC's native media source (see stubs/main/org/webrtc/Viewer.java). */
package org.webrtc;

public class MediaSource {
  public MediaSource(long nativeSource) {}

  public void dispose() {}
}
