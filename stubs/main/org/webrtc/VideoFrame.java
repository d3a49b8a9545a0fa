/* Stand-in for WebRTC's video frame (see Viewer.java): a buffer with rotation and time. */
package org.webrtc;

import java.nio.ByteBuffer;

public class VideoFrame implements RefCounted {
  public interface Buffer extends RefCounted {
    int getWidth();
    int getHeight();
    I420Buffer toI420();
  }

  public interface I420Buffer extends Buffer {
    ByteBuffer getDataY();
    ByteBuffer getDataU();
    ByteBuffer getDataV();
    int getStrideY();
    int getStrideU();
    int getStrideV();
  }

  private final Buffer buffer;

  /** The viewer reads only the pixels, so rotation and time are not kept. */
  public VideoFrame(Buffer buffer, int rotation, long timestampNs) {
    this.buffer = buffer;
  }

  public Buffer getBuffer() { return buffer; }
  @Override public void retain() { buffer.retain(); }
  @Override public void release() { buffer.release(); }
}
