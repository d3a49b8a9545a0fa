/*
 * Stand-in for WebRTC's libyuv helpers (see Viewer.java). ABGRToI420 converts pixels stored as
 * R,G,B,A bytes to I420 with the BT.601 limited-range matrix; each chroma sample is taken from the
 * average colour of its 2x2 block.
 */
package org.webrtc;

import java.nio.ByteBuffer;

public class YuvHelper {
  public static void ABGRToI420(ByteBuffer src, int srcStride, ByteBuffer dstY, int dstStrideY,
      ByteBuffer dstU, int dstStrideU, ByteBuffer dstV, int dstStrideV, int width, int height) {
    for (int y = 0; y < height; y++) {
      for (int x = 0; x < width; x++) {
        int p = y * srcStride + x * 4;
        dstY.put(y * dstStrideY + x, (byte) luma(src.get(p) & 255, src.get(p + 1) & 255,
          src.get(p + 2) & 255));
      }
    }
    for (int y = 0; y < height; y += 2) {
      for (int x = 0; x < width; x += 2) {
        int r = 0, g = 0, b = 0, n = 0;
        for (int row = y; row < Math.min(y + 2, height); row++) {
          for (int col = x; col < Math.min(x + 2, width); col++) {
            int p = row * srcStride + col * 4;
            r += src.get(p) & 255;
            g += src.get(p + 1) & 255;
            b += src.get(p + 2) & 255;
            n++;
          }
        }
        r = (r + n / 2) / n;
        g = (g + n / 2) / n;
        b = (b + n / 2) / n;
        dstU.put(y / 2 * dstStrideU + x / 2, (byte) ((112 * b - 74 * g - 38 * r + 0x8080) >> 8));
        dstV.put(y / 2 * dstStrideV + x / 2, (byte) ((112 * r - 94 * g - 18 * b + 0x8080) >> 8));
      }
    }
  }

  private static int luma(int r, int g, int b) {
    return (66 * r + 129 * g + 25 * b + 0x1080) >> 8;
  }
}
