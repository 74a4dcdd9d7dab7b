/*
 * Helpers for SWT UI tests that run on the calling thread. They get or create its Display, build
 * an app context from a settings path and an agent registry, and run the event loop until a
 * condition holds. They also find controls by depth-first search and send synthetic events, each
 * followed by a drain of the event queue.
 */
package norterex;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import com.syntevo.norterex.Preferences;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Widget;

/** Display, context and widget lookup for the agent UI tests. */
final class UiTests {
	private UiTests() {
	}

	static Display display() {
		Display display = Display.getCurrent();
		// SWT gives each thread at most one Display; creating one here makes the calling thread
		// the UI thread.
		return display != null ? display : new Display();
	}

	static AppContext context(Path settings, AgentRegistry registry) {
		return new SimpleAppContext(new Preferences(settings), registry);
	}

	/** Runs the event loop until the condition holds or the time is up; returns the condition. */
	static boolean pumpUntil(BooleanSupplier condition, long millis) {
		Display display = display();
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			if (!display.readAndDispatch()) {
				// The no-op timer wakes sleep after about 10 ms, so the deadline is checked again
				// even when no event arrives.
				display.timerExec(10, () -> { });
				display.sleep();
			}
		}
		// Checked once more so that an event dispatched in the last pass still counts.
		return condition.getAsBoolean();
	}

	static void pump() {
		// Dispatches events until the queue is empty, without sleeping.
		while (display().readAndDispatch()) {
		}
	}

	@SuppressWarnings("unchecked")
	static <T extends Control> List<T> findAll(Composite root, Class<T> type, Predicate<T> filter) {
		List<T> found = new ArrayList<>();
		// Pre-order: a control is tested before its children, and a matching Composite is still
		// searched; the root itself is never tested.
		for (Control child : root.getChildren()) {
			if (type.isInstance(child) && filter.test((T) child))
				found.add((T) child);
			if (child instanceof Composite composite)
				found.addAll(findAll(composite, type, filter));
		}
		return found;
	}

	static <T extends Control> T find(Composite root, Class<T> type, Predicate<T> filter) {
		// getFirst throws NoSuchElementException when nothing matches.
		return findAll(root, type, filter).getFirst();
	}

	static void send(Widget widget, int type, Event event) {
		widget.notifyListeners(type, event);
		// notifyListeners runs the listeners synchronously, and pumping then handles whatever they
		// queued.
		pump();
	}

	static Event key(int keyCode, char character, int stateMask) {
		Event event = new Event();
		event.keyCode = keyCode;
		event.character = character;
		event.stateMask = stateMask;
		// Set to true so that a listener can cancel the key by clearing it.
		event.doit = true;
		return event;
	}
}
