/*
 * Shows a one-shot Form that either displays a hint as plain text or lets the user edit it in a
 * TextField, and reports the outcome to a DialogListener. The constructor builds the content and
 * commands, saves the screen that was current and switches the display to itself at once, so
 * creating the object is enough to show it. When Ok or Cancel is chosen, commandAction restores
 * the earlier screen and passes the request id, an ACTION_ code and the field text to the
 * listener.
 */
package app.core;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import multime.FakeDisplay;
import multime.MultiME;

public class InputForm extends Form implements CommandListener {
    static {
        MultiME.classLoaded("a.a.b");
    }

    /**
     * This value is read when a field is built, so changing it affects only forms created
     * afterwards.
     */
    public static int maxLength = 255;

    // Modes
    public static final int MODE_OK = 0;
    public static final int MODE_CANCEL = 1;
    public static final int MODE_OK_CANCEL = 2;

    // Flags
    public static final int FLAG_PHONENUMBER = 16;
    public static final int FLAG_NUMERIC = 32;
    public static final int FLAG_PASSWORD = 64;
    public static final int FLAG_URL = 128;

    // Actions
    public static final int ACTION_OK = 1;
    public static final int ACTION_CANCEL = 2;

    private Command okCommand;
    private Command cancelCommand;

    private int requestId;
    protected FakeDisplay display;
    protected Displayable previousDisplayable;
    protected DialogListener listener;

    private String hint;
    private int flags;
    protected TextField textField;

    public InputForm(int requestId, FakeDisplay display, DialogListener listener, String title, String hint, int flags, boolean showField) {
        super(title);

        this.okCommand = new Command("Ok", Command.OK, 0);
        this.cancelCommand = new Command("Отмена", Command.CANCEL, 1);


        this.requestId = requestId;
        this.display = display;
        this.listener = listener;
        this.hint = hint;
        this.flags = flags;

        if (!showField) {
            this.textField = null;
            append(hint);
        } else {

            // Each flag that is set ORs in its TextField constraint; with no flag the value stays
            // 0, which is TextField.ANY.
            int constraints = 0;
            if ((flags & FLAG_PHONENUMBER) != 0) {
                constraints |= TextField.PHONENUMBER;
            }

            if ((flags & FLAG_NUMERIC) != 0) {
                constraints |= TextField.NUMERIC;
            }

            if ((flags & FLAG_PASSWORD) != 0) {
                constraints |= TextField.PASSWORD;
            }

            if ((flags & FLAG_URL) != 0) {
                constraints |= TextField.URL;
            }

            // The hint is the field's starting text, so it has to fit within maxLength.
            this.textField = new TextField(null, hint, maxLength, constraints);
            append(this.textField);
        }

        // The low four bits pick the mode and the higher bits the field flags; for example, flags
        // 66 (64 + 2) gives a password field with Cancel and Ok. Mode values 3 to 15 add no
        // command.
        switch (flags & 0xF) {
            case MODE_OK:
                addCommand(okCommand);
                break;
            case MODE_OK_CANCEL:
                addCommand(cancelCommand);
                addCommand(okCommand);
                break;
            case MODE_CANCEL:
                addCommand(cancelCommand);
                break;
        }

        setCommandListener(this);


        // The current screen is saved before the switch so that commandAction can return to it.
        previousDisplayable = display.getCurrent();
        display.setCurrent(this);
    }

    public static void show(int requestId, FakeDisplay display, DialogListener listener, String title, String hint, int flags) {
        // Always a text-only form, so the listener receives an empty string as the text.
        new InputForm(requestId, display, listener, title, hint, flags, false);
    }

    public void commandAction(Command command, Displayable displayable) {
        // When MultiME.previewCommandAction returns true, the command counts as handled and
        // nothing below runs.
        if (!MultiME.previewCommandAction(this, command, displayable)) {
            // The earlier screen is restored before the listener is called, so a listener that
            // sets its own screen takes precedence.
            display.setCurrent(previousDisplayable);
            String text = "";

            if (textField != null) {
                text = textField.getString();
            }

            if (command == okCommand) {
                listener.onDialogResult(requestId, ACTION_OK, text);

            } else if (command == cancelCommand) {
                listener.onDialogResult(requestId, ACTION_CANCEL, text);
            }
        }
    }

    // Repeats the static initialization when the runtime reloads the class
    public static void staticClinitSuperClone() {
        MultiME.classLoaded("a.a.b");
        maxLength = 255;
    }

    public static void staticSuperCleaningRoutine() {
        maxLength = 0;
    }

}
