/*
 * Runs a framed protocol over one TCP socket: doSetup exchanges a four-byte handshake (protocol
 * id, version, MTU), then starts a reader thread that reads a type byte per frame and dispatches
 * it to data, ping or pong handling. The handshake must finish before that thread starts, because
 * the reader and the handshake share the same input stream. Outgoing data frames carry the type
 * byte and a big-endian 16-bit length in header space reserved at the front of each outgoing
 * packet buffer. The MTU used in both directions is the smaller of this side's default and the
 * peer's announced value.
 */
package com.zalnoren.mprm.net.impl.tcp.fw;

import com.zalnoren.mprm.net.impl.tcp.TcpBinding;
import com.zalnoren.mprm.net.impl.tcp.TcpConnection;
import com.zalnoren.mprm.net.impl.tcp.TcpFactory;
import com.zalnoren.mprm.net.impl.tcp.TcpPacket;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

public class FwTcpConnection extends TcpConnection implements Runnable {
  private DataInputStream input;
  private DataOutputStream output;

  /**
   * Connection for a given URL, created with initial state 1, which doSetup treats as the side
   * that sends its handshake first.
   */
  public FwTcpConnection(TcpFactory factory, String url, Socket socket) throws IOException {
    super(factory, url, socket, null, (byte)1);
  }

  public int getVersion() {
    return TcpFactory.PROTOCOL_PINGPONG_VERSION;
  }

  /**
   * Connection without a URL, built for a binding with initial state 2, which doSetup treats as
   * the side that reads the peer's handshake first.
   */
  public FwTcpConnection(TcpFactory factory, Socket socket, TcpBinding binding) {
    super(factory, null, socket, binding, (byte)2);
  }

  protected void doSetup() throws IOException {
    super.doSetup();
    // A timeout of zero makes reads block with no limit, so the reader thread waits on
    // input.read() for as long as the peer is silent.
    socket.setSoTimeout(0);
    input = new DataInputStream(socket.getInputStream());
    output = new DataOutputStream(socket.getOutputStream());

    // 1: outgoing connection, 2: accepted connection
    switch (state) {
      case 1:
        // The two sides use mirrored orders, so each handshake read is matched by the peer's
        // handshake write.
        sendHandshake(output);
        receiveHandshake(input);
        break;
      case 2:
        receiveHandshake(input);
        sendHandshake(output);
        break;
      default:
        throw new IOException("Unknown initial state: " + state);
    }
    // The reader starts only after the handshake, so it never consumes handshake bytes as frame
    // types.
    new Thread(this, "TCP socket reader: " + url).start();
  }

  public void run() {
    // After close is called in the catch block, the loop checks state again, and reading stops
    // once state reaches 5.
    while (state != 5) {
      try {
        int type = input.read();
        // A return value of -1 means the peer ended the stream, so the connection closes with code
        // 1 and no error text.
        if (type == -1) {
          //regular close.
          close(1, null);
          return;
        } else {
          switch (type) {
            case TcpPacket.TYPE_DATA:
              processData();
              break;
            case TcpPacket.TYPE_PING:
              processPing();
              break;
            case TcpPacket.TYPE_PONG:
              processPong();
              break;
            default:
              throw new IOException("Unexpected packet type: " + type);
          }
        }
      } catch (Throwable t) {
        factory.log.debug(this + ": error reading socket.", t);
        String details = t.getMessage();
        close(2, "IOException while reading socket" + (details != null ? (": " + details) : "."));
      }
    }
    if (factory.log.isDebugOn()) factory.log.debug(this + " stopped reading socket.", null);
  }

