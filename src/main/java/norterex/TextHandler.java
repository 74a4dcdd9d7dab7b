/*
 * Lets subclasses attach listeners to one StyledText and take them off again. A subclass declares
 * its listeners in addListeners by calling listen, which only records them. Install runs
 * addListeners and then adds every recorded listener to the widget. Dispose removes them again and
 * forgets the widget.
 */
package norterex;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Listener;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Mouse and menu behaviour added to a text widget; {@link #dispose()} takes it off again.
 */
abstract class TextHandler {
    private record Registration(int type, Listener listener) {
    }

    @NotNull private final List<Registration> registrations = new ArrayList<>();
    @Nullable private StyledText installedOn;

    protected abstract void addListeners();

    protected final void listen(int type, @NotNull Listener listener) {
        registrations.add(new Registration(type, listener));
    }

    public void install(@NotNull StyledText text) {
        installedOn = text;
        // Must come before the loop: listeners recorded here are the ones added to the widget.
        addListeners();
        for (Registration registration : registrations)
            text.addListener(registration.type(), registration.listener());
    }

    public void dispose() {
        // A disposed widget is skipped, since removing listeners from it would fail. The list is
        // still cleared.
        if (installedOn != null && !installedOn.isDisposed()) {
            for (Registration registration : registrations)
                installedOn.removeListener(registration.type(), registration.listener());
        }
        registrations.clear();
        installedOn = null;
    }
}
