/*
 * Menu action that sets the given panel to unchecked when performed.
 */
package norterex;

class UncheckAction extends MenuAction {
  
  final ChangesPanel panel;
  
  UncheckAction(final ChangesPanel panel) { this.panel = panel; }
  
  @Override
protected void perform() {
    this.panel.setChecked(false);
  }
  
}
