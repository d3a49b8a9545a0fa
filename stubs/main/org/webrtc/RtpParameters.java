/* Stand-in for WebRTC's RTP parameters (see Viewer.java): one encoding a sender. */
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class RtpParameters {
  public final List<Encoding> encodings = new ArrayList<>();

  public static class Encoding {
    public boolean active = true;
    public Integer maxBitrateBps;
    public Integer maxFramerate;
  }
}
