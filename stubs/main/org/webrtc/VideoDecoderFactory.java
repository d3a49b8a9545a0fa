/* Stand-in for WebRTC's video decoder factory (see Viewer.java): the viewer sends no video. */
package org.webrtc;

public interface VideoDecoderFactory {
}
