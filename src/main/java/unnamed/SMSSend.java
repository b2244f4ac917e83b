/*
 * Runs an SMS sender built on the multime FakeMIDlet and FakeDisplay layer with MIDP lcdui
 * screens. The constructor loads options and the phone book, puts an unsent draft or the signature
 * into a message TextBox, and opens either that box or the settings form. Every screen sends its
 * commands to commandAction, which moves the user from the message text to phone selection, then
 * to an SmsSendForm and back, and saves settings from the OK command. startApp runs a timer task
 * that watches message length. destroyApp stops that task, stores the draft and the phone book,
 * and closes any open send streams.
 */
package unnamed;

import java.util.Timer;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import multime.FakeDisplay;
import multime.FakeMIDlet;
import multime.MultiME;

/**
 * Главный класс приложения
 */
public class SMSSend extends FakeMIDlet
        implements CommandListener{
    static {
        // Creates the shared commands once per class load. commandAction compares them with ==, so
        // a screen must carry these exact instances. Send is the only command of type OK, which
        // the dispatch order relies on.
        MultiME.classLoaded("SMSSend");
        sendCommand     = new Command("Послать",      Command.OK,     0);
        translitCommand = new Command("Транслит",     Command.SCREEN, 1);
        profilesCommand = new Command("Профили",      Command.SCREEN, 2);
        settingsCommand = new Command("Настройки",    Command.SCREEN, 3);
        infoCommand     = new Command("Информация",   Command.SCREEN, 4);
        exitCommand     = new Command("Выход",        Command.BACK,   5);
        quitCommand     = new Command("Выход",        Command.SCREEN, 0);
        backCommand     = new Command("Назад",        Command.BACK,   1);
        okCommand       = new Command("OK",           Command.SCREEN, 0);
        cancelCommand   = new Command("Отмена",       Command.BACK,   1);
    }

    //<editor-fold defaultstate="collapsed" desc="Private data">

    public  String lastText = "";
    /**
     * The display is fetched while fields are initialised, before the constructor body runs, so
     * the constructor can already call setCurrent on it.
     */
    public  FakeDisplay display  = FakeDisplay.getDisplay(this);
    public  TextBox messageBox;
    public  static Command
            sendCommand,
            translitCommand,
            infoCommand,
            exitCommand,
            profilesCommand,
            settingsCommand,
            quitCommand,
            backCommand,
            okCommand,
            cancelCommand;
    private PhoneListForm phoneList;
    private Form      settingsForm;
    private ProfileEditor   profileForm;
    private SmsSendForm     sender;
    private Timer           timer;
    private TextField   signatureField;
    private TextField   storeCountField;
    private TextField   smtpServerField;
    private TextField   emailField;
    private TextField   loginField;
    private TextField   passwordField;
    /**
     * Holds the capacity the TextBox actually granted, which can be below the requested 9999. It
     * is shared with the LengthWatcher task and the title.
     */
    private int         maxSize;
    //</editor-fold>


    public SMSSend() {
        // The static back-references are set before any form is built, so those classes can reach
        // this MIDlet from the start.
        SmsSendForm.midlet = this;
        ProfileEditor.sender = this;
        // Options and the phone book are loaded before the profile check. Default carriers are
        // added only when the store holds no profiles at all.
        SettingsStore.loadOptions();
        SettingsStore.loadPhonebook();
        // Если нет профилей,
        // создаём набор профилей по-умолчанию
        if (SettingsStore.profiles.size() == 0) {
            SettingsStore.addDefaultCarriers();
        }
        // Создаём форму выбора телефона
        phoneList = new PhoneListForm();
        sender = null;
        // Восстанавливаем неотправленное сообщение
        String  t;
        int     l;
        // l keeps only the draft's length. With the draft "Hi there", l is 8 and the text is
        // unchanged. With an empty draft and the signature "Sig", the text becomes "\nSig" and l
        // stays 0.
        t = SettingsStore.getUnsentMsg();
        if ((l = t.length()) == 0) {
            t = SettingsStore.getSignature();
            // The leading newline matches the "\n" + signature form that destroyApp checks, so an
            // untouched signature is not saved back as a draft.
            if (t.length() > 0) t = "\n"+t;
        }
        // Создаём форму набора сообшения
        messageBox = new TextBox(null, t, 9999, TextField.ANY);
        messageBox.addCommand(sendCommand);
        messageBox.addCommand(translitCommand);
        messageBox.addCommand(settingsCommand);
        messageBox.addCommand(profilesCommand);
        messageBox.addCommand(infoCommand);
        messageBox.addCommand(exitCommand);
        phoneList.addCommand(sendCommand);
        phoneList.addCommand(backCommand);
        // Назначаем слушателей
        messageBox.setCommandListener(this);
        phoneList.setCommandListener(this);
        // Выясняем макимальный размер сообщения
        maxSize = messageBox.getMaxSize();
        // The title reads length/capacity, so with l = 8 and maxSize = 9999 it shows "8/9999-1
        // СМС".
        messageBox.setTitle(""+l+"/"+maxSize+"-1 СМС");
        // The ready flag alone decides whether the first screen is the settings form or the
        // message box.
        if (SettingsStore.ready) {
            // Флаг установлен - открываем форму настроек
            showSettings();
        } else {
            // Иначе начинаем с набора сообщения
            display.setCurrent(messageBox);
        }
    }

    /**
     * MIDP can call startApp again after pauseApp. Cancelling the old timer first keeps a single
     * length watcher running.
     */
    public final void startApp() {
        // Запускаем секундомер
        if (timer != null) timer.cancel();
        timer = new Timer();
        // Создаём задачу для контроля длины набираемого сообщения
        LengthWatcher wt = new LengthWatcher(messageBox, maxSize);
        // Запускаем её
        timer.schedule(wt, 100, 100);
    }

    public final void pauseApp() {
    }

    /**
     * Runs both when the platform ends the app and from the exit branch, which calls it before
     * notifyDestroyed.
     */
    public final void destroyApp(boolean unconditional) {
        String  t;
        if (timer != null) timer.cancel();
        // Запоминаем неотправленное сообщение
        t = getMessageText();
        // An empty text, the signature alone (with or without its leading newline), or a text
        // equal to lastText is stored as an empty unsent message. startSending sets lastText to
        // "", so after sending only an edited text is kept.
        if (t.equals(lastText) ||
               t.equals(SettingsStore.getSignature())
               || t.equals("\n" + SettingsStore.getSignature())
               || t.length() == 0)
            SettingsStore.setUnsentMsg("");
        else SettingsStore.setUnsentMsg(t);
        // Cохраняем телефонную книгу
        SettingsStore.savePhonebook();
        // Only an existing send form has streams to close. Without one, nothing more is done.
        if (sender != null) sender.closeStreams();
    }

    public final void commandAction(Command command, Displayable displayable) {
        // If the multime hook reports that it handled the command, none of the branches below run.
        if (MultiME.previewCommandAction(this, command, displayable))
            return;
        try {
            // ~name: Выход
            if (command == quitCommand || command == exitCommand) {
                // destroyApp(false) saves the draft and the phone book before notifyDestroyed ends
                // the app.
                destroyApp(false);
                notifyDestroyed();
            } else
            // ~name: Настройки
            if (command == settingsCommand) {
                showSettings();
            } else
            if (command.getCommandType() == Command.OK &&
                    displayable == messageBox) {
                // Переключаемся с набора сообщения в выбор телефона
                // по любой OK команде
                phoneList.refresh();
                display.setCurrent(phoneList);
            } else
            // ~name: Профили
            if (command == profilesCommand) {
                // A new editor is built on every call, and its profileList becomes the current
                // screen.
                profileForm = new ProfileEditor();
                display.setCurrent(profileForm.profileList);
            } else
            // ~name: OK
            if (command == okCommand) {
                // Reads the fields that showSettings created. okCommand is added only to that
                // form, so the fields exist whenever this branch runs.
                SettingsStore.setSignature(signatureField.getString());
                SettingsStore.maxPhones =
                        TextUtils.parseNonNegativeInt(
                        storeCountField.getString());
                // Lowering the limit trims the stored count. For example, maxPhones 5 with
                // phonebookSize 8 gives phonebookSize 5. Raising the limit leaves the size
                // unchanged.
                if (SettingsStore.maxPhones < SettingsStore.phonebookSize)
                    SettingsStore.phonebookSize = SettingsStore.maxPhones;
                SettingsStore.setEmail(emailField.getString().trim());
                SettingsStore.setSmtpHost(smtpServerField.getString().trim());
                SettingsStore.setSmtpLogin(loginField.getString());
                SettingsStore.setSmtpPass(passwordField.getString());
                // All setters run first, and then one saveOptions call writes them together.
                SettingsStore.saveOptions();
                display.setCurrent(messageBox);
                // Dropping the form means showSettings builds a fresh one from the stored values
                // next time.
                settingsForm = null;
            } else
            // ~name: Транслит
            if (command == translitCommand) {
                messageBox.setString(
                        TextUtils.transliterate(messageBox.getString()));
            } else
            // ~name: Отмена
            if (command == cancelCommand) {
                // Cancel copies nothing from the fields, so stored settings stay as they were.
                display.setCurrent(messageBox);
            } else
            // ~name: Назад
            if (command == backCommand) {
                if (displayable == phoneList)
                    display.setCurrent(messageBox);
                else {
                    if (sender != null && displayable == sender) {
                        // While either connection is set, Back aborts the send. It sets the
                        // stopped flag, closes the streams and shows the interruption, and the
                        // form stays current. Only when neither connection is set does Back return
                        // to the message and drop the form.
                        if (sender.connection != null ||
                            sender.httpConnection != null) {
                            sender.stopped = true;
                            sender.closeStreams();
                            sender.statusItem.setLabel(null);
                            sender.statusItem.setText("Отправка прервана");
                        } else {
                            display.setCurrent(messageBox);
                            sender = null;
                        }
                    }
                }
            } else
            // ~name: Послать
            if (command == sendCommand) {
                // Reaching the else part means Send came from neither the phone list nor the
                // message box, since the OK branch above handles the box. It then only opens the
                // phone list.
                if (displayable == phoneList) {
                    // The recipient goes first in the phone book before the sender form starts its
                    // worker, which fills :nik: from the first name there.
                    phoneList.send();
                    // Здесь начинается собственно отправка сообщения
                    startSending();
                    // Пускай другие потоки тоже лучше возьмут на себя
                    // часть вычислительной задачи -
                    // отрисовку интерфейса например..
                    Thread.yield();
                } else
                    display.setCurrent(phoneList);
            } else
            // ~name: Информация
            if (command == infoCommand) {
                showInfo();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Delegates to the phone list, so the result reflects its state at the moment of the call.
     */
    public final String getRecipients() {
        return phoneList.getRecipients();
    }

    public final String getMessageText() {
        return messageBox.getString();
    }

    /**
     * Показывает форму настроек
     */
    private void showSettings() {
        // Builds a new form and new fields on every call. The fields are kept in instance fields
        // so the OK branch can read what the user typed.
        settingsForm = new Form("Настройки");

        signatureField = new TextField("Подпись (не обязательно)",
                SettingsStore.getSignature(),           55,
                TextField.ANY);
        // A NUMERIC field three characters long allows at most 999. The OK branch parses it with
        // parseNonNegativeInt.
        storeCountField = new TextField("Хранить телефонов (не обязательно)",
                String.valueOf(SettingsStore.maxPhones), 3,
                TextField.NUMERIC);
        emailField = new TextField("Ваш E-Mail (sms@mail.ru)",
                SettingsStore.getEmail(),       255,
                TextField.EMAILADDR);
        smtpServerField = new TextField("SMTP сервер (smtp.mail.ru)",
                SettingsStore.getSmtpHost(),               255,
                TextField.URL);
        StringItem si = new StringItem(null, "Аутентификация SMTP: " +
                "(если требуется)");
        loginField = new TextField("Логин",
                SettingsStore.getSmtpLogin(),   55,
                TextField.URL);
        passwordField = new TextField("Пароль",
                SettingsStore.getSmtpPass(),    55,
                TextField.PASSWORD);
        settingsForm.append(signatureField);
        settingsForm.append(storeCountField);
        settingsForm.append(emailField);
        settingsForm.append(smtpServerField);
        settingsForm.append(si);
        settingsForm.append(loginField);
        settingsForm.append(passwordField);
        settingsForm.addCommand(okCommand);
        settingsForm.addCommand(cancelCommand);
        // The form's OK and Cancel commands reach commandAction through this listener.
        settingsForm.setCommandListener(this);

        display.setCurrent(settingsForm);
    }

    /**
     * Показывает в виде диалога сообщение об ошибке
     * @param s Текст сообщения
     */
    public final void showError(String s) {
        // Used by other classes to report failures. The FOREVER timeout keeps the alert up until
        // the user dismisses it.
        Alert alert = new Alert("Ошибка");
        alert.setType(AlertType.ERROR);
        alert.setString(s);
        alert.setTimeout(Alert.FOREVER);
        display.setCurrent(alert);
    }

    /**
     * Начинает отправку сообщения
     */
    private void startSending() {
        lastText = "";
        // Recipients and text are read at this moment and handed to the new form, which replaces
        // any earlier sender reference kept here.
        sender = new SmsSendForm(getRecipients(), getMessageText());
    }

    /**
     * Показывает окно "О программе"
     */
    public final void showInfo() {
        Alert alert = new Alert("Информация");
        alert.setString("\nSMS Send v0.6.9 M\n©2005 by J. Sample\n" +
                "http://author.example\n©2007 by K. Sample\n" +
                "©г.Уфа, Башкортостан\n\n" +
                "Программа предназначена для отправки SMS через GPRS. " +
                "Профили в программе заточены под башкирских операторов: " +
                "МТС Башкортостан, СМАРТС Самара, Мегафон Волга, БашСЕЛЛ," +
                " Билайн, Сотел-Видео а так же МТС Волга и Мегафон Центр-Юг." +
                " Конфигурацию профилей можно поменять, вписав туда префиксы " +
                "другого оператора и E-Mail вида :prefix::phone:@шлюз.ru;" +
                "\n\nНастройки:\n" +
                "Подпись- ваша подпись будет отображаться у получателя;\n" +
                "Хранить телефонов- кол-во контактов в списке;\n" +
                "Ваш E-Mail- любой E-Mail адрес, если нет своего, пишем sms@mail.ru;\n" +
                "SMTP сервер- адрес SMTP сервера для отправки, для sms@mail.ru пишем smtp.mail.ru;\n" +
                "Логин- только если вписали ВАШ E-Mail, вписать то что перед @;\n" +
                "Пароль- пароль вашего E-Mail.\n\n" +
                "Активация услуги Email2sms:\n" +
                "Билайн RU- звонок на бесплатный номер 06849909;\n" +
                "СМАРТС- смс вида am 7908xxxxxxx@sms.samara-gsm.ru (где ххххххх номер телефона) отправить на +79023708073;\n" +
                "БашСЕЛЛ- любое смс (н-р internet) отправить на 886;\n" +
                "Сотел-Видео- любое смс на номер 2226;\n" +
                "МТС Волга- смс 1 на номер 29471;\n" +
                "Мегафон Центр и Кавказ- смс create пробел ИМЯ-ЯЩИКА на номер 000800;\n\n" +
                "Шлюзы операторов:\n" +
                "МТС Екатеринбург  @sms.ural.mts.ru; МТС Оренбург @orenburg.mts.ru; МТС Челябинск @sms.ural.mts.ru; МТС в Приморском крае @sms.primtel.ru; Мегафон Дальний Восток @sms.megafondv.ru; Енисей телеком @sms.etk.ru; Волгоград-GSM @volgogsm.ru; БайкалВестКом @sms.bwc.ru; ЭкстелGSM-Калининград @extel-gsm.com; НТК, Приморский край @sms.vntc.ru; Акос @sms.akos.ru;  Кубань @sms.kubangsm.ru; Utel Челябинская область @suct.ru; Мегафон Северный Кавказ @mailsms.mobicomk.ru; Мегафон Северо-Запад @sms.nwgsm.ru; Мегафон Центр @sms.megafoncenter.ru; Мотив @sms.ycc.ru ;Tele2 Латвия  @sms.tele2.lv; Мегафон Сибирь @sms.megafonsib.ru; Мегафон Урал @sms.ugsm.ru; МТС Новосибирск @scs-900.ru; МТС Калуга @kaluga.mts.ru; МТС Красноярск @sms.krasmts.ru; МТС Тюмень @tyumen.mts.ru; СМАРТС Пенза @penza-gsm.ru; СМАРТС Ярославль @sms.yargsm.ru; Татинком Татарстан @tatincom.ru; МТС Татарстан @sms.santel.ru");
        // With the FOREVER timeout, the long text stays on screen until the user dismisses it.
        alert.setTimeout(Alert.FOREVER);
        display.setCurrent(alert);
    }

    /**
     * Repeats the static block: it reports the class load again and assigns new command objects to
     * every static command field, replacing the earlier instances.
     */
    public static void staticClinitSuperClone() {
        MultiME.classLoaded("SMSSend");
        sendCommand     = new Command("Послать",      Command.OK,     0);
        translitCommand = new Command("Транслит",     Command.SCREEN, 1);
        profilesCommand = new Command("Профили",      Command.SCREEN, 2);
        settingsCommand = new Command("Настройки",    Command.SCREEN, 3);
        infoCommand     = new Command("Информация",   Command.SCREEN, 4);
        exitCommand     = new Command("Выход",        Command.BACK,   5);
        quitCommand     = new Command("Выход",        Command.SCREEN, 0);
        backCommand     = new Command("Назад",        Command.BACK,   1);
        okCommand       = new Command("OK",           Command.SCREEN, 0);
        cancelCommand   = new Command("Отмена",       Command.BACK,   1);
    }

    public static void staticSuperCleaningRoutine() {
    }
}
