/* Stand-in for WebRTC's default video decoder factory (see Viewer.java). */
package org.webrtc;

public class DefaultVideoDecoderFactory implements VideoDecoderFactory {
  public DefaultVideoDecoderFactory(EglBase.Context context) {}
}
