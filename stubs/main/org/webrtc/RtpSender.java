/* Stand-in for WebRTC's RTP sender (see Viewer.java): it sends one track and keeps its limits. */
package org.webrtc;

import java.util.List;

public class RtpSender {
  private final MediaStreamTrack track;
  private final List<String> streams;
  private RtpParameters parameters = new RtpParameters();

  RtpSender(MediaStreamTrack track, List<String> streams) {
    this.track = track;
    this.streams = streams;
    parameters.encodings.add(new RtpParameters.Encoding());
  }

  public MediaStreamTrack track() { return track; }
  public List<String> getStreams() { return streams; }
  public synchronized RtpParameters getParameters() { return parameters; }

  public synchronized boolean setParameters(RtpParameters next) {
    parameters = next;
    return true;
  }
}
