package unnamed;

import javax.microedition.lcdui.Image;

import multime.MultiME;

/**
 * Represents a data record for things that otherwise might not be stored in an
 * existing object class. Not intended for use other than an easy way to store
 * temporary data records.
 * 
 */
public final class DataBlock {

    // the lists of data available to this instance.
    public int intValues[], position, size;
    public boolean flagValues[];
    public Image imageValues[];
    public Object objectValues[];

    static {
        MultiME.classLoaded("cm");
    }

    private DataBlock() {
    }

    /**
     * This is the only public constructor. It needs a Sentinel, whose value is ignored.
     */
    public DataBlock(Sentinel sentinel) {
        this();
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("cm");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
