/* Stand-in for WebRTC's media track (see Viewer.java): a named track of one kind. */
package org.webrtc;

public class MediaStreamTrack {
  private final String id;
  private final String kind;

  MediaStreamTrack(String id, String kind) {
    this.id = id;
    this.kind = kind;
  }

  public String id() { return id; }
  public String kind() { return kind; }

  /** Releases the native track; the stand-in holds none. */
  public void dispose() {}
}
