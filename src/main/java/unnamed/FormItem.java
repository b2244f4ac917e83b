package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import multime.MultiME;

/**
 * Represents an HTML form item such as a text input and provides support for
 * rendering the item.
 * This class also provides support for some additional methods required for
 * viewing the item using an option list.
 * 
 */
public final class FormItem {

    static {
        MultiME.classLoaded("ck");
    }

    // Static font to use for rendering all form items.
    public static Font font = null;

    // Information on the form item extracted from the parser.
    public char kind;
    public String key, value, url;
    public Image image;

    /**
     * Indicates whether this form item represents a checkbox element that is
     * currently checked, or a radio button that is currently selected. This has
     * no use when this form item isn't one of these types as indicated by
     * <code>kind</code>.
     */
    public boolean checked;

    /**
     * Indicates whether this form item represents an element that permits
     * multiple selections. This has no use when this form item isn't one of
     * these types as indicated by <code>kind</code>.
     */
    public boolean multiple;

    /**
     * Indicates whether this form item is enabled.
     */
    public boolean enabled;

    /**
     * Indicates whether this form item has input focus and thus has a visual
     * representation to indicate such a status.
     */
    public boolean focused;

    // The minimum size to render this form item.
    public int minWidth;

    public int lastIndex = -1;

    // Specifies the width and height of this item.
    public int fixedWidth;
    private int maxWidth;
    public int fixedHeight;

    // The object that contains the list of options to select from.
    public OptionList optionList;

    // The lists of options, values, and checked state for each option.
    public String optionLabels[][] = null;
    public String optionValues[][] = null;
    public boolean optionSelected[][] = null;
    public int optionCount = 0;

    // Approximate byte size of the option labels that were added.
    public int byteCount = 0;

    // The current page of paginated options that is showed at any time.
    public int currentPage = 0;

    // The current index to add another option to (totals).
    public int addIndex = 0;

    // A cache of the wrapped text for this item to increase rendering speed.
    public String wrappedText = null;

    // Stores an array of icons / images used to stylize the form item.
    private static Image icons[] = new Image[5];

    /**
     * Creates a new instance with data.
     * 
     * @param kind       The form item type.
     * @param key        The unique (or not :p) identifier.
     * @param value      The value / default text value.
     * @param url        The URL to post the form to.
     * @param imageUrl   The name of an image resource to use.
     * @param minWidth   The minimum pixel width to request.
     * @param maxWidth   The maximum pixel width to request.
     */
    public FormItem(char kind, String key, String value, String url,
            String imageUrl, int minWidth, int maxWidth) {

        // Set the basic key-value properties and dimensions.
        this.kind = kind;
        this.key = key;
        this.value = value;
        this.url = url;
        this.checked = false;
        this.multiple = false;
        this.minWidth = minWidth;
        this.maxWidth = maxWidth;

        // Load the image.
        if (imageUrl != null) {
            image = AppUtil.loadImage(imageUrl);
        }
    }

    /**
     * Creates a new instance with data.
     * 
     * @param kind       The form item type.
     * @param key        The unique (or not :p) identifier.
     * @param value      The value / default text value.
     * @param url        The URL to post the form to.
     * @param checked    Whether the checkmark or radio button is selected.
     * @param minWidth   The minimum pixel width to request.
     * @param maxWidth   The maximum pixel width to request.
     */
    public FormItem(char kind, String key, String value, String url,
            boolean checked, int minWidth, int maxWidth) {

        // Upcall to the main constructor for the base object.
        this(kind, key, value, url, (String) null, minWidth, maxWidth);

        // Set the extra fields.
        this.checked = checked;
    }

