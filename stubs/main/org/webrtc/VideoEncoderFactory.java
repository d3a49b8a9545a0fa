/* Stand-in for WebRTC's video encoder factory (see Viewer.java): frames reach the viewer as they are. */
package org.webrtc;

public interface VideoEncoderFactory {
}
