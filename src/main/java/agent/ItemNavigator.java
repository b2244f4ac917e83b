package agent;

/** Told by an ItemListCanvas as the focus leaves or reaches the item with the given id. */
public interface ItemNavigator {
    void itemFocusChanged(ItemListCanvas canvas, int itemId, boolean focused);
}
