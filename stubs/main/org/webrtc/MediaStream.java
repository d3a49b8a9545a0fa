/* Stand-in for WebRTC's remote media stream (see Viewer.java); the viewer sends none. */
package org.webrtc;

public class MediaStream {
}