  protected void sendPing() {
    sendControlMessage(TcpPacket.TYPE_PING);
  }
  protected void sendPong() throws IOException {
    sendControlMessage(TcpPacket.TYPE_PONG);
  }
  protected void sendData(TcpPacket packet) throws IOException {
    // len is the payload size only. The header occupies the first HEADER_LEN_V2 bytes of the
    // buffer (see createOutgoingPacket), so a 100-byte payload writes 100 + HEADER_LEN_V2 bytes.
    int len = packet.consumed();
    byte[] block = packet.packet();

    block[0] = TcpPacket.TYPE_DATA;
    putUnsignedShort(block, TcpPacket.HEADER_LENGTH_OFFSET, len);
    output.write(block, 0, len + TcpPacket.HEADER_LEN_V2);
    output.flush();
    packet.dispose();
  }
  protected TcpPacket createIncomingPacket() throws IOException {
    // The length is checked against the negotiated MTU before any payload bytes are read into a
    // factory buffer.
    int len = readUnsignedShort(input);
    if (len > mtu) {
      throw new IOException("Received a packet bigger than the connectin MTU: " + len + " > " + mtu);
    }
    byte[] data = factory.getBuffer();
    input.readFully(data, 0, len);
    return new TcpPacket(data, len, this, false);
  }
  protected TcpPacket createOutgoingPacket() {
    // The payload starts after the header, and its capacity is mtu - HEADER_LEN_V2, so header plus
    // payload never exceed the MTU.
    return new TcpPacket(factory.getBuffer(), TcpPacket.HEADER_LEN_V2, mtu - TcpPacket.HEADER_LEN_V2, this, true);
  }

  protected Object getStateLock() {
    return this;
  }
  protected void doClose(int type) {
  }

  /**
   * A control frame is a single type byte with no length. A write failure closes the connection
   * instead of throwing, which is why sendPing declares no IOException.
   */
  private void sendControlMessage(int type) {
    if (factory.log.isDebugOn()) {
      factory.log.debug(this + ": Sending " + TcpPacket.typeToString(type));
    }

    try {
      output.write(type);
      output.flush();
    } catch (IOException ioe) {
      String details = ioe.getMessage();
      close(2, "IOException while sending " + TcpPacket.typeToString(type) + ": "
          + (details != null ? (": " + details) : "."));
    }
  }

  private void sendHandshake(DataOutputStream output) throws IOException {
    // Layout: byte 0 is the protocol id, byte 1 is the version, and bytes 2-3 hold this side's
    // default MTU, high byte first.
    byte[] handshake = new byte[4];
    handshake[0] = TcpFactory.PROTOCOL_ID;
    handshake[1] = TcpFactory.PROTOCOL_PINGPONG_VERSION;
    putUnsignedShort(handshake, 2, factory.defaultMtu);
    output.write(handshake);
    output.flush();
    if (factory.log.isDebugOn()) {
      factory.log.debug("Sent id: -85, version: 3, " + " mtu: " + factory.defaultMtu, null);
    }
  }

  private void receiveHandshake(DataInputStream input) throws IOException {
    byte id = input.readByte();

    if (factory.log.isDebugOn()) {
      factory.log.debug("Received id: " + id, null);
    }
    // Each failed check closes the connection and returns early, leaving this.mtu unchanged.
    if (id != TcpFactory.PROTOCOL_ID) {
      String msg = "Invalid protocol id. Expected -85 but received " + id;
      factory.log.error(msg, null);
      close(2, msg);
      return;
    }

    byte version = input.readByte();

    if (factory.log.isDebugOn()) {
      factory.log.debug("Recevied version: " + version, null);
    }
    if (version != TcpFactory.PROTOCOL_PINGPONG_VERSION) {
      factory.log.error("Incompatible verison. Expected 3 but received " + version, null);
      close(3, null);
      return;
    }

    int mtu = readUnsignedShort(input);
    if (factory.log.isDebugOn()) {
      factory.log.debug("Recevied mtu: " + mtu, null);
    }
    if (mtu < TcpFactory.MTU_MIN || mtu > TcpFactory.MTU_MAX) {
      factory.log.error("Illegal MTU size " + mtu + ". MTU must be >= " + TcpFactory.MTU_MIN + " and <= " + TcpFactory.MTU_MAX, null);
      close(2, null);
      return;
    }

    // Picks the smaller MTU: with a default of 1500 and a peer value of 1000, the connection uses
    // 1000.
    this.mtu = factory.defaultMtu < mtu ? factory.defaultMtu : mtu;
    if (factory.log.isDebugOn()) {
      factory.log.debug("Using mtu: " + this.mtu, null);
    }
  }

  private static void putUnsignedShort(byte[] block, int off, int data) {
    // Big-endian: 1500 (0x05DC) is stored as 0x05 then 0xDC.
    block[off++] = (byte)(data >>> 8);
    block[off++] = (byte)data;
  }
  private static int readUnsignedShort(DataInputStream input) throws IOException {
    // Masking turns the signed short into 0..65535, so bytes 0xFF 0xFF read as 65535, not -1.
    return input.readShort() & 0xFFFF;
  }
}