    /**
     * Creates a new instance with data.
     * 
     * @param kind        The form item type.
     * @param key         The unique (or not :p) identifier.
     * @param value       The value / default text value.
     * @param url         The URL to post the form to.
     * @param minWidth    The minimum pixel width to request.
     * @param maxWidth    The maximum pixel width to request.
     * @param multiple    Whether multiple options may be selected.
     * @param optionCount The number of options in the list.
     */
    public FormItem(char kind, String key, String value, String url, int minWidth,
            int maxWidth, boolean multiple, int optionCount) {

        // Upcall to the main constructor for the base item.
        this(kind, key, value, url, (String) null, minWidth, maxWidth);

        // Internally set the value of fields to reflect their intended use.
        this.multiple = multiple;
        this.optionCount = optionCount;

        // Initilize the parallel arrays to store info for each option.
        int pages = optionCount / 50, remainder = optionCount % 50;
        optionLabels = new String[pages + (remainder > 0 ? 1 : 0)][];
        optionValues = new String[pages + (remainder > 0 ? 1 : 0)][];
        optionSelected = new boolean[pages + (remainder > 0 ? 1 : 0)][];
        for (int p = 0; p < pages + (remainder > 0 ? 1 : 0); p++) {
            // Only the page whose index equals pages is short. When remainder is 0 that index is
            // never reached, so every page holds 50.
            optionLabels[p] = new String[p != pages ? 50 : remainder];
            optionValues[p] = new String[p != pages ? 50 : remainder];
            optionSelected[p] = new boolean[p != pages ? 50 : remainder];
        }
    }

    /**
     * Retrieves the icon used to represent this form element if applicable.
     * 
     * @return the image.
     */
    private Image loadIcon() {
        // The icons are loaded lazily once and shared by every item through the static array.
        // Slots 0 and 1 are the checked and unchecked checkbox, 2 and 3 the radio button, 4 the
        // select arrow. When icons are disabled, checkboxes and radios fall back to drawn shapes,
        // but the select icon is still loaded.
        if (kind == 'c' && !AppUtil.iconsDisabled) {
            if (checked) {
                if (icons[0] == null) {
                    icons[0] = AppUtil.loadImage("/cbs.png");
                }
                return icons[0];
            } else {
                if (icons[1] == null) {
                    icons[1] = AppUtil.loadImage("/cbu.png");
                }
                return icons[1];
            }
        } else if (kind == 'r' && !AppUtil.iconsDisabled) {
            if (checked) {
                if (icons[2] == null) {
                    icons[2] = AppUtil.loadImage("/rbs.png");
                }
                return icons[2];
            } else {
                if (icons[3] == null) {
                    icons[3] = AppUtil.loadImage("/rbu.png");
                }
                return icons[3];
            }
        } else if (kind == 's') {
            if (icons[4] == null) {
                icons[4] = AppUtil.loadImage("/sa.png");
            }
            return icons[4];
        } else {
            return null;
        }
    }

    /**
     * Retrieves the required height of this form element in pixels.
     * 
     * @return the height.
     */
    public final int getHeight() {
        if (kind == 'h') {
            return 0;
        } else if (kind == 'i') {
            return fixedHeight;
        } else if (kind == 'c' || kind == 'r') {
            Image icon = loadIcon();
            if (icon != null) {
                // Two pixels are added for the frame around the icon.
                return (short) (icon.getHeight() + 2);
            } else {
                return (short) BaseCanvas.lineHeight(font, false);
            }
        } else {
            short height = (short) BaseCanvas.lineHeight(font, false);
            if (kind == 'x' && image != null) {
                height = (short) Math.max(image.getHeight(), height);
            }
            // Text-like items get 8 extra pixels of padding. Kind 'x' with an image grows to the
            // image height when that is taller.
            height += 8;
            return height;
        }
    }

    /**
     * Retrieves the measurement this form item should be rendered with.
     * 
     * @param wide Specifies whether the special wide options are allowed for
     *             this item to be rendered with.
     */
    public final int getWidth(boolean wide) {
        if (kind == 'h') {
            return 0;
        } else if (kind == 'i') {
            return fixedWidth;
        } else if (kind == 'x' || kind == 'p' || kind == 'a') {
            return maxWidth;
        } else if (kind == 'c' || kind == 'r') {
            Image icon = loadIcon();
            if (icon != null) {
                // Wide layouts use a 1 pixel gap after the icon, normal layouts 5.
                return icon.getWidth() + (wide ? 1 : 5);
            } else {
                return BaseCanvas.lineHeight(font, false);
            }
        } else {

            // Approximate how wide to display the select box text.
            String text = value;
            if (kind == 's') {
                // A select box is sized as 13 widths of "X" plus a square arrow area as wide as
                // the item's height plus 9 pixels, capped at maxWidth.
                text = "X";
            }

            // Finish off by calculating the pixel width of the selection.
            int width = BaseCanvas.stringWidth(font, text, false);

            // Like others also account for some extra blank cells.
            if (kind == 's') {
                width *= 13;
            }

            // Account for the icon and return the measurement.
            if (kind == 's') {
                width += getHeight();
            }
            width += 9;
            if (width < maxWidth) {
                return width;
            } else {
                return maxWidth;
            }
        }
    }

