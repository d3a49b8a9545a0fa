/*
 * Stand-in for WebRTC's data channel (see Viewer.java). A channel the viewer opens turns OPEN;
 * what send sends while it is open reaches the viewer, who reads it through Viewer.messages.
 */
package org.webrtc;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class DataChannel {
  public interface Observer {
    void onBufferedAmountChange(long previousAmount);
    void onStateChange();
    void onMessage(Buffer buffer);
  }

  public static class Buffer {
    public final ByteBuffer data;
    public final boolean binary;

    public Buffer(ByteBuffer data, boolean binary) {
      this.data = data;
      this.binary = binary;
    }
  }

  public enum State { CONNECTING, OPEN, CLOSING, CLOSED }

  private final String label;
  private volatile State state = State.CONNECTING;
  private Observer observer;
  private final List<String> received = new ArrayList<>();

  DataChannel(String label) { this.label = label; }

  public String label() { return label; }
  public State state() { return state; }
  public synchronized void registerObserver(Observer next) { observer = next; }

  /**
   * WebRTC sends the bytes to the peer as a binary or text message. This stub instead stores them
   * as UTF-8 text and ignores the binary flag.
   */
  public synchronized boolean send(Buffer buffer) {
    if (state != State.OPEN) return false;
    ByteBuffer data = buffer.data.duplicate();
    byte[] bytes = new byte[data.remaining()];
    data.get(bytes);
    received.add(new String(bytes, StandardCharsets.UTF_8));
    return true;
  }

  public void close() { setState(State.CLOSED); }

  void setState(State next) {
    Observer current;
    synchronized (this) {
      if (state == next || state == State.CLOSED) return;
      state = next;
      current = observer;
    }
    if (current != null) current.onStateChange();
  }

  synchronized List<String> received() { return new ArrayList<>(received); }
}
