/* Stand-in for WebRTC's audio source (see Viewer.java): the audio device feeds it. */
package org.webrtc;

public class AudioSource extends MediaSource {
  public AudioSource(long nativeSource) { super(nativeSource); }
}
