/* Stand-in for WebRTC's capturer observer (see Viewer.java). */
package org.webrtc;

public interface CapturerObserver {
  void onCapturerStarted(boolean success);
  void onCapturerStopped();
  void onFrameCaptured(VideoFrame frame);
}
