/*
 * Runs one group-19 exchange as a state machine. sendInitial picks a payload by mode and by
 * whether it was given a Session or a Certificate, queues it on Dispatcher.outgoing and sets a
 * starting state. processPacket then feeds type-14 replies through handleReply, which sends the
 * next packet and moves state on until it reaches 3 (complete) or -1 (failed). isExpired and
 * handleAlert read the same state, mode, errorCode and lastActivity fields, so sendInitial must
 * run before replies arrive.
 */
package unnamed;

import java.io.ByteArrayOutputStream;

import multime.MultiME;

public final class ca extends BaseState {

  /**
   * After construction exactly one of session and peer is set; modes 1 and 5 also fill peer from
   * the session's certificate.
   */
  private Session session;
  private Certificate peer;
  /**
   * Starts at 0; 3 means complete and -1 means failed, which isExpired treats as final.
   */
  private int state;
  private int mode;
  /**
   * Set only from a mapped reply status and never cleared here, so once set every later reply
   * fails at once.
   */
  private int errorCode;

  /**
   * The 10000 ms timeout in isExpired counts from here, then from each handled reply.
   */
  private long lastActivity = System.currentTimeMillis();

  static {
    MultiME.classLoaded("ca");
  }

  public ca(Peer peerInfo, int aMode) {
    super(false,true);
    mode = aMode;
    // Any other Peer is cast to Certificate, so a type that is neither throws ClassCastException.
    if ( peerInfo instanceof Session ) {
      session = (Session)peerInfo;
      peer = null;
    } else {
      session = null;
      peer = (Certificate)peerInfo;
    }
  }

  @Override
  public final void sendInitial() throws FormatException {

    byte[] data = null;

    // Every mode except 3 queues a ping (type 17) first, including modes the switch below ignores.
    if ( mode != 3 ) sendPing();

    switch ( mode ) {
    case 5:
    case 1: {
      if ( session != null ) {
        int idCert = session.getValue(65);
        peer = Crypto.getCertificate(idCert);
        // store a fresh nonce in the session and register it
        session.setValue(64, Codec.getNonce() );
        Crypto.register(session);
        data = buildHeader( session, idCert );
        if ( mode == 5 ) {
          state = 17;
        } else {
          state = 18;
        }
      } else {
        data = buildCertificate( peer );
        state = 11;
      }
      // Modes 1 and 5 both send type 8; with a session, mode 5 waits in state 17 and mode 1 in
      // state 18, otherwise both wait in state 11.
      Packet packet = new Packet( 19, 8, Codec.getCodecId(), new byte[0], data );
      Dispatcher.outgoing.enqueue( packet );
      return;
    }
    case 2: {
      if ( session != null ) {
        data = buildHeader( session, 0 );
        state = 7;
      } else {
        data = buildCertificate( peer );
        state = 9;
      }
      Packet packet = new Packet( 19, 10, Codec.getCodecId(), new byte[0], data );
      Dispatcher.outgoing.enqueue( packet );
      break;
    }
    case 3: {
      if ( session != null ) {
        data = buildHeader( session, 0 );
      } else {
        data = buildCertificate( peer );
      }
      Packet packet = new Packet( 19, 9, Codec.getCodecId(), new byte[0], data );
      Dispatcher.outgoing.enqueue( packet );
      // In state 1, mode 3 sends no ack when its reply comes.
      state = 1;
      return;
    }
    default:
    }
  }

  private boolean handleReply( Message message ) throws FormatException {

    if ( !(message instanceof Packet) ) return false;

    Packet packet = (Packet)message;
    boolean processed = false;

    // Other packet kinds return false so the caller can route them elsewhere.
    if ( packet.group == 19 && packet.type == 14 ) {

      // Status comes from body offset 0; for example 10 maps to 156, while unlisted values such as
      // 0 or 1 leave errorCode as it was.
      int errCode = Codec.readInt(packet.getBody(),0);
      // map reply status to an error code
      switch( errCode ) {
      case 2: errorCode = 154; break;
      case 3: errorCode = 155; break;
      case 10: errorCode = 156; break;
      case 12: errorCode = 157; break;
      case 13: errorCode = 158; break;
      default: break;
      }

      if ( errorCode != 0 ) {
        state = -1;
        return true;
      }

      // The chains are 7 → certificate → 8 → ack → 3, 9 → timestamp → 10 → register → 3, and 11 →
      // timestamp → 12 → install → 3.
      switch ( state ) {
      case 1:
        if ( mode != 3 ) sendAck();
        state = 3;
        break;
      case 7: {
        Certificate cert = Crypto.getCertificate(session.getValue(65));
        Crypto.update(session);
        sendCertificate( cert );
        state = 8;
        break;
      }
      case 8:
        sendAck();
        state = 3;
        break;
      case 9:
        sendTimestamp();
        state = 10;
        break;
      case 10:
        Crypto.register(peer);
        state = 3;
        sendAck();
        break;
      case 11:
        sendTimestamp();
        state = 12;
        break;
      case 12:
        Crypto.install(peer);
        sendAck();
        state = 3;
        break;
      case 17:
        sendCertificate( peer );
        sendAck();
        state = 3;
        break;
      case 18:
        // Only status 0 sends the certificate and clears the flags; an unmapped nonzero status
        // still gets the ack.
        if ( errCode == 0 ) {
          sendCertificate( peer );
          session.setFlag(8, false );
          session.setFlag(2, false );
        }

        // send reply
        sendAck();
        state = 3;
        break;
      }

      // States with no case here, such as 0 or 3, still count the reply as processed.
      lastActivity = System.currentTimeMillis();
      processed = true;
    }

    return processed;
  }

