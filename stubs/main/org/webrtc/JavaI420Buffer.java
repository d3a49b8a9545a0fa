/*
 * Stand-in for WebRTC's Java I420 buffer (see Viewer.java): three planes in one direct buffer,
 * the chroma planes at half size, rounded up.
 */
package org.webrtc;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicInteger;

public class JavaI420Buffer implements VideoFrame.I420Buffer {
  private final int width;
  private final int height;
  private final ByteBuffer dataY;
  private final ByteBuffer dataU;
  private final ByteBuffer dataV;
  private final int strideUV;
  private final AtomicInteger refCount = new AtomicInteger(1);

  private JavaI420Buffer(int width, int height) {
    this.width = width;
    this.height = height;
    strideUV = (width + 1) / 2;
    int sizeY = width * height;
    int sizeUV = strideUV * ((height + 1) / 2);
    ByteBuffer all = ByteBuffer.allocateDirect(sizeY + 2 * sizeUV);
    dataY = slice(all, 0, sizeY);
    dataU = slice(all, sizeY, sizeUV);
    dataV = slice(all, sizeY + sizeUV, sizeUV);
  }

  private static ByteBuffer slice(ByteBuffer all, int offset, int size) {
    ByteBuffer copy = all.duplicate();
    copy.position(offset);
    copy.limit(offset + size);
    return copy.slice();
  }

  public static JavaI420Buffer allocate(int width, int height) {
    return new JavaI420Buffer(width, height);
  }

  @Override public int getWidth() { return width; }
  @Override public int getHeight() { return height; }
  @Override public ByteBuffer getDataY() { return dataY.slice(); }
  @Override public ByteBuffer getDataU() { return dataU.slice(); }
  @Override public ByteBuffer getDataV() { return dataV.slice(); }
  @Override public int getStrideY() { return width; }
  @Override public int getStrideU() { return strideUV; }
  @Override public int getStrideV() { return strideUV; }

  @Override public VideoFrame.I420Buffer toI420() {
    retain();
    return this;
  }

  @Override public void retain() { refCount.incrementAndGet(); }
  /**
   * In WebRTC, the buffer runs its release callback and frees its memory when the count reaches
   * zero. In this stub the count only drops, and nothing is freed.
   */
  @Override public void release() { refCount.decrementAndGet(); }
}
