package norterex;

import org.eclipse.swt.accessibility.ACC;
import org.eclipse.swt.accessibility.AccessibleControlAdapter;
import org.eclipse.swt.accessibility.AccessibleControlEvent;
import org.jetbrains.annotations.NotNull;

/**
 * Tells screen readers about the header at the caret of the agent output: its label and whether it is folded.
 */
final class OutputAccessibleListener extends AccessibleControlAdapter {
    @NotNull private final AgentOutputView view;

    OutputAccessibleListener(@NotNull AgentOutputView view) {
        this.view = view;
    }

    @Override
    public void getState(AccessibleControlEvent event) {
        HeaderLine line = view.getLineItemAtCaret();
        // Only foldable headers report a state; the bit is ORed in so flags already in detail stay
        // set.
        if (line != null && line.isFoldable())
            event.detail |= line.isExpanded() ? ACC.STATE_EXPANDED : ACC.STATE_COLLAPSED;
    }

    @Override
    public void getValue(AccessibleControlEvent event) {
        HeaderLine line = view.getLineItemAtCaret();
        // With no header at the caret, result is left as it was, so the control's default value
        // stands.
        if (line != null)
            event.result = line.getLabel();
    }
}
