/*
 * Builds and drives the agent's screens: the main menu, the contact list, the contact and group
 * menus, chat history, the message and SMS editors, the privacy lists, the settings forms, the hot
 * key editor, and the about, traffic and status screens. Every screen, the current selection and
 * the shared commands live in static fields. Each show method creates or refreshes its screen,
 * attaches a new AgentUi as listener and displays it. commandAction finds the source screen by
 * comparing the Displayable with those fields by reference, then routes to the next screen. The
 * contact list sets selectedContact and selectedGroup, and the contact menu, message list, message
 * box and SMS form then read them. loadIcons must fill icons and statusIcons before any screen
 * that draws icons is shown.
 */
package agent;

import java.io.IOException;
import java.util.Vector;

import app.core.InputForm;
import app.settings.Settings;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.game.Sprite;

import multime.FakeMIDlet;
import multime.MultiME;

/**
 * Instances carry no state of their own. Each screen gets a fresh AgentUi, and since every screen
 * and selection sits in a static field, any instance can handle an event from any screen.
 */
public class AgentUi implements CommandListener, ItemNavigator {

	/**
	 * Number of 16-pixel tiles cut from the status strip in loadIcons. statusIcons is indexed by
	 * session state and by contact status, so those values must stay below 5.
	 */
	public static final int STATUS_ICON_COUNT = 5;
	/**
	 * Used in showContactMenu as a bound on the contact's groupId, not as a count of members.
	 * Contacts whose groupId is at most 20 get the move, rename, visibility and ignore rows.
	 */
	public static final int GROUP_SIZE_LIMIT = 20;
	/**
	 * The screen fields also serve as identities in commandAction. An event is handled only if its
	 * Displayable is the very object held in one of these fields, so a field set to null stops
	 * that screen's events from matching.
	 */
	static ItemListCanvas mainMenu;
	static ItemListCanvas settingsMenu;
	static ItemListCanvas contactList;
	static ItemListCanvas contactMenu;
	static ItemListCanvas messageList;
	static Form aboutForm;
	static ItemListCanvas statusMenu;
	static ItemListCanvas trafficForm;
	static ItemListCanvas mailList;
	static ItemListCanvas groupMenu;
	static ItemListCanvas listsMenu;
	/**
	 * Set when a contact row is chosen, by the contact command and by the privacy lists. The
	 * contact menu, message list, message box, SMS form and hot key action 7 read it. Each contact
	 * list rebuild sets it back to null.
	 */
	static Contact selectedContact;
	static Group selectedGroup;
	/**
	 * Passed as the third argument of MrimMessage.sendMessage when the message box sends. It is
	 * reset to 0 after a send and before an editor opens from the contact list.
	 */
	static int pendingIndex;
	static String agentAddress;
	static String emptyText;
	static int sessionFlag;
	/**
	 * Text of the last message copied from the message list. It stays null until the first copy,
	 * and the paste command does nothing while it is null.
	 */
	static String pastedText;
	/**
	 * The MESSAGES.UNREAD value seen on the last contact list rebuild. A sound plays only when a
	 * new, nonzero value differs from it, so repeated rebuilds with the same count stay silent.
	 */
	static int unreadCount;
	static Command exitCommand;
	static Command backCommand;
	static Command menuCommand;
	static Command selectCommand;
	static Command saveCommand;
	static Command answerCommand;
	static Command deleteCommand;
	static Command translitCommand;
	static Command smsCommand;
	static Command helpCommand;
	static Command mailCommand;
	static Command groupCommand;
	static Command contactCommand;
	static Command listsCommand;
	static Command copyCommand;
	static Command pasteCommand;
	static Command addCommand;
	static Command updateCommand;
	static Command okCommand;
	/**
	 * Indexed by status value 0 to 4. Slot 4 is used for contacts whose status is -1 or whose
	 * authFlags bit 1 is set.
	 */
	static Image[] statusIcons;
	/**
	 * 45 slots, filled in loadIcons from a strip of 16-pixel tiles. The ICON_ constants below
	 * index into it.
	 */
	static Image[] icons;

	private static final int ICON_LOCK = 0;
	private static final int ICON_DISCONNECT = 18;
	private static final int ICON_CONTACTS = 17;
	private static final int ICON_CONNECT = 16;
	private static final int ICON_TRAFFIC = 23;
	private static final int ICON_EXIT = 27;
	private static final int ICON_ADD = 2;
	private static final int ICON_ABOUT = 4;
	private static final int ICON_SETTINGS = 3;
	private static final int ICON_NEW_MESSAGE = 35;
	private static final int ICON_GROUP_OPEN = 5;
	private static final int ICON_GROUP_CLOSED = 10;
	/**
	 * Values 1 to 3 are also the row ids of the status menu, the argument of
	 * MrimMessage.setStatusFlags and indexes into statusIcons.
	 */
	public static final int STATUS_OFFLINE = 0;
	private static final int STATUS_ONLINE = 1;
	private static final int STATUS_AWAY = 2;
	private static final int STATUS_INVISIBLE = 3;

	/**
	 * Mode of the last privacy list shown. commandAction uses it to decide what Back does and how
	 * a row id maps to a contact.
	 */
	public static int menuMode;
	static TextBox messageBox;
	static Form smsForm;
	static Form settingsForm;
	/**
	 * Tells commandAction which save branch applies to settingsForm: 1 for connection, 2 for
	 * interface, 4 for notification. It starts at -1, which matches no branch.
	 */
	static int settingsMode;
	/**
	 * Modes of showListMenu. On the top list (mode 0), a row's id becomes the next mode: id 3
	 * lists contacts with flag 8, id 2 contacts with flag 4, and id 1 the pending contacts.
	 */
	public static final int MODE_CONTACTS = 0;
	public static final int MODE_HIDDEN = 1;
	public static final int MODE_BLOCKED = 2;
	public static final int MODE_GROUPS = 3;
	public static final int MODE_ALL = 4;
	
	// Settings keys
	public static final int OPTION_10 = 10; // account form, first field
	public static final int OPTION_11 = 11; // account form, second field
	public static final int OPTION_21 = 21; // request port
	public static final int OPTION_22 = 22; // request host
	public static final int OPTION_23 = 23; // auto-connect
	public static final int OPTION_24 = 24; // connection type
	
	public static final int OPTION_31 = 31; // date on splash screen
	public static final int OPTION_32 = 32; // full screen
	public static final int OPTION_33 = 33; // group contacts
	public static final int OPTION_34 = 34; // only connected contacts
	public static final int OPTION_35 = 35; // contact list sort order
	public static final int OPTION_36 = 36; // only non-empty groups
	public static final int OPTION_37 = 37; // row height by icon
	public static final int OPTION_38 = 38; // backlight time in seconds
	public static final int OPTION_39 = 39; // manual backlight
	public static final int OPTION_40 = 40; // small chat font
	public static final int OPTION_41 = 41; // show smileys
	public static final int OPTION_42 = 42; // save history
	public static final int OPTION_43 = 43;
 
	public static final int CHOICE_0 = 0;
	public static final int CHOICE_1 = 1;
	public static final int OPTION_51 = 51; // message sound
	public static final int OPTION_52 = 52; // message volume
	public static final int OPTION_54 = 54; // contact connect sound
	public static final int OPTION_55 = 55; // contact connect volume
	public static final int OPTION_56 = 56; // vibration
	public static final int OPTION_57 = 57; // message sound file
	public static final int OPTION_58 = 58; // contact connect sound file

	private static ItemListCanvas keysMenu;
	/**
	 * -1 while the list of keys is shown. While the action list is shown, it holds the key slot
	 * being edited.
	 */
	private static int keyIndex;
	/**
	 * The order must match the cases in handleMenuAction: index 1 is the main menu, and so on up
	 * to 8, the lock. It must also match the values stored in ItemListCanvas.hotKeyActions.
	 */
	private static String[] actionNames;
	
	/**
	 * Flipped by hot key action 6.
	 */
	public static boolean nightMode;

