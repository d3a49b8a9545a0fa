/* Stand-in for WebRTC's EGL wrapper (see Viewer.java): nothing renders here, so no context. */
package org.webrtc;

public interface EglBase {
  interface Context {
    long NO_CONTEXT = 0;
    long getNativeEglContext();
  }

  static EglBase create() {
    return () -> () -> Context.NO_CONTEXT;
  }

  Context getEglBaseContext();
}
