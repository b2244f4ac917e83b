package unnamed;

import javax.microedition.lcdui.List;

import multime.MultiME;

/**
 * Represents an option list that is a collection of options this form item has.
 * The module is only useful for viewing the options of a drop-down select form
 * element including paging through multiple select items.
 * 
 */
public final class OptionList extends List {

    // The instance of the form item that this dialog is for.
    public FormItem item;

    static {
        MultiME.classLoaded("cl");
    }

    /**
     * Creates a new instance with the intended title and behavior mode.
     * 
     * @param title The title of this list.
     * @param mode  The behavior mode of this option list.
     * @param item  The instance of the form item that this dialog is for.
     */
    public OptionList(String title, int mode, FormItem item) {

        // Proceed to the main constructor.
        super(title, mode);

        // Set the form item reference so that this dialog can be populated.
        this.item = item;
    }

    /**
     * Populates this list creating elements for each option, etc.
     */
    public final void populate() {
        // The list is rebuilt from the current page only. Empty slots are skipped, so list indexes
        // can differ from option indexes when slots are empty.
        if (item != null && item.optionLabels != null) {

            // First remove all existing entries.
            for (int i = size() - 1; i >= 0; i--) {
                delete(i);
            }

            // Create the appropriate number of select items.
            for (int i = 0, len = item.optionSelected[item.currentPage].length; i < len; i++) {
                String name = item.optionLabels[item.currentPage][i];
                if (name != null) {
                    int index = append(name, null);

                    // Set the selection state for multiple lists or selected options.
                    if (item.multiple || item.optionSelected[item.currentPage][i]) {
                        setSelectedIndex(index, item.optionSelected[item.currentPage][i]);
                    }
                }
            }

            // Append the paging control if needed.
            if (!item.multiple && item.optionCount > 50) {
                append(AppUtil.getString(104) + "...", null);
            }
        }
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("cl");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
