/*
 * Stand-in for WebRTC's video source (see Viewer.java): it keeps what a capturer hands it, the
 * number of frames and the last frame, for the viewer.
 */
package org.webrtc;

public class VideoSource extends MediaSource {
  private boolean started;
  private int frames;
  private VideoFrame last;

  private final CapturerObserver observer = new CapturerObserver() {
    @Override public void onCapturerStarted(boolean success) { started = success; }
    @Override public void onCapturerStopped() { started = false; }
    @Override public void onFrameCaptured(VideoFrame frame) { keep(frame); }
  };

  VideoSource() {
    super(0);
    Viewer.video = this;
  }

  public CapturerObserver getCapturerObserver() { return observer; }

  private synchronized void keep(VideoFrame frame) {
    if (!started) return;
    frame.retain();
    if (last != null) last.release();
    last = frame;
    frames++;
  }

  synchronized int frames() { return frames; }

  synchronized VideoFrame last() { return last; }

  @Override public synchronized void dispose() {
    started = false;
  }
}
