/*
 * Runs one client session with a messaging server on a background thread. start() shows the status
 * screen and launches run(). run() reads a server address from a bootstrap connection, connects to
 * that address, sends a hello packet and then loops reading framed packets until stop() sets the
 * stopped flag. Packets are handled in two phases: before the server's start-session command only
 * handshake commands are acted on; after it, application commands update contacts, messages and
 * the shared properties table. All connection state lives in static fields, and send() serializes
 * writes by locking the shared output stream.
 */
package agent;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.SocketConnection;
import javax.microedition.io.StreamConnection;

import app.settings.Settings;
import multime.FakeMIDlet;
import multime.MultiME;
import multime.io.FakeConnector;

public class PacketSession implements Runnable, ProtocolConstants {

	static {
		// Registers the class with the MultiME loader when the class initializes;
		// staticClinitSuperClone repeats the same call.
		MultiME.classLoaded( "agent.s" );
	}

	private static PacketSession instance;	// экземпляр класса сессии
	/**
	 * Stamped into every packet by send() through nextSequence(); starts at 1 and is reset to 1 by
	 * staticClinitSuperClone.
	 */
	private static int sequence = 1;	// порядковый номер посылки (по кругу 0xFFFFFFFF)
	/**
	 * Becomes true only when the server sends CMD_START_SESSION, and false again in stop() or at
	 * the end of run(); it selects which switch handles a packet and makes start() a no-op.
	 */
	private static boolean running = false;
	/**
	 * User status code: stop() and CMD_ERROR_DISCONNECT set 0, start() raises 0 to 1, and the
	 * handshake sends it to the server.
	 */
	public static int state = 0;
	/**
	 * Filled from CMD_LIST key/value pairs and from the unread counters under "MESSAGES.UNREAD"; a
	 * repeated key overwrites the earlier value.
	 */
	public static Hashtable properties = new Hashtable();
	/**
	 * Receives one "from|frm" string per CMD_NEW_MESSAGE packet.
	 */
	public static Vector messages = new Vector();	// непрочитанные сообщения
	/**
	 * Checked at the top of every loop iteration and again after a header is read; stop() sets it
	 * and start() clears it.
	 */
	private static boolean stopped;
	private static SocketConnection socketConnection;
	private static HttpConnection httpConnection;
	private static StreamConnection streamConnection;
	private static InputStream inputStream;
	private static OutputStream outputStream;

	/**
	 * The early return only looks at running, which stays false until the server starts the
	 * session. A status already chosen (non-zero state) is kept rather than reset.
	 */
	public static void start() {
		if (running) {
			return;
		}

		stopped = false;
		JAgent.display.setCurrent( StatusCanvas.getInstance() );
		StatusCanvas.setStatus( "Подключение" );

		if (state == 0) {
			state = 1;
		}

		// Each call that passes the guard starts a new reader thread on a fresh PacketSession;
		// every thread shares the static fields.
		new Thread( new PacketSession() ).start();
	}

	/**
	 * Does not close any stream itself: the reader thread sees stopped at its next check, which
	 * comes within about 500 ms when idle, and its cleanup code closes the connections.
	 */
	public static void stop() {
		state = 0;
		ContactManager.setAllContactStatus( 0 );

		// остановить и пингпонг; его таймер запущен ещё до входа
		JAgent.cancelTimer();

		stopped = true;

		if (!running) {
			return;
		}

		running = false;
	}

	/**
	 * Returns the current value and then increments it, so the first packet gets 1 and the next
	 * gets 2.
	 */
	public static int nextSequence() {
		sequence &= 0xFFFFFFFF;
		return sequence++;
	}

	public static boolean isRunning() {
		return running;
	}

	public static void send(Packet packet) {
		OutputStream out = outputStream;
		// A null stream means the session is not connected yet or has already been cleaned up; the
		// packet is dropped and error 122 is reported.
		if (out == null || inputStream == null) {
			ProtocolException.report( new ProtocolException( 122, 1 ) );
			return;
		}
		// запись синхронизирована по выходному потоку
		synchronized (out) {
			try {
				// The sequence number is taken inside the lock, so packets sent through this
				// method reach the wire in sequence-number order.
				packet.senderId = nextSequence();
				out.write( packet.toBytes() );
				out.flush();
			} catch (IOException e) {
				e.printStackTrace();
				// A failed write is reported as error 120; the packet's size is still counted
				// below.
				ProtocolException.report( new ProtocolException( 120, 1 ) );
			}
		}

		// packetSize сообщения = заголовок + полезная нагрузка
		TrafficCounter.addIncoming( HEADER_SIZE + packet.payload.length );
	}

