/*
 * Menu action that runs the Command it was built with when performed.
 */
package norterex;

class ActionTask extends MenuAction {
  
  final Command action;
  
  ActionTask(final ChangesPanel panel, final Command action) {
    this.action = action;
  }
  
  @Override
protected void perform() {
    this.action.run();
  }
  
}
