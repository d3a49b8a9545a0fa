/* Stand-in for WebRTC's default video encoder factory (see Viewer.java). */
package org.webrtc;

public class DefaultVideoEncoderFactory implements VideoEncoderFactory {
  public DefaultVideoEncoderFactory(EglBase.Context context, boolean enableIntelVp8Encoder,
      boolean enableH264HighProfile) {}
}
