/*
 * Builds and parses the messaging packets of the agent: outgoing chat messages and SMS, incoming
 * messages and mail notices, contact and group add or modify requests, and the status change
 * request. Sending methods fill a Packet payload at computed offsets with ByteCodec and hand it to
 * PacketSession, while incoming byte arrays are length-checked before each field is read. Sent
 * chat messages wait in pending until setMessageStatus matches their id, and the last SMS waits in
 * smsMessage for reportSmsStatus. addContact and modifyContact save their arguments in static
 * fields that onAddContactResult and onModifyResult read later, so only the latest request's
 * values are there when a result arrives.
 */
package agent;

import java.util.Calendar;
import java.util.Vector;

import multime.MultiME;

public class MrimMessage {
   /**
    * Id that setMessageStatus matches delivery reports against; for sent messages it is the
    * packet's senderId.
    */
   int messageId = 0;
   Contact contact = null;
   String text = new String();
   /**
    * Display status code: 32 plain, 33 while a sent message awaits its report, 63 for a flagged
    * received message, and 35 or 88 after a report.
    */
   char status = 32;
   boolean hasMessageId = false;
   String time = new String();

   static {
      MultiME.classLoaded("agent.a");
   }

   /**
    * Sent chat messages awaiting a delivery report; every access synchronizes on the vector
    * itself.
    */
   static Vector pending = new Vector();
   /**
    * Only the most recent SMS is tracked, guarded by the class lock; a second sendSms replaces the
    * first.
    */
   static MrimMessage smsMessage = null;
   /**
    * Latin spellings for а..я, 32 entries indexed by the letter's offset within that range.
    */
   static String[] translitTable = new String[]{"a", "b", "v", "g", "d", "e", "zh", "z", "i", "j", "k", "l", "m", "n", "o", "p", "r", "s", "t", "u", "f", "x", "c", "ch", "sh", "sch", "`", "y", "'", "e", "yu", "ya"};
   /**
    * Request state written by addContact and modifyContact and read by their result handlers.
    */
   private static String contactAddress = null;
   private static String currentText = null;
   private static int flags = 0;
   private static int action = 0;
   private static String greetingPrefix = "Здравствуйте, это ";
   private static String greetingSuffix = "Пожалуйста, добавьте меня в список Ваших контактов.";

   public MrimMessage() {
   }

   /**
    * Outgoing constructor: status 33 marks the message as awaiting a delivery report.
    */
   public MrimMessage(String text, int messageId) {
      this.text = text;
      this.messageId = messageId;
      this.hasMessageId = true;
      this.status = 33;
   }

   public MrimMessage(String text, boolean flagged) {
      this.text = text;
      this.status = (char)(flagged ? 63 : 32);
   }

   /**
    * Payload is flags, then address, text and a single space, each string led by a 4-byte length,
    * so the size is 4 + (4 + address) + (4 + text) + (4 + 1) = 17 + address + text. Empty text
    * sends nothing.
    */
   public static void sendMessage(Contact contact, String text, int messageFlags) {
      if (text.length() != 0) {
         Packet packet = new Packet();
         packet.command = 4104;
         packet.payload = new byte[17 + contact.address.length() + text.length()];
         ByteCodec.writeInt(packet.payload, 0, messageFlags);
         ByteCodec.writeString(packet.payload, 4, contact.address);
         int offset = 8 + contact.address.length();
         StringBuffer buffer = new StringBuffer();

         // Each output character takes one byte, so buffer keeps the length of text and the size
         // above holds. Example: 'А' (1040) becomes 1040 - 848 = 192, 'Ё' becomes 168, 'ё' 184;
         // characters up to 255 pass through.
         for(int index = 0; index < text.length(); ++index) {
            char ch = text.charAt(index);
            // shift Cyrillic characters down into the single-byte range
            if (ch == 'Ё') {
               buffer.append((char)168);
            } else if (ch == 'ё') {
               buffer.append((char)184);
            } else if (ch > 255) {
               buffer.append((char)(ch - 848));
            } else {
               buffer.append(ch);
            }
         }

         ByteCodec.writeString(packet.payload, offset, buffer.toString());
         // Skips the 4-byte length and the text to reach the trailing space string.
         offset += 4 + text.length();
         ByteCodec.writeString(packet.payload, offset, " ");
         PacketSession.send(packet);
         // packet.senderId is read after send and becomes the id that setMessageStatus looks for.
         MrimMessage message = new MrimMessage(text, packet.senderId);
         message.contact = contact;
         // Messages sent with flag bit 8 are neither tracked for a report nor added to the
         // contact's history.
         if ((messageFlags & 8) == 0) {
            synchronized(pending) {
               pending.addElement(message);
            }

            contact.addMessage(message, false);
         }

      }
   }

