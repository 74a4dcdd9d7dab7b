/*
 * Schedules onTick on the widget's display after a delay. A running flag keeps the timer from
 * being queued twice, and disposing the widget stops it.
 */
package norterex;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Widget;
import org.jetbrains.annotations.NotNull;

/**
 * A timer on the UI thread that ticks once or repeatedly while its widget lives.
 */
abstract class WidgetTimer {
    private final int delay;
    private final boolean repeat;
    @NotNull private final Widget widget;
    /**
     * One stored Runnable, so timerExec(-1, tick) cancels the very task that was queued.
     */
    @NotNull private final Runnable tick = this::tick;
    private boolean running;

    WidgetTimer(int delay, boolean repeat, @NotNull Widget widget) {
        this.delay = delay;
        this.repeat = repeat;
        this.widget = widget;
        widget.addListener(SWT.Dispose, event -> stop());
    }

    public void start() {
        if (running || widget.isDisposed())
            return;

        running = true;
        widget.getDisplay().timerExec(delay, tick);
    }

    public void stop() {
        running = false;
        if (!widget.isDisposed())
            widget.getDisplay().timerExec(-1, tick);
    }

    public boolean isRunning() {
        return running;
    }

    protected abstract void onTick();

    private void tick() {
        if (!running || widget.isDisposed())
            return;

        // Clears the flag so start can queue the next tick before onTick runs; onTick may then
        // call stop to end a repeating timer.
        running = false;
        if (repeat)
            start();
        onTick();
    }
}
