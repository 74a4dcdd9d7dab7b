/*
 * Menu action that sets the given panel to checked when performed.
 */
package norterex;

class CheckAction extends MenuAction {
  
  final ChangesPanel panel;
  
  CheckAction(final ChangesPanel panel) { this.panel = panel; }
  
  @Override
protected void perform() {
    this.panel.setChecked(true);
  }
  
}