   /**
    * Maps А..Я and а..я through translitTable, uppercasing the whole spelling for capitals: 'Ж'
    * (1046) gives 1046 - 848 - 192 = 6, so "ZH". Ё and ё lie outside those ranges and are handled
    * separately; other characters are copied.
    */
   public static String transliterate(String source) {
      StringBuffer buffer = new StringBuffer();

      for(int index = 0; index < source.length(); ++index) {
         char ch = source.charAt(index);
         if (ch >= 'А' && ch <= 'Я') {
            buffer.append(translitTable[ch - 848 - 192].toUpperCase());
         } else if (ch >= 'а' && ch <= 'я') {
            buffer.append(translitTable[ch - 848 - 224]);
         } else if (ch == 'Ё') {
            buffer.append("Yo");
         } else if (ch == 'ё') {
            buffer.append("yo");
         } else {
            buffer.append(ch);
         }
      }

      return buffer.toString();
   }

   /**
    * Payload is a zero int, "+" plus phone, and text, each string led by a 4-byte length: 4 + (4 +
    * 1 + phone) + (4 + text) = 13 + phone + text; offset 9 + phone is just past the phone string.
    */
   public static void sendSms(Contact contact, String phone, String text) {
      if (text.length() != 0) {
         Packet packet = new Packet();
         packet.command = 4153;
         packet.payload = new byte[13 + phone.length() + text.length()];
         ByteCodec.writeInt(packet.payload, 0, 0);
         ByteCodec.writeString(packet.payload, 4, new StringBuffer().append("+").append(phone).toString());
         int offset = 9 + phone.length();
         ByteCodec.writeString(packet.payload, offset, text.toString());
         // smsMessage is set before send, so even a report handled right after send sees this
         // message; its messageId is filled from senderId afterwards.
         MrimMessage message = new MrimMessage(text, 0);
         synchronized(MrimMessage.class) {
            smsMessage = message;
         }
         PacketSession.send(packet);
         message.messageId = packet.senderId;
      }
   }

   /**
    * Layout is message id, flags, sender with a 4-byte length and text with a 4-byte length. Each
    * length is checked against the remaining bytes before reading, and malformed input is dropped
    * without a reply.
    */
   public static void receiveMessage(byte[] data) {
      if (data == null || data.length < 16) {
         return;
      }

      int messageId = ByteCodec.readInt(data, 0);
      int messageFlags = ByteCodec.readInt(data, 4);
      int senderLength = ByteCodec.readInt(data, 8);
      // The bound leaves room for the 4-byte text length after the sender: a 20-byte packet allows
      // a sender of at most 4 bytes.
      if (senderLength < 0 || senderLength > data.length - 16) {
         return;
      }

      String sender = ByteCodec.readString(data, 12, senderLength);
      int offset = 12 + senderLength;
      int textLength = ByteCodec.readInt(data, offset);
      offset += 4;
      if (textLength < 0 || textLength > data.length - offset) {
         return;
      }

      String text = ByteCodec.readString(data, offset, textLength);
      // Unless flag bit 4 is set, the message is acknowledged with the sender and message id, 4 +
      // sender + 4 bytes.
      if ((messageFlags & 4) == 0) {
         Packet reply = new Packet();
         reply.command = 4113;
         reply.payload = new byte[8 + sender.length()];
         ByteCodec.writeString(reply.payload, 0, sender);
         ByteCodec.writeInt(reply.payload, sender.length() + 4, messageId);
         PacketSession.send(reply);
      }

      // Flag bit 1024 suppresses display entirely; bit 8 marks the stored message as flagged.
      if ((messageFlags & 1024) == 0) {
         MrimMessage message = new MrimMessage(text, (messageFlags & 8) != 0);
         Contact contact = ContactManager.findContact(sender);
         // Unknown senders with '@' after the first character are added as contacts; senders
         // without '@' get no contact and appear only as an alert.
         if (contact == null && sender.indexOf(64) > 0) {
            contact = ContactManager.addContact(sender);
         }

         Calendar now = Calendar.getInstance();
         // Calendar fields 11 and 12 are HOUR_OF_DAY and MINUTE, appended without padding, so 9
         // and 5 give "9:5".
         message.time = new StringBuffer().append(now.get(11)).append(":").append(now.get(12)).toString();
         if (contact != null) {
            contact.addMessage(message, true);
         }

         if (sender.indexOf(64) < 0) {
            AgentUi.showAlert(sender, text);
         }
      }

   }