    /**
     * Renders this form item in an HTML document.
     * 
     * @param graphics The graphics context to draw this form item with.
     * @param x        The x position to draw the item at.
     * @param y        The y position to draw the item at.
     */
    public final void paint(Graphics graphics, int x, int y) {
        if (kind == 'h' || kind == 'i') {
            return;
        }

        // Correct the incoming dimensions to get the actual dimensions.
        int width = (getWidth(false) - 1 - 2), height = (getHeight() - 1 - 2);
        x++;
        y++;

        // Initialize colors and text for this form element to render.
        int background = 0x00FFFFFF, foreground = 0x000000, lineColor = 0x222222;
        String name = value;

        // Set a different background color for these kinds.
        if (kind == 'b' || kind == 'u' || kind == 'e') {
            background = 0x00E6E6E6;
        }

        // Set the foreground color for the select element.
        if (kind == 's') {
            foreground = 0x555555;
        }

        // Render checkboxes.
        if (kind == 'c') {

            // Draw the icon if found.
            Image icon = loadIcon();
            if (icon != null) {
                graphics.setColor(background);
                graphics.fillRect(x, y, width, height);
                graphics.drawImage(icon, x, y, Graphics.LEFT | Graphics.TOP);
                return;
            }

            // Draw a normal text box first.
            paintFrame(graphics, background, x, y, width, height, image);

            // Check for completion.
            if (checked) {
                x += 2;
                y += 2;
                width -= 4;
                height -= 4;
                graphics.setColor(lineColor);
                graphics.drawLine(x, y, x + width + 0, y + height + 0);
                graphics.drawLine(x + width, y, x - 0, y + height + 0);
            }
            return;
        }

        // Render radio buttons.
        else if (kind == 'r') {

            // Draw the icon if found.
            Image icon = loadIcon();
            if (icon != null) {
                graphics.drawImage(icon, x, y, Graphics.LEFT | Graphics.TOP);
                return;
            }

            // Get the diameter to fill in the circles with first.
            int diameter = 8, offset = (width - diameter) / 2;

            // Draw a normal circle.
            graphics.setColor(background);
            graphics.fillArc(x + offset, y + offset, diameter, diameter, 0, 360);
            graphics.setColor(foreground);
            graphics.drawArc(x + offset, y + offset, diameter, diameter, 0, 360);

            /// Check for completion.
            if (checked) {
                x += 0;
                y += 0;
                diameter -= 2;
                graphics.setColor(lineColor);
                graphics.fillArc(x + offset + 1, y + offset + 1, diameter, diameter, 0, 360);
            }
            return;
        }

        // Lines of text are only needed for certain form elements.
        if ((name == null || name.length() == 0) && url != null &&
                url.equals("search:///") && kind == 'x') {
            name = AppUtil.getString(103);
        }

        // Generate a matching length password string first.
        if (kind == 'p') {
            name = "";
            for (int i = 0; i < value.length(); i++)
                name += "*";
        }

        // Render the text input box as normal.
        if (kind == 'x' || kind == 'p' || kind == 'a' || kind == 's') {

            // Draw a normal text box first.
            paintFrame(graphics, background, x, y, width, height, image);

            // Render the select data and then just move back to drawing.
            if (kind == 's') {

                // Render the background first.
                AppUtil.drawBox(graphics, (x + width - (height)) + 1,
                        y, height, height, focused);

                // Render a drop-down arrow.
                graphics.setColor(0x00000000);
                // The arrow is four horizontal lines of length 6, 4, 2 and 0, each moved one pixel
                // right and down, which forms a downward triangle.
                int arrowX = (x + width) - (height / 2 + 3);
                int arrowY = y + (height / 2 - 1);
                for (int len = 6; len >= 0; len -= 2) {
                    graphics.drawLine(arrowX, arrowY, arrowX + len, arrowY);
                    arrowX++;
                    arrowY++;
                }
                // The arrow square is removed from the width so the label text does not run under
                // it.
                width -= height;
            }

            // Finally let the rendering begin.
            x += 3;
            y += 3;
            width -= 6;
            height -= 6;
        }

        // Draw the box for these kinds.
        if (kind == 'b' || kind == 'u' || kind == 'e') {
            AppUtil.drawBox(graphics, x, y, width + 1, height, false);
            x += 3;
            y += 3;
            width -= 6;
            height -= 6;
        }

        // Render the currently selected item.
        graphics.setColor(lineColor);
        // The caller's clip is saved here and restored at the end so the text clipping does not
        // leak out.
        int cx = graphics.getClipX(), cy = graphics.getClipY();
        int cw = graphics.getClipWidth(), ch = graphics.getClipHeight();
        graphics.clipRect(x, y, width + 1, height + 1);
        if (kind == 's' && optionSelected != null &&
            optionLabels != null) {

            /*
             * Omit from the select button anything other than the first
             * selected option or "..." for multiple options if present.
             */
            int entries = 0;
            for (int i = 0; i < optionCount; i++) {
                if (optionSelected
                        [i / 50][i % 50] && optionLabels[i / 50][i % 50] != null) {
                    if (entries != 0) {
                        name = "...";
                        break;
                    } else {
                        entries++;
                        name = optionLabels[i / 50][i % 50];
                    }
                }
            }
        }
        if (name != null) {
            // The wrapped text is cached once and never refreshed, so a later change to value or
            // to the selection will not change the label until wrappedText is set back to null.
            if (wrappedText == null) {
                wrappedText = BaseCanvas.truncateText(font, name, width, false);
            }
            BaseCanvas.drawText(graphics, font, wrappedText, image == null ? x :
                    x + image.getWidth() + 3, y, Graphics.LEFT |
                    Graphics.TOP, background, false);
        }
        graphics.setClip(cx, cy, cw, ch);
    }

