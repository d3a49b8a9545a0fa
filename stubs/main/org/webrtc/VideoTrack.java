/* Stand-in for WebRTC's video track (see Viewer.java). */
package org.webrtc;

public class VideoTrack extends MediaStreamTrack {
  VideoTrack(String id) { super(id, "video"); }
}
