package unnamed;

/**
 * Receives the colour chosen on the colour-picker screen. It also holds the first id of the
 * browser's second block of texts: a text id written as textBase + n is entry textBase + n of the
 * text table (see AppUtil.getString).
 */
public interface ColorPickerListener {
    int textBase = 200;

    void onColorPicked(int color);

    void onCancel();
}