    /**
     * Draws the border for a form field.
     * 
     * @param graphics    The graphics context to render with.
     * @param background  The background color to use.
     * @param x           The x position to draw the frame at.
     * @param y           The y position to draw the frame at.
     * @param width       The pixel width to stretch the frame across.
     * @param height      The pixel height to stretch the frame across.
     * @param icon        The form item image to render if specified.
     */
    private static void paintFrame(Graphics graphics, int background, int x,
                                   int y, int width, int height,
                                   Image icon) {

        // Draw a normal text box first.
        graphics.setColor(background);
        graphics.fillRect(x, y, width, height);
        graphics.setColor(0x005C5C5C);
        if (icon != null) {
            graphics.drawImage(icon, x + 3, y + height / 2 + 1, Graphics.LEFT |
                    Graphics.VCENTER);
        }
        graphics.drawRect(x, y, width, height);
        graphics.setColor(0x00D0D0D0);
        graphics.drawLine(x + 1, y + 1, x + width - 1, y + 1);
        graphics.drawLine(x + 1, y + 2, x + 1, y + height - 1);
    }

    /**
     * Selects the option at the given index.
     * 
     * @param index The option to select.
     */
    public final void selectOption(int index) {
        if (kind == 's' && optionSelected != null &&
            index >= 0 && index < optionSelected[currentPage].length) {

            // Update the checked state.
            for (int p = 0; p < optionSelected.length; p++)
                optionSelected[p] = new boolean[optionSelected[p].length];
            if (optionValues[currentPage][index] != null)
                optionSelected[currentPage][index] = true;
        }
    }

    /**
     * Retrieves the value of the currently selected item.
     * 
     * @return the selected value.
     */
    public final String getSelectedValue() {
        for (int i = 0; i < optionCount; i++) {
            // Option i lives at page i / 50, slot i % 50. This expects optionSelected to exist, so
            // calling it on an item built without options fails. It returns the first selected
            // value in page order, or null when nothing is selected.
            if (optionSelected[i / 50][i % 50]) {
                return optionValues[i / 50][i % 50];
            }
        }
        return null;
    }

