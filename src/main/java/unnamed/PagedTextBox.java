/*
 * A TextBox that edits a text longer than it shows. The whole text is kept in a buffer, and only
 * one page of charsPerPage characters is displayed at a time. Page moves and edits first call
 * savePage, which writes the visible contents back over the current page's span in the buffer;
 * showPage then reloads the slice for the current page. The clipboard and the selecting flag are
 * static, so every instance shares them. Selection ends are stored as absolute buffer indexes,
 * built from the caret plus the page offset, so a selection can span pages.
 */
package unnamed;

import javax.microedition.lcdui.TextBox;

import multime.MultiME;

public class PagedTextBox extends TextBox {
   public static String clipboard;
   private StringBuffer text;
   private int maxSize;
   public int charsPerPage;
   public int pageCount = 1;
   public int page = 1;
   private int selectionStart;
   private int selectionEnd;
   private static boolean selecting = false;
   public static int defaultMaxSize = 0;

   static {
      MultiME.classLoaded("cw");
      clipboard = "";
   }

   public PagedTextBox(String title, String text, int maxSize, int charsPerPage, int constraints) {
      super(title, "", maxSize, constraints);
      // The TextBox may grant less than asked; the granted size is kept in maxSize and also
      // published as defaultMaxSize.
      defaultMaxSize = this.setMaxSize(maxSize);
      this.charsPerPage = charsPerPage;
      this.setString(text);
   }

   public void setString(String value) {
      // Replaces the whole buffer without changing page; showPage clamps to the buffer length, so
      // a page past the new text shows empty.
      this.text = new StringBuffer(value);
      this.showPage();
   }

   public String getString() {
      // Flushes the visible page first so unsaved edits are included; getText skips this and
      // returns the buffer as last saved.
      this.savePage();
      return this.text.toString();
   }

   public final String getText() {
      return this.text.toString();
   }

   public int setMaxSize(int size) {
      return this.maxSize = super.setMaxSize(size);
   }

   public int getMaxSize() {
      return this.maxSize;
   }

   public static boolean isSelecting() {
      return selecting;
   }

   public final void nextPage() {
      this.savePage();
      this.updatePageCount();
      // Stepping past the last page adds an empty page, so there is always a next page to type
      // into.
      if(this.page == this.pageCount) ++this.pageCount;
      ++this.page;
      this.showPage();
   }

   public final void previousPage() {
      if(this.page != 1) {
         this.savePage();
         this.updatePageCount();
         --this.page;
         this.showPage();
      }
   }

   public final void setPage(int page) {
      this.savePage();
      this.updatePageCount();
      if(page < 1) page = 1;
      if(page > this.pageCount) page = this.pageCount;
      this.page = page;
      this.showPage();
   }

   public final int updatePageCount() {
      // Integer division plus one: 250 chars at 100 per page gives 3, and exactly 200 also gives
      // 3, leaving an empty trailing page. charsPerPage must be positive.
      return this.pageCount = this.text.length() / this.charsPerPage + 1;
   }

   private void savePage() {
      int start = Math.min(this.pageOffset(), this.text.length());
      int end = Math.min(start + this.charsPerPage, this.text.length());
      String pageText = super.getString();
      // The edited page text may be longer or shorter than the span it replaces. Example: page 2
      // of 100-char pages on a 150-char buffer spans 100..150; 70 edited chars make the buffer 170
      // long.
      this.text.delete(start, end).insert(start, pageText);
   }

   private void showPage() {
      int start = Math.min(this.pageOffset(), this.text.length());
      int end = Math.min(start + this.charsPerPage, this.text.length());
      super.setString(this.text.toString().substring(start, end));
   }

   public final void commitPage() {
      this.savePage();
      this.updatePageCount();
      this.showPage();
   }

   public final void beginSelection() {
      this.clearSelection();
      // The caret is relative to the visible page, so adding the page offset gives a buffer index.
      this.selectionStart = this.getCaretPosition() + this.pageOffset();
      selecting = true;
   }

   public final void endSelection() {
      this.selectionEnd = this.getCaretPosition() + this.pageOffset();
      selecting = false;
   }

   public final void clearSelection() {
      this.selectionStart = 0;
      this.selectionEnd = 0;
      selecting = false;
   }

   public final void copySelection() {
      this.endSelection();
      this.savePage();
      // Min and max make the copy independent of which end was marked first.
      clipboard = this.text.toString().substring(Math.min(this.selectionStart, this.selectionEnd), Math.max(this.selectionStart, this.selectionEnd));
      this.clearSelection();
   }

   public final void pasteClipboard() {
      // Position is converted to a buffer index before savePage; the clipboard is inserted there,
      // and the selection is then dropped.
      int position = this.getCaretPosition() + this.pageOffset();
      this.savePage();
      this.text.insert(position, clipboard);
      this.updatePageCount();
      this.showPage();
      this.clearSelection();
   }

   public final void insertText(String value) {
      int position = this.getCaretPosition() + this.pageOffset();
      this.savePage();
      this.text.insert(position, value);
      this.updatePageCount();
      this.showPage();
      this.clearSelection();
   }

   public static void clearClipboard() {
      clipboard = "";
   }

   public static String getClipboard() {
      return clipboard;
   }

   private int pageOffset() {
      // Clamped to the buffer length so a page beyond the text starts at its end instead of out of
      // range.
      return Math.min((this.page - 1) * this.charsPerPage, this.text.length());
   }

   public static void staticClinitSuperClone() {
      MultiME.classLoaded("cw");
      clipboard = "";
   }

   public static void staticSuperCleaningRoutine() {
      // After this, clipboard stays null until staticClinitSuperClone sets it back to an empty
      // string.
      clipboard = null;
      selecting = false;
      defaultMaxSize = 0;
   }
}