   /**
    * Finds the first pending message with this id, sets its status from the result (0 gives 32,
    * 32774 gives 35, anything else 88), removes it, and redraws the message list only when it
    * shows that message's contact. Unknown ids are ignored.
    */
   public static void setMessageStatus(int messageId, int result) {
      synchronized(pending) {
         for(int index = 0; index < pending.size(); ++index) {
            MrimMessage message = (MrimMessage)pending.elementAt(index);
            if (message.messageId == messageId) {
               switch(result) {
               case 0:
                  message.status = 32;
                  break;
               case 32774:
                  message.status = 35;
                  break;
               default:
                  message.status = 88;
               }

               pending.removeElementAt(index);
               if (JAgent.display.getCurrent() == AgentUi.messageList && AgentUi.selectedContact == message.contact) {
                  AgentUi.showMessageList(true);
               }

               return;
            }
         }

      }
   }

   /**
    * Shows the tracked SMS text with the numeric status and forgets it; a report with no tracked
    * SMS does nothing.
    */
   public static void reportSmsStatus(int statusCode) {
      synchronized(MrimMessage.class) {
         if (smsMessage != null) {
            AgentUi.showAlert("Статус отправки СМС", new StringBuffer().append(smsMessage.text).append("\n\nСтатус: ").append(statusCode).toString());
            smsMessage = null;
         }

      }
   }

   /**
    * A length at offset 8 gives the text that follows, checked against the array size; the first 8
    * bytes are later copied unchanged into the 4126 reply.
    */
   public static void receiveMail(byte[] data) {
      if (data == null || data.length < 12) {
         return;
      }

      int length = ByteCodec.readInt(data, 8);
      if (length < 0 || length > data.length - 12) {
         return;
      }

      String body = ByteCodec.readString(data, 12, length);
      String line = null;
      String sender = new String();
      int mailFlags = 0;
      String boundary = new String();
      int position = 0;

      // header lines run until the first empty line
      while(true) {
         int index = body.indexOf(10, position);
         if (index < 0) {
            return;
         }

         line = body.substring(position, index);
         position = index + 1;
         // 58 is ':'; each value is taken from two characters after it, skipping ": ".
         index = line.indexOf(58);
         if (index > 0) {
            String header = line.substring(0, index);
            if (header.compareTo("From") == 0) {
               sender = line.substring(index + 2);
            } else if (header.compareTo("X-MRIM-Flags") == 0) {
               // Parsed as hexadecimal; a non-hex value throws NumberFormatException out of this
               // method.
               mailFlags = Integer.parseInt(line.substring(index + 2), 16);
            } else if (header.compareTo("Boundary") == 0) {
               boundary = line.substring(index + 2);
            }
         }

         if (line.length() == 0) {
            // The mail text ends two characters before the first occurrence of the boundary; if it
            // is not found end is -3 and the mail is dropped without an acknowledgement.
            int end = body.indexOf(boundary, position) - 2;
            if (end < position) {
               return;
            }

            line = body.substring(position, end);
            MrimMessage message = new MrimMessage(line, (mailFlags & 8) != 0);
            Contact contact = ContactManager.findContact(sender);
            // Unknown mail senders are always added, unlike chat senders, which need '@'.
            if (contact == null) {
               contact = ContactManager.addContact(sender);
            }

            contact.addMessage(message, true);
            Packet reply = new Packet();
            reply.command = 4126;
            reply.payload = new byte[8];

            for(index = 0; index < 8; ++index) {
               reply.payload[index] = data[index];
            }

            PacketSession.send(reply);
            return;
         }
      }
   }

   /**
    * Identifies the selected contact by address; AgentUi.selectedContact must be set.
    */
   public static void clearUnreadFlag() {
      Packet packet = new Packet(4128);
      packet.payload = new byte[4 + AgentUi.selectedContact.address.length()];
      ByteCodec.writeString(packet.payload, 0, AgentUi.selectedContact.address);
      PacketSession.send(packet);
      // Keeps the low 24 bits of `authFlags` and clears the top 8.
      AgentUi.selectedContact.authFlags &= 16777215;
   }

   /**
    * The status is recorded in PacketSession.state even offline; if the session is not running,
    * start() is called instead and nothing is written to this packet.
    */
   public static void setStatusFlags(int status) {
      Packet packet = new Packet(4130);
      packet.payload = new byte[4];
      PacketSession.state = status;
      if (PacketSession.isRunning()) {
         // Invisible goes out as online with the high bit, as in LOGIN.
         if (status == 3) {
            // Example: 3 becomes 0x80000001.
            status = 1 | Integer.MIN_VALUE;
         }

         ByteCodec.writeInt(packet.payload, 0, status);
         PacketSession.send(packet);
         AgentUi.showMainMenu();
      } else {
         PacketSession.start();
      }

   }

