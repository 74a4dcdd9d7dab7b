/*
 * Timer bound to a widget that forwards every tick to the owner panel's onTimer.
 */
package norterex;

import org.eclipse.swt.widgets.Widget;

class PulseTimer extends WidgetTimer {
  final AgentMonitorPanel owner;

  PulseTimer(AgentMonitorPanel owner, int delay, boolean repeat, Widget widget) {
    this.owner = owner;
    super(delay, repeat, widget);
  }

  @Override
  protected void onTick() {
    owner.onTimer();
  }
}
