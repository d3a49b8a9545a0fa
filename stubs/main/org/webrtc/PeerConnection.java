/*
 * Stand-in for WebRTC's peer connection (see Viewer.java). It answers an offer with an SDP built
 * from it: each media section answered with its own formats, this side sending the tracks it has
 * and receiving what the offer sends. Once the answer is set, ICE gathers one loopback host
 * candidate, reports COMPLETE and the connection CONNECTED. Callbacks and close run on the
 * factory's signalling thread; no callback comes after close.
 */
package org.webrtc;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PeerConnection {
  public enum SdpSemantics { PLAN_B, UNIFIED_PLAN }
  public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }
  public enum IceGatheringState { NEW, GATHERING, COMPLETE }
  public enum SignalingState {
    STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED
  }

  public interface Observer {
    void onSignalingChange(SignalingState newState);
    void onIceConnectionChange(IceConnectionState newState);
    void onIceConnectionReceivingChange(boolean receiving);
    void onIceGatheringChange(IceGatheringState newState);
    void onIceCandidate(IceCandidate candidate);
    void onIceCandidatesRemoved(IceCandidate[] candidates);
    void onAddStream(MediaStream stream);
    void onRemoveStream(MediaStream stream);
    void onDataChannel(DataChannel dataChannel);
    void onRenegotiationNeeded();
  }

  public static class IceServer {
    public final String uri;

    private IceServer(String uri) { this.uri = uri; }

    public static Builder builder(String uri) { return new Builder(uri); }

    public static class Builder {
      private final String uri;

      private Builder(String uri) { this.uri = uri; }

      public IceServer createIceServer() { return new IceServer(uri); }
    }
  }

  public static class RTCConfiguration {
    public List<IceServer> iceServers;
    public SdpSemantics sdpSemantics = SdpSemantics.UNIFIED_PLAN;

    public RTCConfiguration(List<IceServer> iceServers) { this.iceServers = iceServers; }
  }

  private static final SecureRandom random = new SecureRandom();

  final PeerConnectionFactory factory;
  private final Observer observer;
  private final List<RtpSender> senders = Collections.synchronizedList(new ArrayList<>());
  private final List<DataChannel> channels = Collections.synchronizedList(new ArrayList<>());
  private volatile SessionDescription local, remote;
  private SignalingState signaling = SignalingState.STABLE;
  private boolean closed, connected;

  PeerConnection(PeerConnectionFactory factory, Observer observer) {
    this.factory = factory;
    this.observer = observer;
    Viewer.connection = this;
  }

  private void post(Runnable task) {
    factory.signaling.execute(() -> {
      if (!closed) task.run();
    });
  }

  public SessionDescription getLocalDescription() { return local; }

  public RtpSender addTrack(MediaStreamTrack track, List<String> streamIds) {
    RtpSender sender = new RtpSender(track, streamIds);
    // Unlike WebRTC, adding a track here fires no onRenegotiationNeeded.
    senders.add(sender);
    return sender;
  }

  public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription description) {
    post(() -> {
      // Only an offer in STABLE is accepted here. WebRTC also accepts an answer after a local
      // offer, a provisional answer, or a rollback.
      if (description.type != SessionDescription.Type.OFFER || signaling != SignalingState.STABLE) {
        sdpObserver.onSetFailure("Called in wrong state: " + signaling);
      } else if (!description.description.startsWith("v=0")
          || !description.description.contains("m=")) {
        // WebRTC parses the whole SDP. This stub only checks that it starts with v=0 and contains
        // a media line.
        sdpObserver.onSetFailure("Failed to parse SessionDescription.");
      } else {
        remote = description;
        signal(SignalingState.HAVE_REMOTE_OFFER);
        sdpObserver.onSetSuccess();
      }
    });
  }

  /**
   * The constraints are ignored here, unlike in WebRTC.
   */
  public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
    post(() -> {
      if (signaling != SignalingState.HAVE_REMOTE_OFFER) {
        sdpObserver.onCreateFailure("CreateAnswer called without a remote offer.");
      } else {
        sdpObserver.onCreateSuccess(
          new SessionDescription(SessionDescription.Type.ANSWER, answer(remote.description)));
      }
    });
  }

  public void setLocalDescription(SdpObserver sdpObserver, SessionDescription description) {
    post(() -> {
      if (description.type != SessionDescription.Type.ANSWER
          || signaling != SignalingState.HAVE_REMOTE_OFFER) {
        sdpObserver.onSetFailure("Called in wrong state: " + signaling);
        return;
      }
      local = description;
      signal(SignalingState.STABLE);
      sdpObserver.onSetSuccess();
      gather();
    });
  }

  private void signal(SignalingState next) {
    signaling = next;
    observer.onSignalingChange(next);
  }

  /** Gathers one host candidate on this machine for each media section, then connects. */
  private void gather() {
    observer.onIceGatheringChange(IceGatheringState.GATHERING);
    // WebRTC gathers candidates from the network interfaces and the configured ICE servers, and
    // runs connectivity checks before reporting CONNECTED. This stub ignores the ICE servers,
    // makes one loopback host candidate on a random port, and runs no checks.
    String candidate = "candidate:1 1 udp 2122260223 127.0.0.1 " + (49152 + random.nextInt(16384))
      + " typ host";
    StringBuilder sdp = new StringBuilder();
    int section = -1;
    for (String line : local.description.split("\r\n")) {
      if (line.startsWith("m=") && section >= 0) sdp.append("a=" + candidate + "\r\na=end-of-candidates\r\n");
      if (line.startsWith("m=")) section++;
      sdp.append(line).append("\r\n");
      if (line.startsWith("a=mid:")) observer.onIceCandidate(new IceCandidate(line.substring(6), section, candidate));
    }
    sdp.append("a=" + candidate + "\r\na=end-of-candidates\r\n");
    local = new SessionDescription(local.type, sdp.toString());
    observer.onIceGatheringChange(IceGatheringState.COMPLETE);
    observer.onIceConnectionChange(IceConnectionState.CHECKING);
    connected = true;
    factory.connected(1);
    observer.onIceConnectionChange(IceConnectionState.CONNECTED);
  }

  /** The answer to an offer: each of its media sections answered in order. */
  private String answer(String offer) {
    String ufrag = token(4), pwd = token(24);
    StringBuilder fingerprint = new StringBuilder();
    // The fingerprint is random bytes tied to no certificate, since no DTLS handshake runs in this
    // stub.
    for (int i = 0; i < 32; i++) fingerprint.append(i == 0 ? "" : ":").append(String.format("%02X", random.nextInt(256)));
    List<String> mids = new ArrayList<>();
    List<String> streams = new ArrayList<>();
    StringBuilder body = new StringBuilder();
    String[] sections = ("\n" + offer.replace("\r\n", "\n")).split("\nm=");
    for (int s = 1; s < sections.length; s++) {
      String[] lines = sections[s].split("\n");
      String[] media = lines[0].split(" ", 4);
      String kind = media[0];
      String mid = String.valueOf(s - 1);
      String direction = "sendrecv";
      StringBuilder kept = new StringBuilder();
      for (String line : lines) {
        if (line.startsWith("a=mid:")) mid = line.substring(6);
        else if (line.matches("a=(sendrecv|sendonly|recvonly|inactive)")) direction = line.substring(2);
        else if (line.matches("a=(rtpmap|fmtp|rtcp-fb|rtcp-mux|rtcp-rsize|extmap|sctp-port|max-message-size)\\b.*")) {
          kept.append(line).append("\r\n");
        }
      }
      mids.add(mid);
      body.append("m=").append(kind).append(" 9 ").append(media[2]).append(media.length > 3 ? " " + media[3] : "")
        .append("\r\nc=IN IP4 0.0.0.0\r\na=ice-ufrag:").append(ufrag).append("\r\na=ice-pwd:").append(pwd)
        .append("\r\na=fingerprint:sha-256 ").append(fingerprint).append("\r\na=setup:active\r\na=mid:").append(mid)
        .append("\r\n").append(kept);
      if (kind.equals("application")) continue;
      RtpSender sender = null;
      synchronized (senders) {
        for (RtpSender candidate : senders) if (candidate.track().kind().equals(kind)) sender = candidate;
      }
      boolean send = sender != null && (direction.equals("recvonly") || direction.equals("sendrecv"));
      boolean receive = direction.equals("sendonly") || direction.equals("sendrecv");
      body.append("a=").append(send && receive ? "sendrecv" : send ? "sendonly" : receive ? "recvonly" : "inactive")
        .append("\r\n");
      if (send) {
        for (String stream : sender.getStreams()) {
          if (!streams.contains(stream)) streams.add(stream);
          body.append("a=msid:").append(stream).append(' ').append(sender.track().id()).append("\r\n");
        }
      }
    }
    return "v=0\r\no=- " + (random.nextLong() >>> 1) + " 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\na=group:BUNDLE "
      + String.join(" ", mids) + "\r\na=msid-semantic: WMS " + String.join(" ", streams) + "\r\n" + body;
  }

  private static String token(int length) {
    String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
    StringBuilder token = new StringBuilder();
    for (int i = 0; i < length; i++) token.append(alphabet.charAt(random.nextInt(alphabet.length())));
    return token.toString();
  }

  /** The viewer opens a data channel: it reaches the observer, then turns OPEN. */
  DataChannel openDataChannel(String label) {
    DataChannel channel = new DataChannel(label);
    channels.add(channel);
    post(() -> {
      observer.onDataChannel(channel);
      channel.setState(DataChannel.State.OPEN);
    });
    return channel;
  }

  /** As in WebRTC, close runs on the signalling thread, and the caller waits for it. */
  public void close() {
    try {
      factory.signaling.submit(this::shut).get();
    } catch (InterruptedException | java.util.concurrent.ExecutionException e) {
      throw new IllegalStateException(e);
    }
  }

  private void shut() {
    if (closed) return;
    closed = true;
    signaling = SignalingState.CLOSED;
    synchronized (channels) {
      for (DataChannel channel : channels) channel.close();
    }
    if (connected) factory.connected(-1);
    connected = false;
  }

  /**
   * WebRTC's dispose also frees the native connection and its senders, receivers and transceivers.
   * Here it only closes.
   */
  public void dispose() { close(); }
}
