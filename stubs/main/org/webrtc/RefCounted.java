/* Stand-in for WebRTC's reference counting (see Viewer.java). */
package org.webrtc;

public interface RefCounted {
  void retain();
  void release();
}
