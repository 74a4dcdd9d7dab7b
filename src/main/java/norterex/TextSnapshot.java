/*
 * Snapshot that reads text and length from a DocumentText on each call instead of storing them.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

class TextSnapshot implements SideSnapshot {
   private final DocumentText text;

   protected TextSnapshot(DocumentText text) {
      this.text = text;
   }

   @Override
   @NotNull
   public TextLines getText() {
      return this.text.getText();
   }

   @Override
   public long getLength() {
      return this.text.getLength();
   }
}