	static {
		// staticClinitSuperClone repeats these same assignments, including this classLoaded call.
		MultiME.classLoaded("agent.f");
		mainMenu = null;
		settingsMenu = null;
		contactList = null;
		contactMenu = null;
		messageList = null;
		aboutForm = null;
		statusMenu = null;
		trafficForm = null;
		mailList = null;
		groupMenu = null;
		listsMenu = null;
		selectedContact = null;
		selectedGroup = null;
		pendingIndex = 0;
		// Used as the title of the main menu canvas.
		agentAddress = "Агент@mail.ru";
		emptyText = new String();
		sessionFlag = 0;
		pastedText = null;
		unreadCount = 0;
		exitCommand = new Command("Выход", Command.EXIT, 1);
		backCommand = new Command("Назад", Command.BACK, 1);
		menuCommand = new Command("Меню", Command.BACK, 1);
		selectCommand = new Command("Выбрать", Command.OK, 1);
		saveCommand = new Command("Сохранить", Command.OK, 1);
		answerCommand = new Command("Ответ", Command.OK, 1);
		deleteCommand = new Command("Удалить", Command.OK, 1);
		translitCommand = new Command("Транслит", Command.ITEM, 1);
		smsCommand = new Command("СМС", Command.ITEM, 1);
		helpCommand = new Command("Справочник", Command.ITEM, 1);
		mailCommand = new Command("Письма", Command.ITEM, 1);
		groupCommand = new Command("Группа...", Command.ITEM, 1);
		contactCommand = new Command("Контакт...", Command.ITEM, 1);
		listsCommand = new Command("Списки...", Command.ITEM, 1);
		copyCommand = new Command("Копировать", Command.ITEM, 1);
		pasteCommand = new Command("Вставить", Command.ITEM, 1);
		addCommand = new Command("Добавить", Command.ITEM, 1);
		updateCommand = new Command("Обновить", Command.ITEM, 1);
		okCommand = new Command("OK", Command.OK, 1);
		// Only the array is allocated here. loadIcons fills it and also creates icons, which stays
		// null until then.
		statusIcons = new Image[STATUS_ICON_COUNT];
		menuMode = 0;
		messageBox = null;
		smsForm = null;
		settingsForm = null;
		settingsMode = -1;
		keysMenu = null;
		keyIndex = -1;
		actionNames = new String[] { "Нет", "Меню", "Контакт-лист",
				"Настройки", "Весь экран", "Перекл. отключенных",
				"Тихий режим", "Анкета", "Блокировка" };
		nightMode = false;
	}
	
	/**
	 * The canvas is created once, but its rows are rebuilt on every call because they depend on
	 * whether the session is running. Row ids are fixed action codes read in commandAction, and id
	 * 2 (change status) appears in both branches with the icon of the current state.
	 */
	public static synchronized void showMainMenu() {
		if (mainMenu == null) {
			mainMenu = new ItemListCanvas(agentAddress, false);
			mainMenu.setCommandListener(new AgentUi());
			mainMenu.setSoftCommand(selectCommand);
		}
		mainMenu.clearItems();
		if (PacketSession.isRunning()) {
			mainMenu.addImageItem(icons[ICON_LOCK], "Заблокировать", 0);
			mainMenu.addImageItem(icons[ICON_DISCONNECT], "Отключиться", 1);
			mainMenu
					.addImageItem(statusIcons[PacketSession.state],
							"Сменить статус", 2);
			mainMenu.addImageItem(icons[ICON_ADD], "Найти контакт", 3);
			// The handler treats a BACK-type command as a return to the contact list only while
			// running, and an EXIT-type command as shutdown. Swapping the two keeps each mode with
			// exactly one of them.
			mainMenu.removeCommand(exitCommand);
			mainMenu.addCommand(backCommand);
		} else {
			mainMenu.addImageItem(icons[ICON_CONNECT], "Подключиться", 4);
			mainMenu
					.addImageItem(statusIcons[PacketSession.state],
							"Сменить статус", 2);
			mainMenu.addImageItem(icons[ICON_CONTACTS], "Контакт-лист", 10);
			mainMenu.removeCommand(backCommand);
			mainMenu.addCommand(exitCommand);
		}
		mainMenu.addImageItem(icons[ICON_SETTINGS], "Настройки", 5);
		mainMenu.addImageItem(icons[ICON_TRAFFIC], "Трафик", 6);
		mainMenu.addImageItem(icons[ICON_ABOUT], "О программе", 7);
		mainMenu.addImageItem(icons[ICON_EXIT], "Выход", 8);
		mainMenu.show();
	}

	/**
	 * Checks run in priority order: a pending new message, then a phone entry, then unknown status
	 * or the auth bit, then the high-bit flag, then the plain status. Any exception, such as a
	 * status beyond statusIcons, returns null.
	 */
	private static Image contactIcon(Contact contact) {
		Image icon = null;
		try {
			// Holding the contact's lock keeps the checks consistent against other code that also
			// synchronizes on the contact while changing it.
			synchronized (contact) {
				if (contact.flagged) {
					icon = icons[ICON_NEW_MESSAGE];
				} else if (contact.address.compareTo("phone") == 0) {
					icon = icons[34];
				} else if (contact.status == -1 || (contact.authFlags & 1) != 0) {
					icon = statusIcons[4];
				} else if ((contact.status & 0x80000000) != 0) {
					// The high bit is a flag on top of the status. Subtracting 0x80000000
					// clears it, so 0x80000002 gives status icon 2.
					icon = statusIcons[contact.status - 0x80000000];
				} else {
					icon = statusIcons[contact.status];
				}
			}
		} catch (Exception e) {
		}
		return icon;
	}

	// Returns 1 when the added contact is online
	private static int appendContact(Contact contact, int index) {
		int bgColor = 0;
		if ((contact.flags & 4) != 0) {
			// i am invisible for
			bgColor = ItemListCanvas.highlightColor;
		} else if ((contact.flags & 8) != 0) {
			// i am always visible
			bgColor = ItemListCanvas.selectionColor;
		}
		contactList.addItemAt(bgColor, contactIcon(contact), contact.name,
				index);
		// Only the ungrouped branch of showContactList adds this result to its online count.
		if (contact.status > 0) {
			return 1;
		}
		return 0;
	}

	/**
	 * Rebuilds the whole list on every call. alternateMode only changes the argument passed to
	 * show, from 1 to 2. Any exception during the rebuild falls back to the main menu.
	 */
	public static synchronized void showContactList(boolean alternateMode) {
		if (contactList == null) {
			contactList = new ItemListCanvas("Контакт-лист",
					Settings.getBool(OPTION_32, false));
			contactList.setCommandListener(new AgentUi());
			contactList.setNavigator(new AgentUi());
			contactList.setWrap(false);
			contactList.addCommand(menuCommand);
			contactList.setSoftCommand(selectCommand);
			contactList.addCommand(answerCommand);
			contactList.addCommand(smsCommand);
			contactList.addCommand(listsCommand);
		}
		try {
			// Sorting must come first. The grouped loop below walks contacts in one pass and
			// expects each group's contacts to be adjacent and in the same order as the groups. A
			// contact out of that order ends its group's run early.
			ContactManager.sortContacts();
			// The canvas is frozen while rows are cleared and re-added, and unfrozen only after
			// the header is set.
			contactList.freeze();
			contactList.clearItems();
			selectedContact = null;
			selectedGroup = null;
			// The mail command is present only while mail is queued. showMail empties the queue,
			// so the command disappears on the next rebuild.
			if (PacketSession.messages.size() > 0) {
				contactList.addCommand(mailCommand);
			} else {
				contactList.removeCommand(mailCommand);
			}

			int index = 0;
			String unreadS = (String) PacketSession.properties
					.get("MESSAGES.UNREAD");
			if (unreadS != null) {
				// A non-numeric value throws here and lands in the catch below, which shows the
				// main menu instead of the list.
				int unread = Integer.parseInt(unreadS);
				if ((unread != 0) && (unread != unreadCount)) {
					ContactManager.playSound2(0);
				}
				unreadCount = unread;
			}

			if (ContactManager.getContactCount() > 0) {
				// When set, offline contacts are dropped, except those that are flagged or in a
				// group with an id above 100.
				boolean hideOffline = Settings.getBool(OPTION_34, false);
				if (Settings.getBool(OPTION_33, true)) {
					// contactIdx is shared across all groups. Each group consumes the run of
					// contacts whose groupId equals its id and stops at the first contact of
					// another group.
					int contactIdx = 0;
					int contactCount = ContactManager.getContactCount();
					Group group;
					Contact contact;
					// Group i gets the header id -(i + 1), so group 0 is -1 and group 2 is -3.
					// commandAction reverses this with -id - 1.
					for (int i = 0; i < ContactManager.getGroupCount(); i++) {
						group = ContactManager.getGroup(i);
						// Groups with an id above 100 are shown only when they hold contacts.
						// OPTION_36 extends that rule to every group.
						if (((group.id <= 100) || (group.contactCount != 0))
								&& ((Settings.getBool(OPTION_36, false) == false) || (group.contactCount != 0))) {
							// Groups with an id above 100 show only the total, such as "(4)".
							// Others show online/total, such as "(2/7)".
							String info = "(" + (group.id > 100 ? ""
									: group.onlineCount + "/")
									+ group.contactCount + ")";
							// In grouped mode the header count adds each shown group's
							// onlineCount, whether or not the group is expanded or offline
							// contacts are hidden.
							index += group.onlineCount;
							// group headers use negative ids
							contactList.addItemAt(ItemListCanvas.ALIGN_RIGHT,
									group.expanded ? icons[ICON_GROUP_OPEN]
											: icons[ICON_GROUP_CLOSED], group.name
											+ info, -(i + 1));
							// contactIdx advances past every contact of the group, even ones that
							// are filtered out or belong to a collapsed group. That way the next
							// group starts right after this run.
							while (contactIdx < contactCount) {
								contact = ContactManager.getContact(contactIdx);
								if (contact.groupId == group.id) {
									if (hideOffline == false || contact.status > 0
											|| group.id > 100 || contact.flagged) {
										if (group.expanded) {
											appendContact(contact,
													contactIdx);
										}
									}
								} else {
									break;
								}
								contactIdx++;
							}
						}
					}

				} else {
					Contact contact;
					for (int i = 0; i < ContactManager.getContactCount(); i++) {
						contact = ContactManager.getContact(i);
						// The non-short-circuit | evaluates every operand but gives the same
						// result as ||. A contact is listed when offline contacts are shown, or it
						// is online, in a group above 100, or flagged.
						if (!hideOffline | contact.status > 0 | contact.groupId > 100
								| contact.flagged) {
							index += appendContact(contact, i);
						}
					}
				}

			}
			
			// Example: 3 online of 10 contacts, 2 unread and 45 KB of traffic give "3/10-2 45Кб "
			// followed by ByteCodec.getKb(). With no unread messages, the "-2" part is empty.
			String subunread = unreadCount != 0 ? "-" + String.valueOf(unreadCount) : new String();
			
			
			String pokaz = new String(String.valueOf(index) + "/"
					+ String.valueOf(ContactManager.getContactCount()) + subunread + " "
					+ String.valueOf(TrafficCounter.getTotalKb()) + "Кб "
					+ String.valueOf(ByteCodec.getKb()));
			
			contactList.setHeaderText(pokaz, statusIcons[PacketSession.state]);

			contactList.unfreeze();
			contactList.show(alternateMode ? 2 : 1);
		} catch (Exception e) {
			showMainMenu();
		}

	}
	