	/**
	 * Reads four single bytes and decodes them with ByteCodec.readInt. If the stream ends early,
	 * the remaining bytes stay zero and are decoded along with the bytes already read.
	 */
	private static int readInt() throws IOException {
		byte[] buffer = new byte[4];
		for (int i = 0; i < 4; i++) {
			int b = inputStream.read();
			if (b == -1) break;

			buffer[i] = (byte) (b & 0xff);
		}

		return ByteCodec.readInt( buffer, 0 );
	}

	/**
	 * Reads in chunks of at most BUFFER_SIZE until size bytes have arrived. If the stream ends
	 * first, the returned array is shorter than the size the header declared. A size of 0 skips
	 * the loop and returns an empty array.
	 */
	private static byte[] readPayload(int size) throws IOException {
		int chunkSize = Math.min( size, BUFFER_SIZE );
		ByteArrayOutputStream out = new ByteArrayOutputStream( chunkSize );
		byte[] chunk = new byte[chunkSize];
		int remaining = size;
		while (remaining > 0) {
			int read = inputStream.read( chunk, 0, Math.min( remaining, chunkSize ) );
			if (read == -1) {
				break;
			}

			out.write( chunk, 0, read );
			remaining -= read;
		}
		return out.toByteArray();
	}

	public void run() {
		try {
			// открыть TCP соединение с сервером
			SocketConnection connectionNotificationSocket = null;
			StreamConnection connectionNotificationStream = null;
			String serverAddress = null;
			// Setting 24 chooses between the SocketConnection path, which also records the local
			// address and port, and the plain StreamConnection path; both read the bootstrap reply
			// the same way.
			if (Settings.getInt( 24, 0 ) == 0) {

				// Opens the bootstrap connection to the host and port from settings 22 and 21
				// (with defaults); its only use is to read the address of the server used
				// afterwards.
				connectionNotificationSocket = (SocketConnection) FakeConnector.open( "socket://" + Settings.getString( 22, "mrim.mail.ru" ) + ":" + Settings.getString( 21, "2042" ), Connector.READ_WRITE );

				InputStream connectionNotificationIs = connectionNotificationSocket.openInputStream();
				OutputStream connectionNotificationOs = connectionNotificationSocket.openOutputStream();

				// подождать ответа
				int wc = 0;
				// Polls up to 200 times at 100 ms, about 20 seconds in all. For example, a reply
				// arriving after 3 seconds ends the wait after about 30 polls.
				while (((connectionNotificationIs.available() < 1) & (wc++ < 200))) {
					try {
						Thread.sleep( 100 );
					} catch (InterruptedException e) {
					}
				}

				// Nothing arrived within the wait, so the bootstrap streams and socket are closed
				// and error 118 ends the session.
				if (connectionNotificationIs.available() < 1) {
					connectionNotificationIs.close();
					connectionNotificationOs.close();
					connectionNotificationSocket.close();
					throw new ProtocolException( 118, 0 );
				}

				int offset = 0;
				// The buffer is sized to the bytes available at this moment. Reading stops at the
				// first byte of value 32 or less (space or a control character), so a trailing
				// newline ends the address.
				byte input[] = new byte[connectionNotificationIs.available()];
				TrafficCounter.addOutgoing( connectionNotificationIs.available() );
				while (connectionNotificationIs.available() > 0) {
					int b = connectionNotificationIs.read();
					if (b == -1) break;

					if (b <= 32) break;

					input[offset] = (byte) (b & 0xff);
					offset++;
				}

				serverAddress = new String( input, 0, offset );

				connectionNotificationIs.close();
				connectionNotificationIs = null;

				connectionNotificationOs.close();
				connectionNotificationOs = null;

				connectionNotificationSocket.close();
				connectionNotificationSocket = null;
			}
			else {
				// Same bootstrap exchange as above, but only an input stream is opened.
				connectionNotificationStream = (StreamConnection) FakeConnector.open( "socket://" + Settings.getString( 22, "mrim.mail.ru" ) + ":" + Settings.getString( 21, "2042" ), Connector.READ_WRITE );

				InputStream connectionNotificationIs = connectionNotificationStream.openInputStream();

				// подождать ответа
				int wc = 0;
				while (((connectionNotificationIs.available() < 1) & (wc++ < 200))) {
					try {
						Thread.sleep( 100 );
					} catch (InterruptedException e) {
					}
				}

				if (connectionNotificationIs.available() < 1) {
					connectionNotificationIs.close();
					connectionNotificationStream.close();
					throw new ProtocolException( 118, 0 );
				}

				int offset = 0;
				byte input[] = new byte[connectionNotificationIs.available()];
				TrafficCounter.addOutgoing( connectionNotificationIs.available() );
				while (connectionNotificationIs.available() > 0) {
					int b = connectionNotificationIs.read();
					if (b == -1) break;

					if (b <= 32) break;

					input[offset] = (byte) (b & 0xff);
					offset++;
				}

				serverAddress = new String( input, 0, offset );

				connectionNotificationIs.close();
				connectionNotificationIs = null;

				connectionNotificationStream.close();
				connectionNotificationStream = null;

			}

			StatusCanvas.setStatus( serverAddress );
			StatusCanvas.setProgress( 10 );

			// подключиться к серверу
			if (Settings.getInt( 24, 0 ) == 0) {

				socketConnection = (SocketConnection) FakeConnector.open( "socket://" + serverAddress, Connector.READ_WRITE );

				inputStream = socketConnection.openInputStream();
				outputStream = socketConnection.openOutputStream();
				String localAddress;

				try {
					localAddress = socketConnection.getLocalAddress();
					// Packet.seq gets the local IP address parsed into four bytes and read as an
					// int; any failure, including an unparsable address, leaves 0.
					Packet.seq = ByteCodec.readInt( ByteCodec.parseAddress( localAddress ), 0 );
				} catch (Exception e) {
					Packet.seq = 0;
				}

				try {
					Packet.flags = socketConnection.getLocalPort();
				} catch (Exception e) {
					Packet.flags = 0;
				}
			}
			else {
				streamConnection = (StreamConnection) FakeConnector.open( "socket://" + serverAddress, Connector.READ_WRITE );
				inputStream = streamConnection.openInputStream();
				outputStream = streamConnection.openOutputStream();
				// A plain stream connection has no local address or port, so both fields are zero.
				Packet.seq = 0;
				Packet.flags = 0;
			}

			// отправить пакет
			Packet helloPacket = new Packet( CMD_HELLO );
			// The hello packet carries an empty payload, so only the header is written.
			helloPacket.payload = new byte[0];
			send( helloPacket );

			StatusCanvas.setProgress( 20 );

			// в цикле обрабатывать сообщения
			while (!stopped) {
				// The session ends with error 122 if the streams or every connection have been
				// cleared.
				if ((socketConnection == null & streamConnection == null & httpConnection == null) | inputStream == null | outputStream == null) {
					throw new ProtocolException( 122, 0 );
				}

				// When no data is waiting, sleeps 500 ms and re-checks stopped. Once a packet has
				// started, the blocking reads below are not interrupted by stop().
				if (inputStream.available() < 1) {
					// поспать немного
					try {
						Thread.sleep( 500 );
						continue;
					} catch (Exception e) {
						continue;
					}
				}

				// здесь начинается сборка пакета

				Packet p = new Packet();
				int magic;

				// получить MAGIC
				magic = readInt();
				// Any leading int other than MAGIC ends the session with error 124.
				if (magic != MAGIC) {
					throw new ProtocolException( 124, 0 );
				}

				// получить версию
				int version = readInt();
				// Only versions older than PROTOCOL_VERSION are rejected; newer versions are
				// accepted.
				if (version < PROTOCOL_VERSION) {
					throw new ProtocolException( 124, 1 );
				}

				// получить порядковый номер
				p.senderId = readInt();

				// получить команду
				p.command = readInt();

				// получить размер полезной нагрузки
				int payloadSize = readInt();
				// A stop requested while the header was read drops this packet before its payload
				// is read.
				if (stopped) {
					break;
				}
				if (payloadSize < 0) {
					throw new ProtocolException( 124, 0 );
				}

				// skip(24) байта нам не нужны :)
				inputStream.skip( HEADER_SIZE - 20 );

				// получить полезную нагрузку
				p.payload = readPayload( payloadSize );

				TrafficCounter.addOutgoing( HEADER_SIZE + p.payload.length );

				// обработать пакет
				if (!running) {
					// не обрабатывать, пока не начнется рабочая сессия
					switch (p.command) {
						case CMD_START_PING:
							// сервер уведомил нас о том, что каждые n секунд требуется подтверждать соединение
							int expireTime = (1000 * ByteCodec.readInt( p.payload, 0 ));
							JAgent.getTimer().schedule( new AgentTask( AgentTask.ACTION_PING ), expireTime, expireTime );
							StatusCanvas.setProgress( 30 );

							// начать рабочую сессию; надо отправить
							Packet helloCorrect = new Packet();
							helloCorrect.command = CMD_4152;

							String clientInfo = "jMailAgent " + ((FakeMIDlet) JAgent.instance).getAppProperty( "MIDlet-Version" );
							// Each string field is a 4-byte length followed by its characters,
							// plus one 4-byte status. For example, an address of 10 characters,
							// empty text and a 15-character client string give 4+10+4+0+4+4+15 =
							// 41 bytes.
							helloCorrect.payload = new byte[4 + AgentUi.agentAddress.length() + 4 + AgentUi.emptyText.length() + 4 + 4 + clientInfo.length()];
							int startIndex = 0;

							ByteCodec.writeString( helloCorrect.payload, startIndex, AgentUi.agentAddress );
							startIndex += 4 + AgentUi.agentAddress.length();

							ByteCodec.writeString( helloCorrect.payload, startIndex, AgentUi.emptyText );
							startIndex += 4 + AgentUi.emptyText.length();

							// статус пользователя; для состояния 3 отправляется особое значение
							if (state == 3) {
								ByteCodec.writeInt( helloCorrect.payload, startIndex, -2147483647 );
							}
							else {
								ByteCodec.writeInt( helloCorrect.payload, startIndex, state );
							}
							startIndex += 4;

							// информация о клиенте
							ByteCodec.writeString( helloCorrect.payload, startIndex, clientInfo );

							// отправить пакет
							send( helloCorrect );
							break;

						case CMD_START_SESSION:
							// сервер запустил сессию
							StatusCanvas.setProgress( 100 );

							// From here on, packets go to the running switch, and start() returns
							// immediately.
							running = true;
							AgentUi.showMainMenu();
							break;

						case CMD_ERROR_DISCONNECT:
							// Resetting state to 0 means the next start() begins again with status
							// 1.
							state = 0;
							throw new ProtocolException( 111, 0 );
					}
				}

				if (running) {
					int startOffset2 = 0;
					byte[] payload = p.payload;

					// рабочая сессия запущена
					switch (p.command) {
						// входящее сообщение
						case CMD_SEND_MESSAGE:
							MrimMessage.receiveMessage( p.payload );
							break;

						// Payload: status int, email length int, then the email bytes starting at
						// offset 8.
						case CMD_ROUTE: {
							// статус контакта
							int contactStatus = ByteCodec.readInt( p.payload, 0 );
							int emailLength = ByteCodec.readInt( p.payload, 4 );
							ContactManager.setContactStatus( ByteCodec.readString( p.payload, 8, emailLength ), contactStatus );
							break;
						}

						case CMD_SET_PROPERTY:
							int number = ByteCodec.readInt( p.payload, 0 );

							// The reply's senderId is passed on along with the number from the
							// payload.
							MrimMessage.setMessageStatus( p.senderId, number );
							break;

						case CMD_SHOW_SCREEN:
							// stop() ends the loop at its next check; the menu and alert are shown
							// right away.
							stop();
							AgentUi.showMainMenu();
							AgentUi.showAlert( "Предупреждение", "Вы отключены т.к. Агент запущен дважды" );
							break;

						case CMD_LIST:
							// Reads length-prefixed key and value strings until the offset lands
							// exactly on the payload's end. For example, key "A" and value "BC"
							// take 4+1+4+2 = 11 bytes: the offset goes 0 → 5 → 11 and the loop
							// stops.
							while (payload.length != startOffset2) {
								// length
								int valLen1 = ByteCodec.readInt( payload, startOffset2 );
								startOffset2 += 4;

								// value
								String key = ByteCodec.readString( payload, startOffset2, valLen1 );
								startOffset2 += valLen1;

								// length
								int valLen2 = ByteCodec.readInt( payload, startOffset2 );
								startOffset2 += 4;

								// value
								String value = ByteCodec.readString( payload, startOffset2, valLen2 );
								startOffset2 += valLen2;

								properties.put( key, value );
							}
							break;

						case CMD_CLEAR:
							int flags = ByteCodec.readInt( payload, 0 );
							int index = -1;
							// The index field is present only when flags is 0; otherwise -1 is
							// passed on.
							if (flags == 0) {
								index = ByteCodec.readInt( payload, 4 );
							}

							MrimMessage.onAddContactResult( flags, index );
							break;

						case CMD_DELETE:
							MrimMessage.onModifyResult( ByteCodec.readInt( p.payload, 0 ) );
							break;

						case CMD_MOVE:
							MrimMessage.receiveMail( p.payload );
							break;

						case CMD_ALERT: {
							// пользователь авторизировался
							int nameLength = ByteCodec.readInt( p.payload, 0 );
							Contact contact = ContactManager.findContact( ByteCodec.readString( p.payload, 4, nameLength ) );
							if (contact != null) {
								// Clears bit 0 of the contact's authFlags and moves it to group 0;
								// the list is redrawn only if it is on screen.
								contact.authFlags &= ~1;
								contact.groupId = 0;
								if (JAgent.display.getCurrent() == AgentUi.contactList) {
									AgentUi.showContactList( true );
								}
							}
							break;
						}

						case CMD_4136:
							ContactSearch.loadResults( p.payload );
							break;

						// новые не_прочитанные
						case CMD_NOTIFY_UNREAD:
							// The count is stored as a decimal string. If the list is visible it
							// is redrawn; otherwise a sound plays.
							int flag = ByteCodec.readInt( p.payload, 0 );

							properties.put( "MESSAGES.UNREAD", Integer.toString( flag ) );
							if (JAgent.display.getCurrent() == AgentUi.contactList) {
								AgentUi.showContactList( true );
							}
							else {
								ContactManager.playSound2( 0 );
							}

							break;

						case CMD_LIST_ADD:
							MrimMessage.reportSmsStatus( ByteCodec.readInt( p.payload, 0 ) );
							break;

						case CMD_4151:
							ContactManager.loadData( p.payload );
							break;

						case CMD_NEW_MESSAGE:
							// новое сообщение
							int cnt = ByteCodec.readInt( p.payload, 0 );

							properties.put( "MESSAGES.UNREAD", (new Integer( cnt )).toString() );

							int length = ByteCodec.readInt( p.payload, 4 );
							String from = ByteCodec.readString( p.payload, 8, length );

							// The second length follows the first string. For example, a sender of
							// 5 bytes puts this length at offset 13 and the text at 17. A length
							// of 0 or less leaves the text empty.
							int length2 = ByteCodec.readInt( p.payload, 8 + length );
							String frm = new String();
							if (length2 > 0) {
								frm = ByteCodec.readString( p.payload, 8 + length + 4, length2 );
							}

							messages.addElement( from + "|" + frm );

							if (JAgent.display.getCurrent() == AgentUi.contactList) {
								AgentUi.showContactList( true );
							}
							else {
								ContactManager.playSound2( 0 );
							}
							break;
					}
				}
			}

		} catch (Exception e) {
			// ProtocolException errors are reported as they are. Other exceptions are mapped to a
			// code (123 connection not found, 121 security, 120 anything else) and reported with
			// their text.
			if (e instanceof ProtocolException) {
				ProtocolException.report( (ProtocolException) e );
			}
			else {
				e.printStackTrace();

				int reason;
				if (e instanceof ConnectionNotFoundException) {
					reason = 123;
				}
				else if (e instanceof SecurityException) {
					reason = 121;
				}
				else {
					reason = 120;
				}

				ProtocolException.report( new ProtocolException( reason, 0, e.toString() ) );
			}
		}

		// сессия завершена, закрыть соединения
		running = false;
		if (inputStream != null) {
			try {
				inputStream.close();
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				inputStream = null;
			}
		}

		if (outputStream != null) {
			try {
				outputStream.close();
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				outputStream = null;
			}
		}

		if (socketConnection != null) {
			try {
				socketConnection.close();
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				socketConnection = null;
			}
		}

		if (httpConnection != null) {
			try {
				httpConnection.close();
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				httpConnection = null;
			}
		}

		if (streamConnection != null) {
			try {
				streamConnection.close();
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				streamConnection = null;
			}
		}

	}

	/**
	 * Restores the values given by the static field initializers. instance, stopped and the
	 * connection fields are left untouched.
	 */
	public static void staticClinitSuperClone() {
		multime.MultiME.classLoaded( "agent.s" );
		sequence = 1;

		running = false;

		state = 0;

		properties = new Hashtable();

		messages = new Vector();
	}

	/**
	 * Drops every static reference. properties and messages become null, so staticClinitSuperClone
	 * must run before the session is used again.
	 */
	public static void staticSuperCleaningRoutine() {
		instance = null;

		sequence = 0;

		running = false;

		state = 0;

		properties = null;

		messages = null;

		stopped = false;

		socketConnection = null;

		httpConnection = null;

		streamConnection = null;

		inputStream = null;

		outputStream = null;
	}
}
