/* Stand-in for WebRTC's media constraints (see Viewer.java). */
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class MediaConstraints {
  public final List<KeyValuePair> mandatory = new ArrayList<>();

  /** No audio processing runs here, so the constraints are not read. */
  public static class KeyValuePair {
    public KeyValuePair(String key, String value) {}
  }
}