	/**
	 * Called by the canvas as focus moves and when it shows a rebuilt list. Negative ids are group
	 * headers and get the group command, others get the contact command. Each command is removed
	 * again when focus leaves, and the other kind's is removed too, as a rebuild replaces the rows
	 * without telling which had the focus.
	 */
	public void itemFocusChanged(ItemListCanvas itemListCanvas, int itemId, boolean focused) {
		try {
			// First drops the command of the other kind: contactCommand for a header, groupCommand
			// for a contact. Then it adds or removes the matching one according to focused.
			itemListCanvas.removeCommand(itemId < 0 ? contactCommand : groupCommand);
			Command contactCmd;
			if (itemId < 0) {
				contactCmd = groupCommand;
				if (focused) {
					itemListCanvas.addCommand(contactCmd);
				} else {
					itemListCanvas.removeCommand(contactCmd);
				}
			} else {
				contactCmd = contactCommand;
				if (focused) {
					itemListCanvas.addCommand(contactCmd);
				} else {
					itemListCanvas.removeCommand(contactCmd);
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Builds a new canvas on every call. Each queued entry is expected as sender, '|', subject,
	 * split at the first '|': "a@b|Hi" gives "От: a@b" and "Тема: Hi". Both rows carry the entry's
	 * index as id.
	 */
	public static synchronized void showMail() {
		String msgtext;
		int t;
		JAgent.light.setState(255);
		mailList = new ItemListCanvas("Письма", false);
		mailList.setCommandListener(new AgentUi());
		mailList.addCommand(backCommand);
		mailList.setMode(1);
		// Vector methods lock the vector itself, so holding that lock across the loop and
		// removeAllElements keeps another thread from adding an entry that would be cleared
		// without being shown.
		synchronized (PacketSession.messages) {
			for (int i = 0; i < PacketSession.messages.size(); i++) {
				msgtext = (String) PacketSession.messages.elementAt(i);
				t = msgtext.indexOf('|');
				mailList.addTextWithAlign(ItemListCanvas.ALIGN_RIGHT, "От: "
						+ msgtext.substring(0, t), i);
				mailList.addTextWithAlign(0,
						"Тема: " + msgtext.substring(t + 1) + "\n", i);
			}
			PacketSession.messages.removeAllElements();
		}
		mailList.show();
	}

	/**
	 * Always builds a new canvas. In modes 1 to 3, the row ids are indexes into pendingContacts or
	 * contacts, and commandAction resolves them again by mode.
	 */
	public static void showListMenu(int mode) {
		JAgent.light.setState(255);
		menuMode = mode;
		listsMenu = new ItemListCanvas("Списки", false);
		switch (mode) {
		case MODE_CONTACTS:
			listsMenu.setSoftCommand(selectCommand);
			listsMenu.addImageItem(icons[ICON_ADD], "Я всегда видим...", 3);
			listsMenu.addImageItem(icons[6], "Я всегда невидим...", 2);
			listsMenu.addImageItem(icons[39], "Игнорировать...", 1);
			break;
		case MODE_HIDDEN:
			listsMenu.addCommand(deleteCommand);
			// If reading the vectors throws, the list shows whatever rows were added before the
			// exception.
			try {
				for (int i = 0; i < ContactManager.pendingContacts.size(); i++) {
					Contact hiddenContact = (Contact) ContactManager.pendingContacts
							.elementAt(i);
					listsMenu.addTextItem(hiddenContact.name, i);
				}
			} catch (Exception e) {
			}
			break;
		case MODE_BLOCKED:
			listsMenu.addCommand(deleteCommand);
			try {
				for (int i = 0; i < ContactManager.contacts.size(); i++) {
					Contact blockedContact = (Contact) ContactManager.contacts
							.elementAt(i);
					if ((blockedContact.flags & 4) != 0) {
						listsMenu.addTextItem(blockedContact.name, i);
					}
				}
			} catch (Exception e) {
			}
			break;
		case MODE_GROUPS:
			listsMenu.addCommand(deleteCommand);
			try {
				for (int i = 0; i < ContactManager.contacts.size(); i++) {
					Contact alwaysVisibleContact = (Contact) ContactManager.contacts
							.elementAt(i);
					if ((alwaysVisibleContact.flags & 8) != 0) {
						listsMenu.addTextItem(alwaysVisibleContact.name, i);
					}
				}
			} catch (Exception e) {
			}
		}
		listsMenu.setCommandListener(new AgentUi());
		listsMenu.addCommand(backCommand);
		listsMenu.show();
	}

	/**
	 * Built once and kept until Back in commandAction sets it to null. Row ids 0 to 4 select the
	 * account, connection, interface, hot key and notification screens.
	 */
	public static void showSettings() {
		if (settingsMenu == null) {
			settingsMenu = new ItemListCanvas("Настройки", false);
			settingsMenu.addImageItem(icons[12], "Учетная запись", 0);
			settingsMenu.addImageItem(icons[13], "Подключение", 1);
			settingsMenu.addImageItem(icons[14], "Интерфейс", 2);
			settingsMenu.addImageItem(icons[21], "Горяч.клавиши", 3);
			settingsMenu.addImageItem(icons[15], "Оповещение", 4);
			settingsMenu.addImageItem(icons[24], "*Стоимость", 5);
			settingsMenu.setCommandListener(new AgentUi());
			settingsMenu.setRightCommand(backCommand);
			settingsMenu.setSoftCommand(selectCommand);
		}
		settingsMenu.show();
	}

	/**
	 * Built afresh for selectedContact on every call, as its name and flags may have changed since.
	 */
	public static synchronized void showContactMenu() {
		JAgent.light.setState(255);
		{
			contactMenu = new ItemListCanvas(selectedContact.name, false);
			// Contacts in group 103 have no message or delete row but get an add row (id 9). Row
			// ids are the case labels in the contactMenu branch of commandAction.
			if (selectedContact.groupId != 103) {
				contactMenu.addImageItem(icons[29], "Сообщение", 0);
			}
			if (selectedContact.phones.length() != 0) {
				contactMenu.addImageItem(icons[33], "СМС", 1);
			}
			if ((selectedContact.authFlags & 0x1000000) != 0) {
				contactMenu.addImageItem(icons[31], "Авторизовать", 2);
			}
			if ((selectedContact.authFlags & 1) != 0) {
				contactMenu.addImageItem(icons[17],
						"Запрос авторизации", 3);
			}
			if (selectedContact.groupId != 102) {
				contactMenu.addImageItem(icons[9], "Анкета", 4);
			}
			if (selectedContact.groupId == 103) {
				contactMenu.addImageItem(icons[ICON_ADD], "Добавить", 9);
			}
			contactMenu.addImageItem(icons[7], "История", 5);
			if (selectedContact.groupId <= GROUP_SIZE_LIMIT) {
				contactMenu.addImageItem(icons[28], "Переместить", 6);
				contactMenu.addImageItem(icons[11],
						"Переименовать", 7);
			}
			if (selectedContact.groupId != 103) {
				contactMenu.addImageItem(icons[6], "Удалить", 8);
			}
			if (selectedContact.groupId <= GROUP_SIZE_LIMIT) {
				// Icon 41 marks the row whose flag is already set (bit 8 for always visible, bit 4
				// for always invisible), and icon 40 marks one that is not set.
				contactMenu
						.addImageItem(
								icons[(selectedContact.flags & 8) != 0 ? 41
										: 40], "Я всегда видим для...", 10);
				contactMenu
						.addImageItem(
								icons[(selectedContact.flags & 4) != 0 ? 41
										: 40], "Я всегда невидим для...", 11);
				if ((selectedContact.flags & 16) == 0) {
					contactMenu.addImageItem(icons[39], "Игнорировать", 12);
				}
			}
			contactMenu.setCommandListener(new AgentUi());
			contactMenu.addCommand(backCommand);
			contactMenu.setSoftCommand(selectCommand);
		}
		contactMenu.show();
	}

	/**
	 * Uses okCommand as its soft command, and commandAction checks for okCommand rather than
	 * selectCommand on this screen.
	 */
	public static void showGroupMenu() {
		JAgent.light.setState(255);
		groupMenu = new ItemListCanvas("Группа: " + selectedGroup.name, false);
		groupMenu.setCommandListener(new AgentUi());
		groupMenu.addCommand(backCommand);
		groupMenu.setSoftCommand(okCommand);
		groupMenu.addImageItem(icons[ICON_ADD], "Добавить контакт", 0);
		groupMenu.addImageItem(icons[36], "Добавить", 1);
		groupMenu.addImageItem(icons[37], "Переименовать", 2);
		groupMenu.addImageItem(icons[38], "Удалить", 3);
		groupMenu.show();
	}

	/**
	 * Rebuilt on every call. selectLast asks the canvas to select item -2 before it is shown.
	 */
	public static synchronized void showMessageList(
			boolean selectLast) {
		messageList = new ItemListCanvas(selectedContact.name, Settings
				.getBool(OPTION_32, false));
		messageList.freeze();
		// Clearing the flag before contactIcon runs means the header shows the contact's status
		// instead of the new-message icon.
		selectedContact.flagged = false;
		messageList.setHeaderText(selectedContact.name,
				contactIcon(selectedContact));
		Vector vMessages = selectedContact.messages;
		if (Settings.getBool(OPTION_40, false)) {
		}
		// Each message adds two rows, a label and the text, both with the message's index as id,
		// so the copy command can fetch the message by the selected id.
		if (vMessages.size() > 0) {
			for (int i = 0; i < vMessages.size(); i++) {
				MrimMessage currentMessage = (MrimMessage) vMessages
						.elementAt(i);
				// Outgoing messages (hasMessageId) are labelled "Я" with the status in parentheses
				// unless it is a space, and incoming ones use the contact name. Example: outgoing,
				// status 'd', time "12:01" gives "Я(d)(12:01): ".
				messageList.addWrappedText(
						currentMessage.hasMessageId ?
								ItemListCanvas.ALIGN_RIGHT
								: ItemListCanvas.highlightColor,
						(currentMessage.hasMessageId ? "Я"
								+ (currentMessage.status == ' ' ? ""
										: "(" + currentMessage.status + ")")
								: selectedContact.name)
								+ "("
								+ currentMessage.time + "): ", i, Settings
								.getBool(OPTION_40, false), false);

				messageList.addWrappedText(
						ItemListCanvas.ZERO_OFFSET,
						currentMessage.text,
						i,
						Settings.getBool(OPTION_40, false),
						Settings
								.getBool(
										OPTION_41,
										false));
			}
			// Mode 1 is set only when there is at least one message.
			messageList.setMode(1);
		}

		messageList.setCommandListener(new AgentUi());
		messageList.addCommand(backCommand);
		messageList.setSoftCommand(answerCommand);
		messageList.addCommand(menuCommand);
		messageList.addCommand(copyCommand);
		messageList.setWrap(false);

		if (selectLast) {
			messageList.selectItem(-2);
		}
		messageList.unfreeze();
		messageList.show(1);
	}

	/**
	 * Runs the garbage collector first so the free figure reflects reclaimable memory. Shifting by
	 * 10 turns bytes into KB: 2097152 becomes 2048.
	 */
	public static void showAbout() {
		Runtime runtime = Runtime.getRuntime();
		runtime.gc();
		int free = (int) (runtime.freeMemory() >> 10);
		int total = (int) (runtime.totalMemory() >> 10);
		aboutForm = new Form("О программе");
		if (StatusCanvas.splashImage != null) {
			aboutForm.append(StatusCanvas.splashImage);
		}
		aboutForm
				.append("Версия "
						+ ((FakeMIDlet) JAgent.instance)
								.getAppProperty("MIDlet-Version")
						+ "\nАвторы: Developer (developer@author.example)"
						+ "\nГрафика: Designer"
						+ "\nСпасибо: Tester One, Tester Two, Tester Three, Tester Four"
						+ "\nhttp://author.example");
		String platform = "None";
		// Maps the platform code from JAgent.light to a label. Code 4 and any unknown code give
		// "None".
		switch (JAgent.light.getPlatform()) {
		case 1:
			platform = "Siemens";
			break;
		case 2:
			platform = "Nokia";
			break;
		case 3:
			platform = "Motorola";
			break;
		case 5:
			platform = "Samsung";
			break;
		case 6:
			platform = "LG";
			break;
		case 7:
			platform = "MIDP2";
			break;
		default:
			platform = "None";
		}
		aboutForm.append("\nСистема: " + platform + "\nВсего " + total
				+ " Кб.\nСвободно " + free + " Кб.");
		aboutForm.setCommandListener(new AgentUi());
		aboutForm.addCommand(backCommand);
		aboutForm.addCommand(updateCommand);
		JAgent.display.setCurrent(aboutForm);
	}

	/**
	 * Row ids 1 to 3 equal the state values, so commandAction compares the chosen id directly with
	 * PacketSession.state.
	 */
	public static void showStatusMenu() {
		statusMenu = new ItemListCanvas("Сменить статус", false);
		statusMenu.addImageItem(statusIcons[1], "Подключен", 1);
		statusMenu.addImageItem(statusIcons[2], "Отошел", 2);
		statusMenu.addImageItem(statusIcons[3], "Невидим", 3);
		statusMenu.addCommand(backCommand);
		statusMenu.setSoftCommand(selectCommand);
		statusMenu.setCommandListener(new AgentUi());
		statusMenu.show();
	}

	/**
	 * Integer division rounds down: 1500 bytes is shown as 1 Кб.
	 */
	public static void showTraffic() {
		trafficForm = new ItemListCanvas("Трафик", false);
		int inb = TrafficCounter.inBytes;
		int outb = TrafficCounter.outBytes;
		trafficForm.addText("Сессия:" + "\nПередано:" + "\n" + inb + " байт"
				+ "\n" + (inb / 1024) + " Кб" + "\nПринято:" + "\n" + outb
				+ " байт" + "\n" + (outb / 1024) + " Кб", 1);

		trafficForm.setSoftCommand(backCommand);
		trafficForm.setMode(1);
		trafficForm.setCommandListener(new AgentUi());
		trafficForm.show();
	}

	/**
	 * MultiME.previewCommandAction gets the event first, and when it returns true nothing else
	 * runs. Otherwise the branch is picked by which screen field d is.
	 */
	public void commandAction(Command command, Displayable d) {
		if (MultiME.previewCommandAction(this, command, d)) {
			// event used in preview
		} else if (d == mainMenu) {
			if (command.getCommandType() == Command.BACK
					&& PacketSession.isRunning()) {
				showContactList(false);
			} else if (command.getCommandType() == Command.EXIT) {
				JAgent.shutdown();
			} else if (command.getCommandType() == Command.OK) {
				// The cases are the row ids given in showMainMenu.
				switch (mainMenu.getSelectedId()) {
				case 0:
					StatusCanvas.lock();
					break;
				case 1:
					PacketSession.stop();
					showMainMenu();
					break;
				case 2:
					showStatusMenu();
					break;
				case 3:
					ContactSearch.showSearchForm();
					break;
				case 4:
					PacketSession.start();
					break;
				case 5:
					showSettings();
					break;
				case 6:
					showTraffic();
					break;
				case 7:
					showAbout();
					break;
				case 8:
					JAgent.shutdown();
					break;
				case 9:
					ContactManager.showNewContactForm();
					break;
				case 10:
					if (ContactManager.contacts.size() > 0) {
						showContactList(false);
					}
				}
			}
		} else if (d == contactList) {
			// menuCommand is also BACK-type, so both Menu and Back lead here. Setting contactList
			// to null makes the next showContactList create a new canvas.
			if (command.getCommandType() == Command.BACK) {
				JAgent.light.setState(0xFF);
				showMainMenu();
				contactList = null;
			} else if (command == selectCommand && contactList.items.size() > 0) {
				int selIdx = contactList.getSelectedId();
				// A non-negative id is a contact index. A negative id is a group header, which
				// toggles the group's expansion and rebuilds the list.
				if (selIdx >= 0) {
					JAgent.light.setState(0xFF);
					selectedContact = ContactManager.getContact(selIdx);
					if (selectedContact == null) {
						return;
					}
					if (selectedContact.messages.size() != 0) {
						showMessageList(true);
					} else {
						// Opens an editor only when the contact has no history. Otherwise the
						// history opens with its last item selected.
						pendingIndex = 0;
						// An address without '@' is a phone contact, so it goes straight to the SMS
						// form.
						if (selectedContact.address.indexOf('@') < 0) {
							showSmsForm(true);
						} else {
							showMessageBox(null);
						}
					}
				} else {
					// negative ids are group headers
					int groupIndex = -selIdx - 1;
					Group group = ContactManager.getGroup(groupIndex);
					group.expanded = !group.expanded;
					showContactList(false);
				}
			} else if (command == smsCommand) {
				JAgent.light.setState(0xFF);
				showSmsForm(false);
			} else if (command == mailCommand) {
				showMail();
			} else if (command == contactCommand) {
				// The contact command is present only while a contact row has focus, so the
				// selected id here is a contact index.
				selectedContact = ContactManager.getContact(contactList
						.getSelectedId());
				showContactMenu();
			} else if (command == groupCommand) {
				// Header ids encode the index in the group list, as in the select branch.
				selectedGroup = ContactManager
						.getGroup(-contactList.getSelectedId() - 1);
				// Only groups with an id below 20 open the group menu.
				if (selectedGroup.id < 20) {
					showGroupMenu();
				}
			} else if (command == listsCommand) {
				showListMenu(0);
			}
		} else if (d == settingsMenu) {
			// Setting settingsMenu to null makes showSettings rebuild the menu next time.
			if (command == backCommand) {
				showMainMenu();
				settingsMenu = null;
			} else {
				switch (settingsMenu.getSelectedId()) {
				case 0:
					AccountListScreen.open();
					break;
				case 1:
					showConnectionSettings();
					break;
				case 2:
					showInterfaceSettings();
					break;
				case 3:
					showKeysMenu(-1);
					break;
				case 4:
					showNotificationSettings();
				}
			}
		} else if (d == settingsForm) {
			// Items are read by position, so each case must follow the append order in its show
			// method. Back also reaches the reset below, which discards the form and returns to
			// the settings menu.
			if (command == saveCommand) {
				switch (settingsMode) {
				case 0:
					Settings.setString(OPTION_10,
							((TextField) settingsForm.get(0)).getString());
					Settings.setString(OPTION_11,
							((TextField) settingsForm.get(1)).getString());
					break;
				case 1:
					Settings.setInt(OPTION_24,
							((ChoiceGroup) settingsForm.get(0))
									.getSelectedIndex());
					Settings.setString(OPTION_21,
							((TextField) settingsForm.get(1)).getString());
					Settings.setString(OPTION_22,
							((TextField) settingsForm.get(2)).getString());

					boolean[] f1 = new boolean[1];
					((ChoiceGroup) settingsForm.get(3))
							.getSelectedFlags(f1);
					Settings.setBool(OPTION_23, f1[0]);
					break;
				case 2:
					boolean[] flags = new boolean[4];
					((ChoiceGroup) settingsForm.get(0)).getSelectedFlags(flags);
					Settings.setBool(OPTION_31, flags[0]);
					Settings.setBool(OPTION_32, flags[1]);
					Settings.setBool(OPTION_37, flags[2]);
					// Reads the value back from Settings, so the canvas row height setting follows
					// what was just stored.
					ItemListCanvas.clampHeight = Settings.getBool(OPTION_37,
							true);
					((ChoiceGroup) settingsForm.get(1)).getSelectedFlags(flags);
					Settings.setBool(OPTION_33, flags[0]);
					Settings.setBool(OPTION_34, flags[1]);
					Settings.setBool(OPTION_36, flags[2]);
					Settings.setInt(OPTION_35,
							((ChoiceGroup) settingsForm.get(2))
									.getSelectedIndex());
					String timeout = ((TextField) settingsForm.get(3))
							.getString();
					// An empty or non-numeric timeout keeps the stored one.
					try {
						Settings.setInt(OPTION_38, Integer.parseInt(timeout));
					} catch (NumberFormatException e) {
					}
					((ChoiceGroup) settingsForm.get(4)).getSelectedFlags(flags);
					Settings.setBool(OPTION_39, flags[0]);
					// Stored in seconds and applied in milliseconds: 5 becomes 5000.
					JAgent.light.timeout = Settings.getInt(OPTION_38, 5) * 1000;
					((ChoiceGroup) settingsForm.get(5)).getSelectedFlags(flags);
					Settings.setBool(OPTION_40, flags[0]);
					Settings.setBool(OPTION_41, flags[1]);
					Settings.setBool(OPTION_42, flags[2]);
					Settings.setBool(OPTION_43, flags[3]);
					ItemListCanvas.setSmilesEnabled(Settings.getBool(
							OPTION_41, false));
					// Re-sorts so a change of sort order shows on the next contact list rebuild.
					ContactManager.sortContacts();
					break;
				case 4:
					Settings.setInt(OPTION_51,
							((ChoiceGroup) settingsForm.get(0))
									.getSelectedIndex());
					Settings.setInt(OPTION_52,
							((Gauge) settingsForm.get(1)).getValue());
					Settings.setString(OPTION_57,
							((TextField) settingsForm.get(2)).getString());
					Settings.setInt(OPTION_56,
							((ChoiceGroup) settingsForm.get(3))
									.getSelectedIndex());
					Settings.setInt(OPTION_54,
							((ChoiceGroup) settingsForm.get(4))
									.getSelectedIndex());
					Settings.setInt(OPTION_55,
							((Gauge) settingsForm.get(5)).getValue());
					Settings.setString(OPTION_58,
							((TextField) settingsForm.get(6)).getString());
				}
			}
			settingsForm = null;
			showSettings();
		} else if (d == contactMenu) {
			// The BACK and select checks are independent ifs. A BACK command does not match
			// selectCommand, so it only navigates.
			if (command.getCommandType() == Command.BACK) {
				showContactList(false);
				contactMenu = null;
			}
			if (command == selectCommand) {
				switch (contactMenu.getSelectedId()) {
				case 0:
					showMessageBox(null);
					break;
				case 1:
					showSmsForm(true);
					break;
				case 2:
					MrimMessage.clearUnreadFlag();
					break;
				case 3:
					MrimMessage.sendMessage(selectedContact,
							MrimMessage.buildGreeting(), 12);
					break;
				case 4:
					ContactSearch.searchByEmail(selectedContact.address);
					break;
				case 5:
					showMessageList(false);
					break;
				case 6:
					ContactManager.showMoveContactList();
					break;
				case 7:
					new InputForm(2, JAgent.display, new ContactManager(),
							"Переименование", selectedContact.name, InputForm.MODE_OK_CANCEL, true);
					break;
				case 8:
					InputForm.show(1, JAgent.display, new ContactManager(),
							"Удаление", "Вы действительно хотите удалить контакт: "
									+ selectedContact.name, InputForm.MODE_OK_CANCEL);
					break;
				case 9:
					ContactManager.showAddContactForm(selectedContact.address,
							selectedContact.name);
					break;
				case 10:
					MrimMessage.updateGroup(8);
					break;
				case 11:
					MrimMessage.updateGroup(4);
					break;
				case 12:
					MrimMessage.updateGroup(16);
				}
			}
		} else if (d == messageBox) {
			// Back goes to the contact menu, not to the list.
			if (command.getCommandType() == Command.BACK) {
				showContactMenu();
			}
			if (command == answerCommand) {
				// Sends with the current pendingIndex, resets it, and then shows the history with
				// its last item selected.
				MrimMessage.sendMessage(selectedContact,
						messageBox.getString(), pendingIndex);
				pendingIndex = 0;
				showMessageList(true);
			}
			if (command == pasteCommand && pastedText != null) {
				// Appends at the end of the text. pastedText is null until something has been
				// copied, and then nothing is pasted.
				messageBox.insert(pastedText, messageBox.size());
			}
		} else if (d == smsForm) {
			if (command == backCommand) {
				showContactList(false);
			} else if (command == answerCommand) {
				String number;
				// The form's layout depends on selectedContact. When it is set, item 0 is a
				// ChoiceGroup of the contact's numbers. When it is null, item 0 is a free
				// TextField for the number.
				if (selectedContact != null) {
					ChoiceGroup phones = (ChoiceGroup) smsForm.get(0);
					number = phones.getString(phones.getSelectedIndex());
					MrimMessage.sendSms(selectedContact, number,
							((TextField) smsForm.get(1)).getString());
					showMessageList(true);
				} else {
					number = ((TextField) smsForm.get(0)).getString();
					if (number.length() > 0) {
						// Example: "+7123" becomes "7123", and "8123" becomes "7123". An empty
						// number is sent as it is.
						if (number.charAt(0) == '+') {
							number = number.substring(1);
						} else if (number.charAt(0) == '8') {
							number = "7" + number.substring(1);
						}
					}
					MrimMessage.sendSms(null, number,
							((TextField) smsForm.get(1)).getString());
					showContactList(false);
				}
				smsForm = null;
			} else if (command == translitCommand) {
				TextField smsText = (TextField) smsForm.get(1);
				smsText.setString(MrimMessage.transliterate(smsText.getString()));
			} else if (command == helpCommand) {
				Directory.openPhoneBook();
			}
		} else if (d == messageList) {
			// The selected id is a message index, because both rows of a message carry it.
			if (command == copyCommand) {
				int selIdx = messageList.getSelectedId();
				MrimMessage selMsg = (MrimMessage) selectedContact.messages
						.elementAt(selIdx);
				pastedText = selMsg.text;
			} else {
				// Every command other than copy sets messageList to null after navigating, so the
				// next showMessageList builds a new canvas.
				JAgent.light.setState(0xFF);
				if (command == answerCommand) {
					showMessageBox(null);
				} else if (command == backCommand) {
					showContactList(false);
				} else if (command == menuCommand) {
					showContactMenu();
				}
				messageList = null;
			}
		} else if (d == aboutForm) {
			// Any exception from platformRequest is ignored, and the main menu is shown in every
			// case.
			if (command == updateCommand) {
				try {
					((FakeMIDlet) JAgent.instance)
							.platformRequest("http://author.example/java/JMailAgent.jar");
				} catch (Exception ex) {
				}
			}
			showMainMenu();
			aboutForm = null;
		} else if (d == statusMenu) {
			// The status is sent only when it differs from the current one. The status menu stays
			// on screen after selecting, and only other commands return to the main menu.
			if (command == selectCommand) {
				int sts = statusMenu.getSelectedId();
				if (sts != PacketSession.state) {
					MrimMessage.setStatusFlags(sts);
				}
			} else {
				showMainMenu();
			}
		} else if (d == trafficForm) {
			trafficForm = null;
			showMainMenu();
		} else if (d == mailList) {
			showContactList(false);
			mailList = null;
		} else if (d == groupMenu) {
			// groupMenu becomes null after every command, including the OK actions.
			if (command == backCommand)
				showContactList(false);
			if (command == okCommand) {
				switch (groupMenu.getSelectedId()) {
				case 0:
					ContactManager.showNewContactForm();
					break;
				case 1:
					new InputForm(3, JAgent.display, new ContactManager(),
							"Добавить группу", "Новая группа", InputForm.MODE_OK_CANCEL, true);
					break;
				case 2:
					new InputForm(4, JAgent.display, new ContactManager(),
							"Переименовать группу", selectedGroup.name, InputForm.MODE_OK_CANCEL, true);
					break;
				case 3:
					InputForm.show(5, JAgent.display, new ContactManager(),
							"Удалить группу", "Вы действительно хотите удалить группу: "
									+ selectedGroup.name, InputForm.MODE_OK_CANCEL);
					break;
				}
			}
			groupMenu = null;
		} else if (d == listsMenu) {
			// From the top list, Back returns to the contact list. From a sublist, Back returns to
			// the top list.
			if (command == backCommand) {
				if (menuMode == 0) {
					showContactList(false);
					listsMenu = null;
				} else {
					showListMenu(0);
				}
			} else {
				// Only the top list has selectCommand, so its row id becomes the next mode. In a
				// sublist the delete command resolves the row to a contact according to menuMode,
				// then calls MrimMessage.updateGroup(0).
				if (command == selectCommand) {
					showListMenu(listsMenu.getSelectedId());
				} else {
					int idx = listsMenu.getSelectedId();
					try {
						switch (menuMode) {
						case MODE_HIDDEN:
							selectedContact = (Contact) ContactManager.pendingContacts
									.elementAt(idx);
							break;
						case MODE_BLOCKED:
							selectedContact = ContactManager.getContact(idx);
							break;
						case MODE_GROUPS:
							selectedContact = ContactManager.getContact(idx);
							break;
						}
						MrimMessage.updateGroup(0);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		} else if (d == keysMenu) {
			// Back from the action list returns to the key list, and Back from the key list
			// returns to the settings menu.
			if (command == backCommand) {
				if (keyIndex < 0) {
					showSettings();
					keysMenu = null;
				} else {
					showKeysMenu(-1);
				}
			} else if (command == selectCommand) {
				if (keyIndex < 0) {
					keyIndex = keysMenu.getSelectedId();
					showKeysMenu(keyIndex);
				} else {
					// hotKeyActions holds, per hot key, an index into actionNames (0 to 8).
					ItemListCanvas.hotKeyActions[keyIndex] = keysMenu
							.getSelectedId();
					keyIndex = -1;
					showKeysMenu(keyIndex);
				}
			}
		}
	}

	/**
	 * The alert returns to the current screen afterwards, unless that screen is the StatusCanvas
	 * or another alert, in which case it returns to the main menu. A timeout of -2 is
	 * Alert.FOREVER, so the user must dismiss the alert.
	 */
	public static void showAlert(String title, String text) {
		Displayable cm = JAgent.display.getCurrent();
		if (cm instanceof StatusCanvas || cm instanceof Alert) {
			cm = mainMenu;
		}
		Alert msg = new Alert(title, text, null, AlertType.ALARM);
		msg.setTimeout(-2);
		JAgent.display.setCurrent(msg, cm);
		JAgent.light.setState(255);
	}

	/**
	 * Cuts 16x16 tiles from two strips: five status icons at x = 16 * i, and as many general icons
	 * as the second strip's width allows. A 720-pixel strip gives 45 tiles, which fills the array
	 * exactly, so the strip must be no wider than that.
	 */
	public static void loadIcons() {
		Image iconsImg = null;
		try {
			iconsImg = MultiME.createImage("/res/status.png", "agent.f");
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		for (int i = 0; i < STATUS_ICON_COUNT; i++) {
			int statusIconWidth = 16;
			int statusIconHeight = 16;
			statusIcons[i] = Image.createImage(iconsImg, 16 * i, 0,
					statusIconWidth, statusIconHeight, Sprite.TRANS_NONE);
		}
		try {
			iconsImg = MultiME.createImage("/res/icons2.png", "agent.f");
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		int iconWidth = 16;

		int iconsListWidth = iconsImg.getWidth();
		int iconsCount = iconsListWidth / iconWidth;
		icons = new Image[45];
		for (int i = 0; i < iconsCount; i++) {
			icons[i] = Image.createImage(iconsImg, 16 * i, 0, iconWidth,
					16, Sprite.TRANS_NONE);
		}
		iconsImg = null;
	}

	/**
	 * initialText becomes the box's starting text, and the box holds at most 300 characters. A
	 * contact whose address is "phone" gets no box, and the current screen stays.
	 */
	private void showMessageBox(String initialText) {
		// A phone contact gets no message box.
		if (selectedContact.address.compareTo("phone") != 0) {
			messageBox = new TextBox("Сообщение для " + selectedContact.name,
					initialText, 300,
					TextField.ANY | TextField.INITIAL_CAPS_SENTENCE);
			messageBox.setCommandListener(new AgentUi());
			messageBox.addCommand(backCommand);
			messageBox.addCommand(answerCommand);
			messageBox.addCommand(pasteCommand);
			JAgent.display.setCurrent(messageBox);
		} else {
			return;
		}
	}

	/**
	 * With phoneSelect false, the form has a free number field (20 characters). Otherwise it
	 * offers the contact's numbers. If the contact has no numbers and is not a phone entry,
	 * nothing is shown.
	 */
	private void showSmsForm(boolean phoneSelect) {
		if (!phoneSelect) {
			smsForm = new Form("Отправка СМС");
			smsForm.append(new TextField("Номер", new String(), 20,
					TextField.PHONENUMBER));
			smsForm.append(new TextField("Текст", "", 160,
					TextField.ANY | TextField.INITIAL_CAPS_SENTENCE));
			smsForm.setCommandListener(new AgentUi());
			smsForm.addCommand(backCommand);
			smsForm.addCommand(answerCommand);
			smsForm.addCommand(translitCommand);
			smsForm.addCommand(helpCommand);
			JAgent.display.setCurrent(smsForm);
		} else if (selectedContact.address.compareTo("phone") == 0
				|| selectedContact.phones.length() > 0) {
			// phone numbers are comma-separated
			String name = selectedContact.phones;
			int search = -1;
			int prev = 0;
			Vector phones = new Vector();
			// Splits on commas: "111,222" gives "111" and "222". Only a comma found at an index
			// above 0 ends the loop, so ",111" stays a single entry ",111".
			while ((search = name.indexOf(',', prev)) > 0) {
				phones.addElement(name.substring(prev, search));
				prev = search + 1;
			}
			phones.addElement(name.substring(prev));
			String[] phonesArr = null;
			phonesArr = new String[phones.size()];
			for (int i = 0; i < phones.size(); i++) {
				phonesArr[i] = (String) phones.elementAt(i);
			}
			phones = null;
			smsForm = new Form("СМС для " + selectedContact.name);
			smsForm.append(new ChoiceGroup("Номер", Choice.POPUP, phonesArr,
					null));
			smsForm.append(new TextField("Текст", "", 160, TextField.ANY
					| TextField.INITIAL_CAPS_SENTENCE));
			smsForm.setCommandListener(new AgentUi());
			smsForm.addCommand(backCommand);
			smsForm.addCommand(answerCommand);
			smsForm.addCommand(translitCommand);
			JAgent.display.setCurrent(smsForm);
		}
	}

	/**
	 * Item order (0 mode, 1 port, 2 host, 3 auto-connect) must match save case 1 in commandAction.
	 */
	private static void showConnectionSettings() {
		settingsForm = new Form("Подключение");
		ChoiceGroup connectionMode = new ChoiceGroup("Тип соединения",
				Choice.EXCLUSIVE);
		connectionMode.append("Socket", null);
		connectionMode.append("Stream", null);
		int conMode = Settings.getInt(OPTION_24, 0);
		connectionMode.setSelectedIndex(conMode, true);
		settingsForm.append(connectionMode);
		settingsForm
				.append(new TextField("Порт запроса", Settings.getString(
						OPTION_21, "2042"),
						5, TextField.NUMERIC));
		settingsForm.append(new TextField("IP запроса", Settings.getString(
				OPTION_22, "mrim.mail.ru"), 20, TextField.URL));
		ChoiceGroup otherParam = new ChoiceGroup("Разное",
				Choice.MULTIPLE);
		otherParam.append("Автоподключение", null);
		otherParam.setSelectedIndex(0, Settings.getBool(OPTION_23, false));
		settingsForm.append(otherParam);
		settingsForm.setCommandListener(new AgentUi());
		settingsForm.addCommand(backCommand);
		settingsForm.addCommand(saveCommand);
		settingsMode = 1;
		JAgent.display.setCurrent(settingsForm);
	}

	/**
	 * Item order (0 general flags, 1 contact list flags, 2 sort order, 3 backlight seconds, 4
	 * manual backlight, 5 chat flags) must match save case 2.
	 */
	private static void showInterfaceSettings() {
		settingsForm = new Form("Интерфейс");
		ChoiceGroup windowsParam = new ChoiceGroup("Разное",
				Choice.MULTIPLE);
		windowsParam.append("дата на заставке", null);
		windowsParam.append("во весь экран", null);
		windowsParam.append("высота строки по иконке", null);
		windowsParam.setSelectedIndex(0,
				Settings.getBool(OPTION_31, false));
		windowsParam.setSelectedIndex(1,
				Settings.getBool(OPTION_32, false));
		windowsParam.setSelectedIndex(2,
				Settings.getBool(OPTION_37, true));
		settingsForm.append(windowsParam);
		ChoiceGroup contactListOptions = new ChoiceGroup(
				"Контакт-лист", Choice.MULTIPLE);
		contactListOptions.append("группировать", null);
		contactListOptions.append("только подключенные", null);
		contactListOptions.append("только непустые группы", null);
		contactListOptions.setSelectedIndex(0,
				Settings.getBool(OPTION_33, true));
		contactListOptions.setSelectedIndex(1,
				Settings.getBool(OPTION_34, false));
		contactListOptions.setSelectedIndex(2,
				Settings.getBool(OPTION_36, false));
		settingsForm.append(contactListOptions);
		ChoiceGroup listSort = new ChoiceGroup(
				"Сортировать контакт-лист", Choice.EXCLUSIVE);
		listSort.append("по статусу", null);
		listSort.append("по имени", null);
		listSort.setSelectedIndex(Settings.getInt(OPTION_35, 1), true);
		settingsForm.append(listSort);
		String timeout = Integer.toString(Settings.getInt(OPTION_38, 5));
		settingsForm
				.append(new TextField("Время подсветки (в секундах)", timeout, 5, TextField.NUMERIC));
		ChoiceGroup manual = new ChoiceGroup(
				"Ручная подсветка (клавиша *)", Choice.MULTIPLE);
		manual.append("Да", null);
		manual.setSelectedIndex(0, Settings.getBool(OPTION_39, false));
		settingsForm.append(manual);
		ChoiceGroup chat = new ChoiceGroup("Чат",
				Choice.MULTIPLE);
		chat.append("мелкий шрифт", null);
		chat.append("показывать смайлы", null);
		chat.append("сохранять историю", null);
		chat.setSelectedIndex(0, Settings.getBool(OPTION_40, false));
		chat.setSelectedIndex(1, Settings.getBool(OPTION_41, false));
		chat.setSelectedIndex(2, Settings.getBool(OPTION_42, false));
		settingsForm.append(chat);
		settingsForm.setCommandListener(new AgentUi());
		settingsForm.addCommand(backCommand);
		settingsForm.addCommand(saveCommand);
		settingsMode = 2;
		JAgent.display.setCurrent(settingsForm);
	}

	/**
	 * Item order (0 message sound, 1 volume, 2 file, 3 vibration, 4 connect sound, 5 volume, 6
	 * file) must match save case 4. Both gauges run from 0 to 10.
	 */
	private static void showNotificationSettings() {
		settingsForm = new Form("Оповещение");
		ChoiceGroup messages = new ChoiceGroup("Сообщения",
				Choice.EXCLUSIVE);
		messages.append("Нет", null);
		messages.append("Гудок", null);
		messages.append("Мелодия", null);
		messages.setSelectedIndex(Settings.getInt(OPTION_51, 0), true);
		settingsForm.append(messages);
		Gauge messagesVolume = new Gauge("Громкость", true, 10,
				Settings.getInt(OPTION_52, 5));
		settingsForm.append(messagesVolume);
		settingsForm.append(new TextField("Имя файла", Settings.getString(
				OPTION_57, "message.wav"),
				20, TextField.ANY));
		ChoiceGroup msgVibration = new ChoiceGroup("Вибрация",
				Choice.EXCLUSIVE);
		msgVibration.append("Нет", null);
		msgVibration.append("Да", null);
		msgVibration.append("Если блокирован", null);
		msgVibration.setSelectedIndex(Settings.getInt(OPTION_56, 0), true);
		settingsForm.append(msgVibration);
		ChoiceGroup contactLogon = new ChoiceGroup(
				"Подключение контакта", Choice.EXCLUSIVE);
		contactLogon.append("Нет", null);
		contactLogon.append("Гудок", null);
		contactLogon.append("Мелодия", null);
		contactLogon.setSelectedIndex(Settings.getInt(OPTION_54, 0),true);
		settingsForm.append(contactLogon);
		Gauge logonVolume = new Gauge("Громкость", true, 10, Settings.getInt(
				OPTION_55, 5));
		settingsForm.append(logonVolume);
		settingsForm.append(new TextField("Имя файла", Settings.getString(
				OPTION_58, "online.wav"),
				20, TextField.ANY));
		settingsForm.setCommandListener(new AgentUi());
		settingsForm.addCommand(backCommand);
		settingsForm.addCommand(saveCommand);
		settingsMode = 4;
		JAgent.display.setCurrent(settingsForm);
	}

	/**
	 * A keyIdx of 0 or above lists the actions for that key. A negative keyIdx lists the seven
	 * keys with their current actions. The key rows map to hotKeyActions slots 0 to 6.
	 */
	private static void showKeysMenu(int keyIdx) {
		if (keyIdx >= 0) {
			keysMenu = new ItemListCanvas("Действия", false);
			for (int i = 0; i < actionNames.length; i++) {
				keysMenu.addTextItem(actionNames[i], i);
			}
			// Recording the key here lets the next select store the chosen action in
			// hotKeyActions[keyIndex].
			keyIndex = keyIdx;
		} else {
			keysMenu = new ItemListCanvas("Клавиши", false);
			keysMenu.addTextItem("*: "
					+ actionNames[ItemListCanvas.hotKeyActions[0]], 0);
			keysMenu.addTextItem("0: "
					+ actionNames[ItemListCanvas.hotKeyActions[1]], 1);
			keysMenu.addTextItem("#: "
					+ actionNames[ItemListCanvas.hotKeyActions[2]], 2);
			keysMenu.addTextItem("1: "
					+ actionNames[ItemListCanvas.hotKeyActions[3]], 3);
			keysMenu.addTextItem("3: "
					+ actionNames[ItemListCanvas.hotKeyActions[4]], 4);
			keysMenu.addTextItem("7: "
					+ actionNames[ItemListCanvas.hotKeyActions[5]], 5);
			keysMenu.addTextItem("9: "
					+ actionNames[ItemListCanvas.hotKeyActions[6]], 6);
			keyIndex = -1;
		}
		keysMenu.setCommandListener(new AgentUi());
		keysMenu.addCommand(backCommand);
		keysMenu.setSoftCommand(selectCommand);
		keysMenu.show();
	}

	/**
	 * idx is a hot key slot from 0 to 6. The stored action 0 ("Нет") matches no case and does
	 * nothing.
	 */
	public static void handleMenuAction(int idx) {
		switch (ItemListCanvas.hotKeyActions[idx]) {
		case 1:
			showMainMenu();
			break;
		case 2:
			showContactList(false);
			break;
		case 3:
			showSettings();
			break;
		case 4:
			// Toggles full screen and applies it at once to the current screen when that screen is
			// a Canvas, then sets it current again.
			Settings.setBool(OPTION_32,!Settings.getBool(OPTION_32, false));
			Displayable cmp = JAgent.display.getCurrent();
			if (cmp instanceof Canvas) {
				((Canvas) cmp).setFullScreenMode(Settings.getBool(OPTION_32,
						false));
				JAgent.display.setCurrent(cmp);
			}
			break;
		case 5:
			Settings.setBool(OPTION_34,
					!Settings.getBool(OPTION_34, false));
			showContactList(false);
			break;
		case 6:
			nightMode = !nightMode;
			break;
		case 7:
			// Runs only when a contact is selected and its address has '@' after the first
			// character.
			if (selectedContact != null && selectedContact.address.indexOf('@') > 0) {
				ContactSearch.searchByEmail(selectedContact.address);
			}
			break;
		case 8:
			StatusCanvas.lock();
		}
	}

	/**
	 * Resets every static field to the same values as the static block. statusIcons becomes a new,
	 * empty array while icons keeps its tiles, so loadIcons must run again before any status icon
	 * is drawn.
	 */
	public static void staticClinitSuperClone() {
		MultiME.classLoaded("agent.f");
		mainMenu = null;
		settingsMenu = null;
		contactList = null;
		contactMenu = null;
		messageList = null;
		aboutForm = null;
		statusMenu = null;
		trafficForm = null;
		mailList = null;
		groupMenu = null;
		listsMenu = null;
		selectedContact = null;
		selectedGroup = null;
		pendingIndex = 0;
		agentAddress = "Агент@mail.ru";
		emptyText = new String();
		sessionFlag = 0;
		pastedText = null;
		unreadCount = 0;
		exitCommand = new Command("Выход", Command.EXIT, 1);
		backCommand = new Command("Назад", Command.BACK, 1);
		menuCommand = new Command("Меню", Command.BACK, 1);
		selectCommand = new Command("Выбрать", Command.OK, 1);
		saveCommand = new Command("Сохранить", Command.OK, 1);
		answerCommand = new Command("Ответ", Command.OK, 1);
		deleteCommand = new Command("Удалить", Command.OK, 1);
		translitCommand = new Command("Транслит", Command.ITEM, 1);
		smsCommand = new Command("СМС", Command.ITEM, 1);
		helpCommand = new Command("Справочник", Command.ITEM, 1);
		mailCommand = new Command("Письма", Command.ITEM, 1);
		groupCommand = new Command("Группа...", Command.ITEM, 1);
		contactCommand = new Command("Контакт...", Command.ITEM, 1);
		listsCommand = new Command("Списки...", Command.ITEM, 1);
		copyCommand = new Command("Копировать", Command.ITEM, 1);
		pasteCommand = new Command("Вставить", Command.ITEM, 1);
		addCommand = new Command("Добавить", Command.ITEM, 1);
		updateCommand = new Command("Обновить", Command.ITEM, 1);
		okCommand = new Command("OK", Command.OK, 1);
		statusIcons = new Image[STATUS_ICON_COUNT];
		menuMode = 0;
		messageBox = null;
		smsForm = null;
		settingsForm = null;
		settingsMode = -1;
		keysMenu = null;
		keyIndex = -1;
		actionNames = new String[] { "Нет", "Меню", "Контакт-лист",
				"Настройки", "Весь экран", "Перекл. отключенных",
				"Тихий режим", "Анкета", "Блокировка" };
		nightMode = false;
	}

	/**
	 * Sets object references to null and numbers to 0, while actionNames keeps its array. After
	 * this, staticClinitSuperClone and loadIcons must run before any screen is shown again.
	 */
	public static void staticSuperCleaningRoutine() {
		mainMenu = null;
		settingsMenu = null;
		contactList = null;
		contactMenu = null;
		messageList = null;
		aboutForm = null;
		statusMenu = null;
		trafficForm = null;
		mailList = null;
		groupMenu = null;
		listsMenu = null;
		selectedContact = null;
		selectedGroup = null;
		pendingIndex = 0;
		agentAddress = null;
		emptyText = null;
		sessionFlag = 0;
		pastedText = null;
		unreadCount = 0;
		exitCommand = null;
		backCommand = null;
		menuCommand = null;
		selectCommand = null;
		saveCommand = null;
		answerCommand = null;
		deleteCommand = null;
		translitCommand = null;
		smsCommand = null;
		helpCommand = null;
		mailCommand = null;
		groupCommand = null;
		contactCommand = null;
		listsCommand = null;
		copyCommand = null;
		pasteCommand = null;
		addCommand = null;
		updateCommand = null;
		okCommand = null;
		statusIcons = null;
		icons = null;
		menuMode = 0;
		messageBox = null;
		smsForm = null;
		settingsForm = null;
		settingsMode = 0;
		keysMenu = null;
		keyIndex = 0;
		nightMode = false;
	}
}