  private static void sendPing() throws FormatException {
    Packet packet = new Packet( 19, 17, Codec.getCodecId(), new byte[0], new byte[0] );
    Dispatcher.outgoing.enqueue( packet );
  }

  private static void sendAck() throws FormatException {
    Packet packet = new Packet( 19, 18, Codec.getCodecId(), new byte[0], new byte[0] );
    Dispatcher.outgoing.enqueue( packet );
  }

  private static void sendTimestamp() throws FormatException {
    byte[] data = buildHello();
    Packet packet = new Packet( 19, 9, Codec.getCodecId(), new byte[0], data );
    Dispatcher.outgoing.enqueue( packet );
  }

  private static void sendCertificate( Certificate cert ) throws FormatException {
    byte[] data = buildCertificate( cert );
    Packet packet = new Packet( 19, 9, Codec.getCodecId(), new byte[0], data );
    Dispatcher.outgoing.enqueue( packet );
  }

  public final synchronized boolean processPacket(Message message) throws FormatException {

    boolean processed = handleReply(message);
    if ( processed ) {
      // handleReply returns early on an error, so the ack and timestamp refresh for that path
      // happen here instead.
      if ( errorCode != 0 ) {
        if (mode != 3) sendAck();
        lastActivity = System.currentTimeMillis();
      }
    }
    return processed;
  }

  @Override
  public final boolean isComplete() {
    return state == 3;
  }

  public final void handleAlert(int alert) {

    switch ( alert ) {
    case 1:
      switch ( mode ) {
      case 1:
      case 2:
        // Alert 1 resets state only for modes 1 and 2, and closes the session in every mode except
        // 2.
        Crypto.resetState( true, true );
        break;
      }
      Crypto.clear();
      if ( mode != 2 ) {
        if ( session != null ) {
          Crypto.close( session, true, false );
        }
      }
      break;
    case 3:
      // Without a mapped status, code 154 is raised with 3 as its second argument.
      if ( errorCode != 0 ) FormatException.raise( new FormatException( errorCode, 0, true ) );
      else FormatException.raise( new FormatException( 154, 3, true ) );
      break;
    }

  }

  public final boolean isExpired() {

    if ( state == -1 ) return true;
    // For example, with lastActivity at 1000 the exchange expires once the clock passes 11000.
    if ( lastActivity + 10000 < System.currentTimeMillis() || errorCode != 0) state = -1;
    if ( state == -1 ) return true;

    return false;
  }

  /**
   * Builds PACKET header from Session
   * @param session
   * @return byte array containing plain PACKET data
   */
  private byte[] buildHeader( Session session, int certId ) {

    ByteArrayOutputStream data = new ByteArrayOutputStream();

    // A zero certId means the id stored in session value 65 is used.
    if ( certId == 0 ) certId = session.getValue(65);

    Codec.writeInt(data, session.getField(0), true);
    Codec.writeInt(data, certId, true);
    Codec.writeInt(data, session.getValue(64), true );

    Codec.writeInt(data, 0, true);

    // optional values go into a separate array prefixed with its size
    ByteArrayOutputStream limits = new ByteArrayOutputStream();
    // Optional pairs are written to their own buffer so their byte size can be written before
    // them; mode 2 leaves out the 305 pair and only mode 5 adds the 0x66 pair.
    if ( mode != 2 ) {
      Codec.writeInt(limits, 305, true);
      Codec.writeInt(limits, session.getField(1), true);
    }

    if ( mode == 5 ) {
      Codec.writeInt(limits, 0x66, true);
      Codec.writeInt(limits, 0, true);
    }

    // write to packet
    Codec.writeInt(data, limits.size(), true);
    data.write(limits.toByteArray(), 0, limits.size());

    return data.toByteArray();
  }

  private static byte[] buildCertificate( Certificate cert ) {

    ByteArrayOutputStream data = new ByteArrayOutputStream();

    Codec.writeInt( data, cert.getType(), true );
    Codec.writeInt( data, cert.id, true );
    Codec.writeInt( data, 0, true );

    Codec.writeInt(data, 1, true);

    // values of the certificate's sessions
    Session[] sessions = Crypto.getSessions(cert);
    // For 3 sessions this writes 10, 0xc8 and 6, then the three nonces; with no sessions it writes
    // a single 0.
    if ( sessions.length != 0 ) {
      Codec.writeInt(data, sessions.length*2+4, true);
      Codec.writeInt(data, 0xc8, true);
      Codec.writeInt(data, sessions.length*2, true);
      for( int i = 0; i < sessions.length; i++ ) {
        Codec.writeInt(data, sessions[i].getValue(64), true );
      }
    } else {
      Codec.writeInt(data, 0, true);
    }

    return data.toByteArray();
  }

  private static byte[] buildHello() {

    ByteArrayOutputStream data = new ByteArrayOutputStream();

    Certificate[] certs = Crypto.getCertificates();

    // empty session id and empty certificate
    Codec.writeString(data,"",true);
    Codec.writeInt(data,0,true);
    Codec.writeInt(data,0,true);

    Codec.writeInt(data,1,true);

    // ids of all certificates
    Codec.writeInt(data,certs.length*2+4,true);
    Codec.writeInt(data,0xc8,true);
    Codec.writeInt(data,certs.length*2,true);
    for( int i = 0; i < certs.length; i++ ) {
      Codec.writeInt(data,certs[i].id,true);
    }

    return data.toByteArray();
  }

  // MultiME hook: repeats the static initialization
  public static void staticClinitSuperClone() {
    MultiME.classLoaded("ca");
  }

  public static void staticSuperCleaningRoutine() {}

}
