/* Stand-in for WebRTC's SDP observer (see Viewer.java). */
package org.webrtc;

public interface SdpObserver {
  void onCreateSuccess(SessionDescription description);
  void onSetSuccess();
  void onCreateFailure(String error);
  void onSetFailure(String error);
}
