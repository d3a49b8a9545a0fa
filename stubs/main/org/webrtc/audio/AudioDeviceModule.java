/* Stand-in for WebRTC's audio device interface (see org/webrtc/Viewer.java). */
package org.webrtc.audio;

public interface AudioDeviceModule {
  long getNativeAudioDeviceModulePointer();
  void release();
  void setSpeakerMute(boolean mute);
  void setMicrophoneMute(boolean mute);
}
