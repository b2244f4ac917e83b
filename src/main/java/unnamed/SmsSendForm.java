/*
 * Sends a message through a profile chosen by the phone number's prefix, either as an e-mail over
 * a raw SMTP socket or as an HTTP request whose reply is cut between tags and shown on the form.
 * The constructor shows the form and starts a worker thread. The thread's run method splits the
 * text into parts, fills the profile's templates for each part, and calls sendEmail or sendHttpSms
 * per part until one returns non-zero. Connections and streams sit in form fields, reached through
 * the static accessors, so that closeStreams can release them from showStatus or after a request.
 * The name of the current step is stored, so every error message says which step failed, and the
 * static midlet must be assigned before any form is built.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;

import javax.microedition.io.Connection;
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import multime.MultiME;
import multime.io.FakeConnector;

public final class SmsSendForm extends Form {
	static {
		MultiME.classLoaded("e");
	}

	/**
	 * Single status line: the label holds the step or part counter, and the text holds the server
	 * reply or the error message.
	 */
	public StringItem statusItem = new StringItem((String) null, null);
	/**
	 * At most one of these two is open at a time, and closeStreams closes the HTTP connection in
	 * preference to the plain one.
	 */
	public HttpConnection httpConnection;
	public Connection connection;
	private OutputStream outputStream;
	private InputStream inputStream;
	private DataOutputStream dataOutput;
	private DataInputStream dataInput;
	public Thread worker;

	/**
	 * Shared owner of the display and commands; the constructor dereferences it at once, so it
	 * must be set before the first form is created.
	 */
	public static SMSSend midlet;
	/**
	 * Stays -1 until run finds a matching prefix; run treats any negative value as "no profile".
	 */
	private int profileIndex = -1;
	private String phoneNumber = null;
	private String messageText = null;
	private String processedText = null;
	private String phone = null;
	private String prefix = null;
	/**
	 * Polled by the read loops, by readReply and by the part loops in run to stop early; once set,
	 * showStatus no longer changes the status item.
	 */
	public boolean stopped = false;

	/**
	 * Name of the step in progress, set before each network stage and appended to error labels so
	 * a failure reports where it happened.
	 */
	private String operation = "";

	/**
	 * Indexed directly by Calendar.MONTH, which runs from 0 to 11, so the order must stay January
	 * first.
	 */
	private static String[] monthNames = new String[]{"JAN", "FEB", "MAR", "APR", "MAY", "JUN", "JUL", "AUG", "SEP", "OCT", "NOV", "DEC"};

	/**
	 * Every field the worker reads is assigned before start(), and Thread.start makes those writes
	 * visible to the new thread.
	 */
	public SmsSendForm(String phoneNumber, String messageText) {
		super("\u041e\u0442\u043f\u0440\u0430\u0432\u043a\u0430 \u0421\u041c\u0421");
		this.append(this.statusItem);
		this.addCommand(SMSSend.quitCommand);
		this.addCommand(SMSSend.backCommand);
		this.setCommandListener(midlet);
		midlet.display.setCurrent(this);
		this.phoneNumber = phoneNumber;
		this.messageText = messageText;
		// Background sender; all network I/O runs here, so the form stays responsive and the quit
		// and back commands can be handled while a send blocks.
		this.worker = new Thread() {
			private final SmsSendForm form;
			{
				this.form = SmsSendForm.this;
			}
			static {
				MultiME.classLoaded("g");
			}

			// Returns 0 after showing the clipped reply, the HTTP status when it is not 200, -2
			// when no connection can be made, and -1 on any other failure or when stopped. A
			// non-zero result ends run's part loop.
			public final int sendHttpSms(String url, String body, boolean cp1251, String startTag, final int startTagNumber, String endTag, final int endTagNumber) {
				try {
					try {
						SmsSendForm.setOperation(this.form, "\u0441\u043e\u0435\u0434\u0438\u043d\u0435\u043d\u0438\u0438");
						url = TextUtils.urlEncode(url);
						byte[] data;
						if(cp1251) {
							data = TextUtils.toCp1251Bytes(body);
						} else {
							data = TextUtils.toModifiedUtf8(body);
						}

						this.form.httpConnection = (HttpConnection)FakeConnector.open(url, 3);
						// A stop that arrives while the connection is opening exits without a
						// status update; the finally block below still closes the connection.
						if(this.form.stopped) {
							return -1;
						}

						SmsSendForm.setOperation(this.form, "\u043e\u0442\u043f\u0440\u0430\u0432\u043a\u0435 \u0434\u0430\u043d\u043d\u044b\u0445");
						int index = url.indexOf("?");
						this.form.httpConnection.setRequestProperty("Referer", index > 0 ? url.substring(0, index) : url);
						this.form.httpConnection.setRequestProperty("Accept", "*/*;q=0.1");
						this.form.httpConnection.setRequestProperty("Accept-Charset", "utf-8");
						this.form.httpConnection.setRequestProperty("User-Agent", "Nokia3100/1.0 (05.02) Profile");
						this.form.httpConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
						this.form.httpConnection.setRequestProperty("Content-Length", String.valueOf(data.length));
						// An empty encoded body switches to GET, which leaves Content-Length at 0
						// and opens no output stream.
						if(data.length > 0) {
							this.form.httpConnection.setRequestMethod("POST");
							SmsSendForm.setOutputStream(this.form, this.form.httpConnection.openOutputStream());
							SmsSendForm.getOutputStream(this.form).write(data);
						} else {
							this.form.httpConnection.setRequestMethod("GET");
						}

						int httpResponseCode;
						SmsSendForm.setOperation(this.form, "\u043f\u043e\u043b\u0443\u0447\u0435\u043d\u0438\u0438 \u0434\u0430\u043d\u043d\u044b\u0445");
						// The input stream is opened before the status is read, so the request is
						// sent at this point; a non-200 code reports the server message and
						// returns that code.
						SmsSendForm.setInputStream(this.form, this.form.httpConnection.openInputStream());
						if((httpResponseCode = this.form.httpConnection.getResponseCode()) != 200) {
							this.form.showStatus(new StringBuffer().append("\u041e\u0448\u0438\u0431\u043a\u0430 HTTP \u2116").append(httpResponseCode).append(" ").toString(), this.form.httpConnection.getResponseMessage());
							return httpResponseCode;
						}

						final long contentLength = this.form.httpConnection.getLength();
						// Compares the connection's class name against one vendor's
						// implementation; that implementation needs 4 spare bytes at the end of
						// each read buffer and may end an unknown-length body with a lone 0xFF
						// byte.
						final boolean motorola = "com.mot.cldc.io.j2me.http.Protocol".equals(this.form.httpConnection.getClass().getName());
						byte[] answer;
						// the first two bytes are left free for the length prefix read by readUTF
						int bytesRead;
						// Known-length case: reads until exactly contentLength bytes sit after the
						// 2-byte gap, and each read is capped so it never goes past the declared
						// length.
						int n;
						if(contentLength >= 0) {
							final int spare = motorola ? 4 : 0;
							answer = new byte[1024];
							bytesRead = 2;
							while(bytesRead - 2 < contentLength) {
								if(bytesRead + spare >= answer.length) {
									// Growth doubles the size while the double stays below 16384
									// and adds 16384 after that, for example 1024, 2048, 4096,
									// 8192, then 24576.
									byte[] bigger = new byte[answer.length << 1 < 16384 ? answer.length << 1 : answer.length + 16384];
									System.arraycopy(answer, 0, bigger, 0, bytesRead);
									answer = bigger;
								}
								int want = answer.length - spare - bytesRead;
								long remaining = contentLength - (bytesRead - 2);
								if(remaining < want) {
									want = (int)remaining;
								}
								// End of stream before the declared length counts as a failure and
								// returns -1 instead of parsing a partial body.
								if((n = SmsSendForm.getInputStream(this.form).read(answer, bytesRead, want)) < 0) {
									this.form.showStatus(new StringBuffer().append("\u041e\u0448\u0438\u0431\u043a\u0430 \u043f\u0440\u0438").append(SmsSendForm.getOperation(this.form)).toString(), "\u041d\u0435\u0442 \u043e\u0442\u0432\u0435\u0442\u0430 \u043e\u0442 \u0441\u0435\u0440\u0432\u0435\u0440\u0430");
									return -1;
								}
								bytesRead += n;
							}
						} else if(motorola) {
							// a single 0xFF byte marks the end of the stream here
							answer = new byte[1024];
							// Unknown length with the vendor flag set: reads stop on end of
							// stream, on a stop request, or on a one-byte read of 0xFF, which is
							// not counted. The buffer grows once only 4 spare bytes remain.
							bytesRead = 2;
							while(!this.form.stopped && (n = SmsSendForm.getInputStream(this.form).read(answer, bytesRead, answer.length - bytesRead - 4)) > 0 && (n != 1 || answer[bytesRead] != -1)) {
								bytesRead += n;
								if(bytesRead + 4 == answer.length) {
									byte[] bigger = new byte[bytesRead + 4 << 1 < 16384 ? bytesRead + 4 << 1 : bytesRead + 4 + 16384];
									System.arraycopy(answer, 0, bigger, 0, bytesRead);
									answer = bigger;
								}
							}
						} else {
							answer = new byte[1024];
							// Generic unknown-length case: reads until end of stream or a stop
							// request, and grows the buffer by 16384 whenever it is exactly full.
							bytesRead = 2;
							while(!this.form.stopped && (n = SmsSendForm.getInputStream(this.form).read(answer, bytesRead, answer.length - bytesRead)) > 0) {
								bytesRead += n;
								if(bytesRead == answer.length) {
									byte[] bigger = new byte[bytesRead + 16384];
									System.arraycopy(answer, 0, bigger, 0, bytesRead);
									answer = bigger;
								}
							}
						}

						SmsSendForm.setOperation(this.form, "\u043a\u043e\u043d\u0432\u0435\u0440\u0442\u0438\u0440\u043e\u0432\u0430\u043d\u0438\u0438 \u0442\u0435\u043a\u0441\u0442\u0430");
						// The payload length, bytesRead - 2, is placed into the two reserved
						// leading bytes, so the buffer can be decoded as a length-prefixed string
						// below.
						TextUtils.writeShortBigEndian(answer, 0, bytesRead - 2);
						String s;
						if(cp1251) {
							s = TextUtils.cp1251ToString(answer, 2, bytesRead);
						} else {
							try {
								ByteArrayInputStream bais = new ByteArrayInputStream(answer);
								DataInputStream dis = new DataInputStream(bais);
								s = dis.readUTF();
								dis.close();
								bais.close();
							} catch(Exception e) {
								s = "";
								for(int i = 0; i < bytesRead; i++) {
									s = s + answer[i];
								}
							}
						}

						SmsSendForm.setOperation(this.form, "\u043f\u043e\u0438\u0441\u043a\u0435 \u0442\u0435\u0433\u043e\u0432");
						// The reply is cut from the start of the startTagNumber-th start tag, with
						// the tag itself kept, up to the endTagNumber-th end tag found after it.
						// An empty tag or a count of 0 means the start or end of the text.
						int length = s.length();
						int startIndex = -1;
						if(startTag.length() > 0 && startTagNumber > 0) {
							int count = 0;
							while(true) {
								startIndex++;
								// startIndex begins at -1, so the first search starts at 0. Each
								// later search begins one past the previous hit, so with count 2
								// on "x<b>y<b>" the hits are 1 and then 5.
								startIndex = s.indexOf(startTag, startIndex);
								if(++count < startTagNumber && startIndex >= 0) {
									continue;
								}
								break;
							}
						} else {
							startIndex = 0;
						}

						int endIndex;
						// The end search begins one character past the end of the start tag. It
						// runs only when a start was found and that point still lies inside the
						// text.
						if(startIndex >= 0 && endTag.length() > 0 && endTagNumber > 0 && (endIndex = startIndex + startTag.length()) < length) {
							int count = 0;
							while(true) {
								endIndex++;
								endIndex = s.indexOf(endTag, endIndex);
								if(++count < endTagNumber && endIndex > 0) {
									continue;
								}
								break;
							}
						} else {
							endIndex = length;
						}

						// A missing start tag, or an end before the start, falls back to showing
						// the whole reply.
						if(startIndex < 0 || endIndex < startIndex) {
							startIndex = 0;
							endIndex = length;
						}

						char[] clip = new char[endIndex - startIndex];
						s.getChars(startIndex, endIndex, clip, 0);

						// The clipped slice goes through HTML-to-text conversion before it is
						// shown as the server reply.
						this.form.showStatus("\u041e\u0442\u0432\u0435\u0442 \u0441\u0435\u0440\u0432\u0435\u0440\u0430 ", TextUtils.htmlToText(clip, 0, endIndex - startIndex));
					} finally {
						// Closes streams and the connection on every exit path, including the
						// early returns above.
						this.form.closeStreams();
					}

					return 0;
				} catch(ConnectionNotFoundException e) {
					this.form.showStatus(new StringBuffer().append("\u041e\u0448\u0438\u0431\u043a\u0430 \u043f\u0440\u0438 ").append(SmsSendForm.getOperation(this.form)).toString(), TextUtils.getErrorMessage(e));
					return -2;
				} catch(Exception e) {
					this.form.showStatus(new StringBuffer().append("\u041e\u0448\u0438\u0431\u043a\u0430 \u043f\u0440\u0438 ").append(SmsSendForm.getOperation(this.form)).toString(), TextUtils.getErrorMessage(e));
					return -1;
				}
			}

			// Runs one SMTP session on port 25: greeting 220, then EHLO with AUTH LOGIN when a
			// login is given, or HELO otherwise, then MAIL FROM, RCPT TO, DATA and QUIT. Returns 0
			// on success, -2 when the host cannot be reached and -1 on any rejected reply.
			public final int sendEmail(String host, String login, String passwd, String senderName, String senderEMail, String recepientEMail, String subj, String body) {
				try {
					try {
						// Encodes the subject as an RFC 2047 Q-word with every CP1251 byte written
						// as =xx. Failures here are ignored, so the subject may be left unchanged
						// or partly built.
						if(subj != null && subj.length() > 0) {
							byte[] bytes = TextUtils.toCp1251Bytes(subj);
							subj = "=?Windows-1251?Q?";

							for(int i = 0; i < bytes.length; ++i) {
								// toHexString sign-extends negative bytes, so -32 gives "ffffffe0"
								// and keeps only "e0"; 10 gives "a" and is padded to "0a". The
								// digits come out lowercase.
								String hex = Integer.toHexString(bytes[i]);
								int n;
								if((n = hex.length()) == 1) {
									hex = "0" + hex;
								} else if(n > 2) {
									hex = hex.substring(n - 2);
								}

								subj = new StringBuffer().append(subj).append('=').append(hex).toString();
							}

							subj = new StringBuffer().append(subj).append("?=").toString();
						}
					} catch(Exception e) {
						;
					}

					SmsSendForm.setOperation(this.form, "\u0441\u043e\u0435\u0434\u0438\u043d\u0435\u043d\u0438\u0438");
					this.form.connection = FakeConnector.open(new StringBuffer().append("socket://").append(host).append(":25").toString(), 3);
					SmsSendForm.setDataOutput(this.form, ((OutputConnection)this.form.connection).openDataOutputStream());
					SmsSendForm.setDataInput(this.form, ((InputConnection)this.form.connection).openDataInputStream());
					// Each step must return exactly the expected code. checkReplyCode has already
					// put the reply on screen when it returns false, so these branches only return
					// -1.
					if(!this.checkReplyCode(this.readReply(), 220)) {
						return -1;
					}

					// An empty login skips authentication entirely; login and password are each
					// sent base64-encoded after a 334 prompt, and success requires 235.
					if(login.length() > 0) {
						this.writeLine("EHLO j2me.SMSSend\r\n");
						if(!this.checkReplyCode(this.readReply(), 250)) {
							return -1;
						}

						SmsSendForm.setOperation(this.form, "\u0430\u0432\u0442\u043e\u0440\u0438\u0437\u0430\u0446\u0438\u0438");
						this.writeLine("AUTH LOGIN\r\n");
						if(!this.checkReplyCode(this.readReply(), 334)) {
							return -1;
						}

						SmsSendForm.setOperation(this.form, "\u043f\u0440\u043e\u0432\u0435\u0440\u043a\u0435 \u043b\u043e\u0433\u0438\u043d\u0430");
						this.writeLine(new StringBuffer().append(TextUtils.base64Encode(login)).append("\r\n").toString());
						if(!this.checkReplyCode(this.readReply(), 334)) {
							return -1;
						}

						SmsSendForm.setOperation(this.form, "\u043f\u0440\u043e\u0432\u0435\u0440\u043a\u0435 \u043f\u0430\u0440\u043e\u043b\u044f");
						this.writeLine(new StringBuffer().append(TextUtils.base64Encode(passwd)).append("\r\n").toString());
						if(!this.checkReplyCode(this.readReply(), 235)) {
							return -1;
						}
					} else {
						SmsSendForm.setOperation(this.form, "\u0441\u043e\u0435\u0434\u0438\u043d\u0435\u043d\u0438\u0438");
						this.writeLine("HELO j2me.SMSSend\r\n");
						if(!this.checkReplyCode(this.readReply(), 250)) {
							return -1;
						}
					}

					SmsSendForm.setOperation(this.form, "MAIL FROM");
					this.writeLine(new StringBuffer().append("MAIL FROM:<").append(senderEMail).append(">\r\n").toString());
					if(!this.checkReplyCode(this.readReply(), 250)) {
						return -1;
					}

					SmsSendForm.setOperation(this.form, "MAIL TO");
					this.writeLine(new StringBuffer().append("RCPT TO:<").append(recepientEMail).append(">\r\n").toString());
					if(!this.checkReplyCode(this.readReply(), 250)) {
						return -1;
					} else {
						SmsSendForm.setOperation(this.form, "\u043e\u0442\u043f\u0440\u0430\u0432\u043a\u0435 \u0442\u0435\u043a\u0441\u0442\u0430");
						this.writeLine("DATA\r\n");
						if(!this.checkReplyCode(this.readReply(), 354)) {
							return -1;
						}

						// Builds the message header block; the extra CRLF added when it is written
						// separates the headers from the body.
						String data = "";
						data = new StringBuffer().append(data).append("Date: ").append(this.currentDate()).append("\r\n").toString();
						data = new StringBuffer().append(data).append("From: ").append(senderName).append(" <").append(senderEMail).append(">\r\n").toString();
						data = new StringBuffer().append(data).append("Reply-To: ").append(senderName).append(" <").append(senderEMail).append(">\r\n").toString();
						data = new StringBuffer().append(data).append("To: ").append(recepientEMail).append("\r\n").toString();
						data = new StringBuffer().append(data).append("Subject: ").append(subj).append("\r\n").toString();
						data = new StringBuffer().append(data).append("MIME-Version: 1.0").append("\r\n").toString();
						data = new StringBuffer().append(data).append("Content-Type: text/plain; charset=windows-1251").append("\r\n").toString();
						data = new StringBuffer().append(data).append("Content-Transfer-Functions: quoted-printable").append("\r\n").toString();

						this.writeLine(new StringBuffer().append(data).append("\r\n").toString());
						// The body is sent as raw CP1251 bytes, and the CRLF, dot, CRLF sequence
						// ends the DATA section, after which the server must answer 250.
						this.writeBytes(TextUtils.toCp1251Bytes(body));
						this.writeLine("\r\n.\r\n");
						if(!this.checkReplyCode(this.readReply(), 250)) {
							return -1;
						}

						SmsSendForm.setOperation(this.form, "\u0437\u0430\u0432\u0435\u0440\u0448\u0435\u043d\u0438\u0438 \u0441\u043e\u0435\u0434\u0438\u043d\u0435\u043d\u0438\u044f");
						this.writeLine("QUIT\r\n");
						// The QUIT reply is read but not checked, since the message has already
						// been accepted.
						this.readReply();
						this.form.showStatus((String)null, "\u0421\u043e\u043e\u0431\u0449\u0435\u043d\u0438\u0435 \u043e\u0442\u043f\u0440\u0430\u0432\u043b\u0435\u043d\u043e");
						return 0;
					}
				} catch(ConnectionNotFoundException e) {
					this.form.showStatus(new StringBuffer().append("\u041e\u0448\u0438\u0431\u043a\u0430 \u043f\u0440\u0438 ").append(SmsSendForm.getOperation(this.form)).toString(), TextUtils.getErrorMessage(e));
					return -2;
				} catch(Exception e) {
					this.form.showStatus(new StringBuffer().append("\u041e\u0448\u0438\u0431\u043a\u0430 \u043f\u0440\u0438 ").append(SmsSendForm.getOperation(this.form)).toString(), TextUtils.getErrorMessage(e));
					return -1;
				}
			}

			// Write and flush errors are swallowed, so a broken socket shows up only as a failed
			// or empty reply in the following readReply.
			public final void writeLine(String s) {
				try {
					SmsSendForm.getDataOutput(this.form).write(s.getBytes());
					SmsSendForm.getDataOutput(this.form).flush();
				} catch(Exception e) {
					;
				}
			}

			public final void writeBytes(byte[] b) {
				try {
					SmsSendForm.getDataOutput(this.form).write(b);
					SmsSendForm.getDataOutput(this.form).flush();
				} catch(Exception e) {
					;
				}
			}

			// reads until a line feed follows a carriage return
			public final String readReply() {
				// Simple state machine: a carriage return sets state 1, a line feed adds one, and
				// any other byte resets to 0. Reading ends at state 2, so CR LF ends a reply and
				// so do two line feeds in a row.
				int state = 0;
				int nread = 0;
				byte[] buf = new byte[256];
				char[] c = null;

				int recharRead = 0;
				int recharAvailable = 0;
				int counter = 0;
				try {
					while(state != 2) {
						// Drains the bytes already read before fetching more; each byte is widened
						// to a char without any charset decoding.
						if(counter < recharRead) {
							char x = (char)buf[counter++];
							if(x == '\r') {
								state = 1;
							} else if(x == '\n') {
								++state;
							} else {
								state = 0;
							}

							c[nread++] = x;
							continue;
						}

						// The char buffer grows by 256 before each refill, and a refill never
						// reads more than 256 bytes, so c always has room for every byte consumed.
						if(c == null) {
							c = new char[buf.length];
						} else {
							char[] old = c;
							c = new char[c.length + buf.length];
							System.arraycopy(old, 0, c, 0, old.length);
						}

						// Busy-waits on available() with yields instead of a blocking read, so a
						// stop request is noticed; it then returns "", which fails any reply-code
						// check.
						while((recharAvailable = SmsSendForm.getDataInput(this.form).available()) <= 0) {
							if(this.form.stopped) {
								return "";
							}

							Thread.yield();
						}

						if(recharAvailable > buf.length) {
							recharAvailable = buf.length;
						}

						counter = 0;
						recharRead = SmsSendForm.getDataInput(this.form).read(buf, 0, recharAvailable);
					}
				} catch(Exception e) {
					// A read error returns the error text in place of a reply; it then fails
					// checkReplyCode and is shown as the status.
					return TextUtils.getErrorMessage(e);
				}

				String reply = new String(c, 0, nread);
				return reply;
			}

			// Produces the Date header as two-digit day, three-letter month, two-digit year, then
			// hours:minutes:seconds. Each number is zero-padded, so minute 7 becomes "07".
			public final String currentDate() {
				String s = "";
				Calendar cal = Calendar.getInstance();
				int i = cal.get(Calendar.DAY_OF_MONTH);
				s = new StringBuffer().append(s).append(i >= 10 ? new StringBuffer().append(i).append(" ").toString() : new StringBuffer().append("0").append(i).append(" ").toString()).toString();
				s = new StringBuffer().append(s).append(SmsSendForm.getMonthNames()[cal.get(Calendar.MONTH)]).append(" ").toString();
				i = cal.get(Calendar.YEAR) % 100;
				s = new StringBuffer().append(s).append(i >= 10 ? new StringBuffer().append(i).append(" ").toString() : new StringBuffer().append("0").append(i).append(" ").toString()).toString();
				i = cal.get(Calendar.HOUR_OF_DAY);
				s = new StringBuffer().append(s).append(i >= 10 ? new StringBuffer().append(i).append(":").toString() : new StringBuffer().append("0").append(i).append(":").toString()).toString();
				i = cal.get(Calendar.MINUTE);
				s = new StringBuffer().append(s).append(i >= 10 ? new StringBuffer().append(i).append(":").toString() : new StringBuffer().append("0").append(i).append(":").toString()).toString();
				i = cal.get(Calendar.SECOND);
				s = new StringBuffer().append(s).append(i >= 10 ? new StringBuffer().append(i).append("").toString() : new StringBuffer().append("0").append(i).toString()).toString();
				return s;
			}

			// Passes only when the first three characters parse to errCode; shorter or non-numeric
			// replies keep code -1 and fail. On failure, the raw reply is shown under the current
			// step.
			public final boolean checkReplyCode(String s, int errCode) {
				int code = -1;

				try {
					if(s.length() >= 3) {
						code = Integer.parseInt(s.substring(0, 3));
					}
				} catch(Exception e) {
					;
				}

				if(errCode == code) {
					return true;
				} else {
					this.form.showStatus(new StringBuffer().append("\u041e\u0448\u0438\u0431\u043a\u0430 \u043f\u0440\u0438 ").append(SmsSendForm.getOperation(this.form)).toString(), s);
					return false;
				}
			}

			// Chooses the profile, splits the text and sends each part in order. A part loop stops
			// at the first non-zero status, on a stop request, or after the last part.
			public final void run() {
				int status = 0;
				int part = 0;
				// The first listed prefix that matches wins, so the order of the prefix lists
				// decides which profile applies. The phone is whatever follows the prefix.
				for(int i = 0; i < SettingsStore.prefixCount; ++i) {
					if(SmsSendForm.getPhoneNumber(this.form).startsWith(SettingsStore.prefixes[i])) {
						SmsSendForm.setProfileIndex(this.form, SettingsStore.prefixPriorities[i]);
						SmsSendForm.setPrefix(this.form, SettingsStore.prefixes[i]);
						try {
							SmsSendForm.setPhone(this.form, SmsSendForm.getPhoneNumber(this.form).substring(SmsSendForm.getPrefix(this.form).length()));
						} catch(Exception e) {
							SmsSendForm.midlet.showError("\u0445\u0440\u0435\u043d\u044c \u043a\u0430\u043a\u0430\u044f-\u0442\u043e :(");
						}
						break;
					}
				}

				if(SmsSendForm.getProfileIndex(this.form) < 0) {
					this.form.statusItem.setText(new StringBuffer().append("\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u043d\u0430\u0439\u0442\u0438 \u043f\u043e\u0434\u0445\u043e\u0434\u044f\u0449\u0438\u0439 \u043f\u0440\u043e\u0444\u0438\u043b\u044c \u0434\u043b\u044f \u043e\u0442\u043f\u0440\u0430\u0432\u043a\u0438 \u0421\u041c\u0421 \u043d\u0430 \u043d\u043e\u043c\u0435\u0440 ").append(SmsSendForm.getPhoneNumber(this.form)).toString());
					this.form.statusItem.setLabel("\u041e\u0448\u0438\u0431\u043a\u0430");
				} else {
					// Profile fields used here: 0 is the display name, 2 the part size, and 3
					// equal to "0" selects e-mail. 4 and 5 are the recipient and subject
					// templates, 6 and 7 the URL and body templates, 8 the encoding flag, and 9 to
					// 12 the start and end tags with their counts.
					String[] params = (String[])SettingsStore.profiles.elementAt(SmsSendForm.getProfileIndex(this.form));
					this.form.statusItem.setText(new StringBuffer().append(SmsSendForm.getPhoneNumber(this.form)).append("\n").append(params[0]).toString());
					this.form.statusItem.setLabel("\u041e\u0442\u043f\u0440\u0430\u0432\u043a\u0430 \u0421\u041c\u0421 ");
					int maxSize = Integer.parseInt(params[2]);
					int everyPart = 0;
					int window = 0;
					int porcij = 0;
					int textLength = SmsSendForm.getMessageText(this.form).length();
					String sentText = null;
					String temp = null;
					String temp2 = null;
					String temp3 = null;
					String temp4 = null;
					String temp5 = null;
					String temp6 = null;
					String temp7 = null;
					String temp8 = null;
					boolean async = false;
					String startTag = null;
					String endTag = null;
					int startNumber = 0;
					int endNumber = 0;

					// A part size of 0 or less sends the whole text as one part.
					if(maxSize <= 0) {
						maxSize = textLength;
					}

					// Part count is the ceiling of length / maxSize, with at least one part, so
					// 150 characters at 70 per part gives 149 / 70 + 1 = 3 parts.
					if(textLength <= 0) {
						everyPart = 1;
					} else {
						everyPart = (textLength - 1) / maxSize + 1;
					}

					if(params[3].equals("0")) {
						// The SMTP host, login, password and sender address come from global
						// settings; only the recipient and subject come from the profile. The
						// sender name is passed empty.
						sentText = SettingsStore.getSmtpHost();
						if(sentText.length() == 0) {
							this.form.statusItem.setText("\u0412 \u043d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0430\u0445 \u043d\u0435 \u0443\u043a\u0430\u0437\u0430\u043d SMTP \u0441\u0435\u0440\u0432\u0435\u0440");
							this.form.statusItem.setLabel("\u041e\u0448\u0438\u0431\u043a\u0430");
							return;
						}

						temp6 = SettingsStore.getSmtpLogin();
						temp7 = SettingsStore.getSmtpPass();
						temp8 = SettingsStore.getEmail();

						for(part = 1; !this.form.stopped && part <= everyPart && status == 0; ++part) {
							try {
								if(everyPart > 1) {
									this.form.statusItem.setLabel(new StringBuffer().append("\u041e\u0442\u043f\u0440\u0430\u0432\u043a\u0430 \u0421\u041c\u0421 (").append(part).append("/").append(everyPart).append(") ").toString());
								} else {
									this.form.statusItem.setLabel("\u041e\u0442\u043f\u0440\u0430\u0432\u043a\u0430 \u0421\u041c\u0421 ");
								}

								// Slices cover [window, porcij); the last part always ends at
								// textLength, so with 150 characters and size 70 the parts are
								// 0-70, 70-140 and 140-150.
								window = (part - 1) * maxSize;
								porcij = part < everyPart ? part * maxSize : textLength;
								SmsSendForm.setProcessedText(this.form, SmsSendForm.getMessageText(this.form).substring(window, porcij));
								temp3 = this.form.fillTemplate(params[4]);
								temp4 = this.form.fillTemplate(params[5]);
								temp5 = SmsSendForm.getProcessedText(this.form);
								status = this.sendEmail(sentText, temp6, temp7, "", temp8, temp3, temp4, temp5);
							} catch(Exception e) {
								status = -1;
							}
						}

						if(status == 0) {
							SmsSendForm.midlet.lastText = SmsSendForm.getMessageText(this.form);
						}
					} else {
						// Field 8 equal to "1" makes sendHttpSms encode the request and decode the
						// reply as CP1251 instead of UTF-8.
						async = params[8].equals("1");
						startTag = params[9].toLowerCase();
						endTag = params[11].toLowerCase();
						startNumber = Integer.parseInt(params[10]);
						endNumber = Integer.parseInt(params[12]);

						for(part = 1; !this.form.stopped && part <= everyPart && status == 0; ++part) {
							try {
								if(everyPart > 1) {
									this.form.statusItem.setLabel(new StringBuffer().append("\u041e\u0442\u043f\u0440\u0430\u0432\u043a\u0430 \u0421\u041c\u0421 (").append(part).append("/").append(everyPart).append(") ").toString());
								} else {
									this.form.statusItem.setLabel("\u041e\u0442\u043f\u0440\u0430\u0432\u043a\u0430 \u0421\u041c\u0421 ");
								}
								
								window = (part - 1) * maxSize;
								porcij = part < everyPart ? part * maxSize : textLength;
								SmsSendForm.setProcessedText(this.form, SmsSendForm.getMessageText(this.form).substring(window, porcij));
								temp = this.form.fillTemplate(params[6]);
								temp2 = this.form.fillTemplate(params[7]);
								status = this.sendHttpSms(temp, temp2, async, startTag, startNumber, endTag, endNumber);
							} catch(Exception e) {
								status = -1;
								MultiME.out.println(e.toString());
							}
						}

						// The full message is stored as the last sent text only when the final
						// status is 0.
						if(status == 0) {
							SmsSendForm.midlet.lastText = SmsSendForm.getMessageText(this.form);
						}
					}
				}
			}

			public static void staticClinitSuperClone() {
				MultiME.classLoaded("g");
			}

			public static void staticSuperCleaningRoutine() {
				;
			}
		};
		this.worker.start();
	}

	/**
	 * Streams are closed before the text changes, so showing any result also ends the current
	 * exchange. After a stop, the status item keeps its previous text.
	 */
	public final void showStatus(String label, String text) {
		this.closeStreams();
		if(!this.stopped) {
			this.statusItem.setText(text);
			this.statusItem.setLabel(label);
		}
	}

	/**
	 * The finally blocks clear every reference even when a close throws, and an IOException is
	 * swallowed, so callers can call this repeatedly and treat it as final.
	 */
	public final void closeStreams() {
		try {
			try {
				if(this.outputStream != null) {
					this.outputStream.close();
				}

				if(this.inputStream != null) {
					this.inputStream.close();
				}

				if(this.dataOutput != null) {
					this.dataOutput.close();
				}

				if(this.dataInput != null) {
					this.dataInput.close();
				}
			} finally {
				this.inputStream = null;
				this.outputStream = null;
				this.dataInput = null;
				this.dataOutput = null;

				try {
					if(this.httpConnection != null) {
						this.httpConnection.close();
					} else if(this.connection != null) {
						this.connection.close();
					}
				} finally {
					this.httpConnection = null;
					this.connection = null;
				}
			}
		} catch(IOException e) {
			;
		}

	}

	/**
	 * Replaces every non-overlapping occurrence, scanning left to right, so replacing ":phone:"
	 * with "123" in "a:phone:b" gives "ab" with "123" in between. An empty source returns "". On
	 * an exception it shows a profile error and returns src unchanged.
	 */
	public final String replaceAll(String src, String pattern, String repl) {
		try {
			String s = "";
			int l = src.length();
			int i = 0;

			for(int r = 0; i < l && (r = src.indexOf(pattern, i)) >= 0; i = r + pattern.length()) {
				s = new StringBuffer().append(s).append(src.substring(i, r)).append(repl).toString();
			}

			if(i < l) {
				s = new StringBuffer().append(s).append(src.substring(i, l)).toString();
			}

			return s;
		} catch(Exception e) {
			midlet.showError(new StringBuffer().append(TextUtils.getErrorMessage(e)).append("\n\u041f\u0440\u043e\u0432\u0435\u0440\u044c\u0442\u0435 \u043f\u0440\u0430\u0432\u0438\u043b\u044c\u043d\u043e\u0441\u0442\u044c \u0437\u0430\u043f\u043e\u043b\u043d\u0435\u043d\u0438\u044f \u043f\u0440\u043e\u0444\u0438\u043b\u044f!").toString());
			return src;
		}
	}

	/**
	 * Fills the placeholders of a profile template. :nik: uses the first phonebook name only when
	 * the phonebook is not empty.
	 */
	public final String fillTemplate(String text) {
		if(SettingsStore.phonebookSize > 0) {
			text = this.replaceAll(text, ":nik:", SettingsStore.phoneNames[0]);
		}

		text = this.replaceAll(text, ":prefix:", this.prefix);
		text = this.replaceAll(text, ":phone:", this.phone);
		// :shpref: is the prefix without its first character, so a prefix "+12" yields "12"; a
		// prefix must hold at least one character here.
		text = this.replaceAll(text, ":shpref:", this.prefix.substring(1));
		// The part text is substituted last, so placeholder-like sequences inside the user's
		// message are left as typed.
		text = this.replaceAll(text, ":text:", this.processedText);
		return text;
	}

	/**
	 * These static accessors are the path by which the worker thread reads and writes the form's
	 * private state.
	 */
	public static final String setOperation(SmsSendForm form, String s) {
		return form.operation = s;
	}

	public static final OutputStream setOutputStream(SmsSendForm form, OutputStream x) {
		return form.outputStream = x;
	}

	public static final OutputStream getOutputStream(SmsSendForm form) {
		return form.outputStream;
	}

	public static final InputStream setInputStream(SmsSendForm form, InputStream x) {
		return form.inputStream = x;
	}

	public static final InputStream getInputStream(SmsSendForm form) {
		return form.inputStream;
	}

	public static final String getOperation(SmsSendForm form) {
		return form.operation;
	}

	public static final DataOutputStream setDataOutput(SmsSendForm form, DataOutputStream x) {
		return form.dataOutput = x;
	}

	public static final DataInputStream setDataInput(SmsSendForm form, DataInputStream x) {
		return form.dataInput = x;
	}

	public static final DataOutputStream getDataOutput(SmsSendForm form) {
		return form.dataOutput;
	}

	public static final DataInputStream getDataInput(SmsSendForm form) {
		return form.dataInput;
	}

	public static final String[] getMonthNames() {
		return monthNames;
	}

	public static final String getPhoneNumber(SmsSendForm form) {
		return form.phoneNumber;
	}

	public static final int setProfileIndex(SmsSendForm form, int x) {
		return form.profileIndex = x;
	}

	public static final String setPrefix(SmsSendForm form, String x) {
		return form.prefix = x;
	}

	public static final String setPhone(SmsSendForm form, String x) {
		return form.phone = x;
	}

	public static final String getPrefix(SmsSendForm form) {
		return form.prefix;
	}

	public static final int getProfileIndex(SmsSendForm form) {
		return form.profileIndex;
	}

	public static final String getMessageText(SmsSendForm form) {
		return form.messageText;
	}

	public static final String setProcessedText(SmsSendForm form, String x) {
		return form.processedText = x;
	}

	public static final String getProcessedText(SmsSendForm form) {
		return form.processedText;
	}

	public static void staticClinitSuperClone() {
		MultiME.classLoaded("e");
		// Rebuilds the month table that the static initializer also creates.
		monthNames = new String[]{"JAN", "FEB", "MAR", "APR", "MAY", "JUN", "JUL", "AUG", "SEP", "OCT", "NOV", "DEC"};
	}

	public static void staticSuperCleaningRoutine() {
		// Drops the shared midlet reference; forms must not be constructed afterwards until it is
		// set again.
		midlet = null;
	}
}
