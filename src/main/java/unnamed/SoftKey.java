package unnamed;

import javax.microedition.lcdui.Command;

import multime.MultiME;

/**
 * A new instance of SoftKey is used to render a soft key. There should
 * be one instance created for each soft key you want to display.
 *
 */
public final class SoftKey extends Command {
    private final BaseCanvas owner;

    // The padding and label width to draw this key with.
    public int padding, width;

    // Indicates whether this item is in pressed state and what kind it is.
    public boolean pressed;
    public int kind;

    static {
        MultiME.classLoaded("cr");
    }

    /**
     * Creates a new instance. The label is displayed on the screen depending
     * on it's position.
     *
     * @param owner    The canvas implementation holding this command.
     * @param label    The items text label.
     * @param position The position (kind) of this item.
     */
    public SoftKey(BaseCanvas owner, String label, int position) {
        this(owner, label, Command.SCREEN, position);
    }

    /**
     * Creates a new instance.
     *
     * @param label  The command label.
     * @param type   The command type.
     * @param kind   Declares which side the soft key should appear on.
     * @param owner  The canvas implementation holding this command.
     */
    public SoftKey(BaseCanvas owner, String label, int type, int kind) {

        // Upcall the constructor for the base command.
        super(label, type, 1);

        // Update object state information.
        this.owner = owner;
        this.padding = 2;
        this.pressed = false;
        this.kind = kind;

        // Get the width of the key text.
        this.width = BaseCanvas.stringWidth(BaseCanvas.titleFont, label, true) + padding * 2;
        BaseCanvas.lineHeight(BaseCanvas.titleFont, true);
    }

    /**
     * Determines whether the given point is within the bounds of this item.
     *
     * @param x The x pixel location.
     * @param y The y pixel location.
     * @return whether the point was contained.
     */
    public final boolean contains(int x, int y) {

        // Precalculate the y bounds.
        int ux = 0, uy = owner.getRotatedHeight() - owner.footerHeight;

        // Forget about empty command bars.
        if (owner.lastMenu == null || this == BaseCanvas.boldFont) {
            return false;
        }

        // Keys of kind 2 sit on the right side.
        if (kind == 2) {
            ux = owner.getRotatedWidth() - width;
        }

        // Check if the component was clicked on.
        if (x > ux && x < ux + width && y > uy &&
            y < uy + owner.footerHeight) {
            return true;
        } else {
            return false;
        }
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("cr");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
