/*
 * Progress listener that forwards started and finished to the wrapped listener first. It then
 * passes the same count to the panel's primary, secondary, detail and status views, in that order.
 */
package norterex;

class SelectionChangeListener extends ForwardingProgressListener {
  
  final ChangesPanel panel;
  
  SelectionChangeListener(final ChangesPanel panel, ProgressListener wrapped) {
    super(wrapped);
    this.panel = panel;
  }
  
  @Override
  public void started(final int count) {
    super.started(count);
    this.panel.primaryView.started(count);
    this.panel.secondaryView.started(count);
    this.panel.detailView.started(count);
    this.panel.statusView.started(count);
  }
  
  @Override
  public void finished(final int count) {
    super.finished(count);
    this.panel.primaryView.finished(count);
    this.panel.secondaryView.finished(count);
    this.panel.detailView.finished(count);
    this.panel.statusView.finished(count);
  }
  
}