   /**
    * Stores an int 2, the nickname (default "USER") and a greeting naming it and the agent's
    * address, strings with 4-byte lengths, then encodes the array with Codec.encodeBytes. The
    * array is sized 12 + greeting + nickname, one byte per character.
    */
   public static String buildGreeting() {
      String nickname = ByteCodec.getStringOr(PacketSession.properties, "MRIM.NICKNAME", "USER");
      String greeting = new StringBuffer().append(greetingPrefix).append(nickname).append(" [").append(AgentUi.agentAddress).append("]. ").append(greetingSuffix).toString();
      byte[] data = new byte[12 + greeting.length() + nickname.length()];
      ByteCodec.writeInt(data, 0, 2);
      int start = 4;
      int offset = start + (4 + ByteCodec.writeString(data, start, nickname));
      offset += 4 + ByteCodec.writeString(data, offset, greeting);
      return Codec.encodeBytes(data);
   }

   /**
    * Payload is action, flags, then address, text, an empty string and the encoded greeting with
    * 4-byte lengths: 8 + 4×4 + strings = 24 + address + text + greeting.
    */
   public static void addContact(int actionCode, int flagValue, String address, String text, boolean confirm) {
      StatusCanvas.showBusy();
      Packet packet = new Packet(4121);
      String greeting = buildGreeting();
      packet.payload = new byte[24 + address.length() + text.length() + greeting.length()];
      ByteCodec.writeInt(packet.payload, 0, actionCode);
      ByteCodec.writeInt(packet.payload, 4, flagValue);
      int offset = 8;
      offset += 4 + ByteCodec.writeString(packet.payload, offset, address);
      offset += 4 + ByteCodec.writeString(packet.payload, offset, text);
      offset += 4 + ByteCodec.writeString(packet.payload, offset, "");
      offset += 4 + ByteCodec.writeString(packet.payload, offset, greeting);
      // These are saved before sending, so a reply always reads this request's values.
      contactAddress = address;
      currentText = text;
      flags = flagValue;
      // Only the group bit is kept: the visibility bits of a new contact don't change its result.
      action = actionCode & 2;
      PacketSession.send(packet);
   }

   /**
    * Codes 1 to 6 have texts; any other code, including 0, gives an empty string.
    */
   private static String errorText(int code) {
      String text = new String();
      switch(code) {
      case 1:
         text = "Переданные данные были некорректны";
         break;
      case 2:
         text = "Произошла внутренняя ошибка сервера";
         break;
      case 3:
         text = "Пользователь не существует";
         break;
      case 4:
         text = "Некорректное имя пользователя";
         break;
      case 5:
         text = "Уже есть в контакт-листе";
         break;
      case 6:
         text = "Не больше 20-ти групп";
      }

      return text;
   }

   /**
    * A nonzero code shows an alert with the saved address. On success, action 0 creates or updates
    * the contact in group 101 with the saved name, and action 2 adds a group named by the saved
    * address. Exceptions there are swallowed so the screen still refreshes: the search result if a
    * search form exists, otherwise the contact list.
    */
   public static void onAddContactResult(int code, int id) {
      String error = errorText(code);
      if (code != 0) {
         AgentUi.showAlert("Ошибка запроса", new StringBuffer().append(contactAddress).append(": ").append(error).toString());
      } else {
         try {
            if (action == 0) {
               Contact contact = ContactManager.findContact(contactAddress);
               if (contact == null) {
                  contact = new Contact(id);
                  ContactManager.contacts.addElement(contact);
               }
               // A temporary contact takes the server's id, which its later changes name.
               contact.id = id;

               contact.address = contactAddress;
               contact.name = currentText;
               contact.status = 0;
               contact.authFlags = 1;
               contact.groupId = 101;
            } else if (action == 2) {
               ContactManager.groups.addElement(new Group(id, 0, contactAddress));
            }
         } catch (Exception ignored) {
         }

         if (ContactSearch.resultForm != null) {
            ContactSearch.showResult();
         } else {
            AgentUi.showContactList(false);
         }
      }

   }

