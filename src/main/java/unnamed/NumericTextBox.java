/*
 * A paged text box that also holds a FormItem validator. When the TextBox constraint is 3,
 * getString filters the full saved text down to a small character set. For any other constraint,
 * or for a null or empty result, the text passes through unchanged.
 */
package unnamed;

import multime.MultiME;

public final class NumericTextBox extends PagedTextBox {
   public FormItem validator;

   static {
      MultiME.classLoaded("cv");
   }

   public NumericTextBox(String title, String text, int maxSize, int charsPerPage, int constraints, FormItem validator) {
      super(title, text, maxSize, charsPerPage, constraints);
      this.validator = validator;
   }

   public final String getString() {
      String result = super.getString();
      // constraint 3 is a phone number: keep only digits, brackets, '-', '+' and spaces
      if(result == null || result.length() == 0 || this.getConstraints() != 3) return result;
      StringBuffer buffer = new StringBuffer(result);

      int index = 0;
      while(index < buffer.length()) {
         char ch;
         // Codes 40, 41, 45, 43 and 32 are '(', ')', '-', '+' and space. The index only advances
         // on a kept char, because deleteCharAt shifts the next char into the same slot. Example:
         // "(12) a-3" becomes "(12) -3".
         if(!Character.isDigit(ch = buffer.charAt(index)) && ch != 40 && ch != 41 && ch != 45 && ch != 43 && ch != 32) {
            buffer.deleteCharAt(index);
            continue;
         }
         index++;
      }

      return new String(buffer);
   }

   /**
    * Repeats the static initializer's registration so it can be run again on demand.
    */
   public static void staticClinitSuperClone() {
      MultiME.classLoaded("cv");
   }

   public static void staticSuperCleaningRoutine() {

   }
}
