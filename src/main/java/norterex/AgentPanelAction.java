/*
 * Action that counts as running while the owner panel's run runs, and stops that panel when
 * executed.
 */
package norterex;

class AgentPanelAction extends UiAction {
  final AgentMonitorPanel owner;

  AgentPanelAction(AgentMonitorPanel owner, String name) {
    this.owner = owner;
    super(name);
  }

  @Override
  protected boolean isRunning() {
    return owner.model.getRun().isRunning();
  }

  @Override
  protected void execute() {
    owner.stop();
  }
}