   /**
    * Payload is id, action, flags, then address, text and an empty string with 4-byte lengths: 12
    * + 3×4 + address + text = 24 + address + text. Unlike addContact, the full action code is
    * saved.
    */
   public static void modifyContact(int id, int actionCode, int flagValue, String address, String text) {
      StatusCanvas.showBusy();
      Packet packet = new Packet(4123);
      packet.payload = new byte[24 + address.length() + text.length()];
      ByteCodec.writeInt(packet.payload, 0, id);
      ByteCodec.writeInt(packet.payload, 4, actionCode);
      ByteCodec.writeInt(packet.payload, 8, flagValue);
      int offset = 12;
      offset += 4 + ByteCodec.writeString(packet.payload, offset, address);
      offset += 4 + ByteCodec.writeString(packet.payload, offset, text);
      offset += 4 + ByteCodec.writeString(packet.payload, offset, new String());
      contactAddress = address;
      currentText = text;
      flags = flagValue;
      action = actionCode;
      PacketSession.send(packet);
   }

   /**
    * Sends the selected contact's current group, address and name back, so only list membership
    * changes.
    */
   public static void updateGroup(int actionCode) {
      int effectiveAction = 0;
      // A list the contact is already on is left with action 0; any other is joined.
      if ((AgentUi.selectedContact.flags & actionCode) == 0) {
         effectiveAction = actionCode;
      }

      modifyContact(AgentUi.selectedContact.id, effectiveAction, AgentUi.selectedContact.groupId, AgentUi.selectedContact.address, AgentUi.selectedContact.name);
   }

   /**
    * On success applies the saved request to the selected contact or group: 0 saves name and group
    * and clears the list flags, moving a contact from pendingContacts to contacts; 1 removes it;
    * 4, 8 and 16 set that flag, and 16 also moves it to pendingContacts.
    */
   public static void onModifyResult(int code) {
      String error = errorText(code);
      if (code != 0) {
         AgentUi.showAlert("Ошибка запроса", new StringBuffer().append(contactAddress).append(": ").append(error).toString());
      } else {
         if (action == 0) {
            AgentUi.selectedContact.name = currentText;
            AgentUi.selectedContact.groupId = flags;
            AgentUi.selectedContact.flags = 0;
            if (ContactManager.pendingContacts.contains(AgentUi.selectedContact)) {
               ContactManager.pendingContacts.removeElement(AgentUi.selectedContact);
               ContactManager.contacts.addElement(AgentUi.selectedContact);
            }
         } else if (action == 1) {
            ContactManager.contacts.removeElement(AgentUi.selectedContact);
         } else if (action == 4) {
            // Adding works as setting a bit because updateGroup sends a list bit only while it is
            // clear.
            AgentUi.selectedContact.flags += 4;
         } else if (action == 8) {
            AgentUi.selectedContact.flags += 8;
         } else if (action == 16) {
            AgentUi.selectedContact.flags += 16;
            ContactManager.contacts.removeElement(AgentUi.selectedContact);
            ContactManager.pendingContacts.addElement(AgentUi.selectedContact);
         }

         // Bit 2 marks a group request: once it is removed, 0 renames the selected group to the
         // saved address and 1 removes the group. Example: action 3 matches no case above, becomes
         // 1 and deletes the group.
         if ((action & 2) != 0) {
            action -= 2;
            if (action == 0) {
               AgentUi.selectedGroup.name = contactAddress;
            } else if (action == 1) {
               ContactManager.groups.removeElement(AgentUi.selectedGroup);
            }
         }

         // A nonzero menuMode reopens that list menu instead of the contact list.
         if (AgentUi.menuMode != 0) {
            AgentUi.showListMenu(AgentUi.menuMode);
         } else {
            AgentUi.showContactList(false);
         }
      }

   }

   /**
    * Restores every static field to its initializer value; it must follow
    * staticSuperCleaningRoutine, which leaves pending null, before any send or status report
    * synchronizes on it again.
    */
   public static void staticClinitSuperClone() {
      MultiME.classLoaded("agent.a");
      pending = new Vector();
      smsMessage = null;
      translitTable = new String[]{"a", "b", "v", "g", "d", "e", "zh", "z", "i", "j", "k", "l", "m", "n", "o", "p", "r", "s", "t", "u", "f", "x", "c", "ch", "sh", "sch", "`", "y", "'", "e", "yu", "ya"};
      contactAddress = null;
      currentText = null;
      flags = 0;
      action = 0;
      greetingPrefix = "Здравствуйте, это ";
      greetingSuffix = "Пожалуйста, добавьте меня в список Ваших контактов.";
   }

   /**
    * Drops all static references and zeroes the request state.
    */
   public static void staticSuperCleaningRoutine() {
      pending = null;
      smsMessage = null;
      translitTable = null;
      contactAddress = null;
      currentText = null;
      flags = 0;
      action = 0;
      greetingPrefix = null;
      greetingSuffix = null;
   }
}