    /**
     * Sets a multi-selection by providing an array of boolean values that
     * represents either checkbox states or current active selected indeces.
     * 
     * @param selections The values to set.
     */
    public final void setSelection(boolean[] selections) {
        if (kind == 's' && optionSelected != null &&
            selections.length <= addIndex &&
            selections.length <= optionSelected[currentPage].length) {

            // Exclude any selections to empty options.
            for (int i = 0; i < selections.length; i++) {
                // Slots that were never filled cannot end up selected.
                if (selections[i] && optionValues[currentPage][i] == null) {
                    selections[i] = false;
                }
            }

            // Update the parallel array.
            optionSelected[currentPage] = selections;
        }
    }

    /**
     * Retrieves a URL encoded query string that can be used to submit this form
     * item's data (if active).
     * 
     * @return the query string.
     */
    public final String toQueryString() {

        // Select boxes enjoy the benefit of their own kind of values.
        if (kind == 's') {

            // Variables for tracking (where first elem doesn't get '&'s)
            String query = "";
            boolean first = true;

            // Loop through and encode all the options.
            for (int i = 0; i < optionCount; i++) {
                // Every selected option adds its own key=value pair joined by '&'. With no
                // selection the result is an empty string.
                String value = optionValues[i / 50][i % 50];
                if (optionSelected[i / 50][i % 50]) {
                    if (!first) {
                        query = query + "&";
                    }
                    first = false;
                    query = query + AppUtil.urlEncode(
                            key, false, true) + "=" +
                            AppUtil.urlEncode(value, true, true);
                }
            }
            return query;
        }

        // Also ensure randomly malconstructed form items don't break a page.
        else if (key == null || value == null || kind == 'o') {
            return "";
        }

        // Now finally return the normal encoding.
        return AppUtil.urlEncode(key, false, true) + "=" + AppUtil.urlEncode(
                value, true, true);
    }

    /**
     * Adds a new select option to this form item if possible.
     * 
     * @param label    The text of the option.
     * @param value    The value when selected.
     * @param selected Specifies whether to select this option.
     */
    public final void addOption(String label, String value, boolean selected) {
        if (label == null || value == null) {
            return;
        } else if (kind == 's' && optionLabels != null && optionValues != null &&
                   optionSelected != null && addIndex < optionCount) {

            // Add the value to the arrays.
            int page = addIndex / 50, index = addIndex % 50;
            optionLabels[page][index] = label;
            optionValues[page][index] = value;
            optionSelected[page][index] = selected;

            // Note the currently selected page.
            if (!multiple && selected) {
                currentPage = page;
            }

            // Update the total byte count and note the next index.
            byteCount += label.length() * 2;
            addIndex++;
        }
    }

    /**
     * Pops up an interface to select one or multiple options.
     * 
     * @param canvas The canvas to render the list onto.
     * @param key    The key that triggered this call if applies.
     */
    public final void openOptionList(BaseCanvas canvas, int key) {

        // Leave full screen mode before proceeding.
        if (AppUtil.fullscreen) {
            canvas.setFullScreenMode(false);
        }

        // Only create once but ensure this is always called here.
        if (optionList == null) {
            if (kind == 's' && multiple) {
                optionList = new OptionList(AppUtil.getString(49),
                        List.MULTIPLE, this);
            } else if (AppUtil.listMode != 1 && AppUtil.listMode != 3) {
                optionList = new OptionList(AppUtil.getString(49),
                        List.IMPLICIT, this);
            } else {
                optionList = new OptionList(AppUtil.getString(49),
                        List.EXCLUSIVE, this);
            }
            optionList.addCommand(BaseCanvas.cmdSelect);
            optionList.addCommand(BaseCanvas.aboutScreen);

            // Add a command to flip between pages of options.
            if (optionCount > 50) {
                optionList.addCommand(BaseCanvas.helpWidget);
            }

            optionList.setCommandListener(canvas);
        }

        // Note whether the list was opened by key 8 while keys are swapped.
        canvas.hasShadow = AppUtil.swapKeys && key == 8;
        optionList.populate();
        Browser2.show(optionList);
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("ck");
        font = null;
        icons = new Image[5];
    }

    /**
     * This clears the static font and icon cache. staticClinitSuperClone rebuilds the five empty
     * icon slots, and icons must be rebuilt before loadIcon runs again.
     */
    public static void staticSuperCleaningRoutine() {
        font = null;
        icons = null;
    }
}
