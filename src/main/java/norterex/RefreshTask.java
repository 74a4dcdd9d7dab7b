/*
 * Scheduled task, created against the given TaskScheduler, that refreshes the panel when it runs.
 */
package norterex;

class RefreshTask extends ScheduledTask {
  
  final ChangesPanel panel;
  
  RefreshTask(final ChangesPanel panel, final TaskScheduler taskScheduler) {
    super(taskScheduler);
    this.panel = panel;
  }
  
  @Override
protected void execute() {
    this.panel.refresh();
  }
  
}
