/*
 * Shows a read-only combo of agent choices beside a drop-down options button, in one row where the
 * combo takes the spare width. Each update replaces the choices and the choice handler, selects
 * the item whose agent id matches the panel's agent, and refills the options menu with that
 * agent's model names and reasoning effort levels. Picking a combo item passes the matching choice
 * to the latest handler. Picking a menu item passes a function that replaces only the model, or
 * only the effort, of the options.
 */
package norterex;

import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.UnaryOperator;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Chooses the agent of a panel session, and its model and reasoning effort from a menu.
 */
final class AgentSelector {
    @NotNull private final Composite composite;
    @NotNull private final Combo combo;
    @NotNull private final DropDownButton optionsMenu;
    @NotNull private List<AgentChoice> choices = List.of();
    @Nullable private Consumer<AgentChoice> onChoice;

    AgentSelector(@NotNull Composite parent, @NotNull AgentSelectorModel model) {
        this.composite = WidgetFactory.createComposite(parent);
        this.combo = new Combo(composite, SWT.READ_ONLY | SWT.DROP_DOWN);
        Accessibility.setName("Agent", combo);
        combo.addListener(SWT.Selection, event -> {
            int index = combo.getSelectionIndex();
            // The index is checked against the current choices, which update replaces together
            // with the combo items; the index is -1 when nothing is selected, and before the first
            // update there is no handler.
            if (onChoice != null && index >= 0 && index < choices.size())
                onChoice.accept(choices.get(index));
        });
        this.optionsMenu = new DropDownButton(model.optionsLabel());
        Button optionsButton = optionsMenu.createButton(composite);
        GridBuilder layout = GridBuilder.create(composite, false);
        int row = layout.addRow();
        layout.place(combo, layout.addFillColumn(), row);
        layout.place(optionsButton, layout.addColumn(), row);
    }

    @NotNull
    public Control getControl() {
        return composite;
    }

    public void applyState(@NotNull WidgetState state) {
        state.apply(combo);
        optionsMenu.applyState(state);
    }

    public void update(@NotNull AgentPanelState state, @NotNull AgentRegistry registry,
            @NotNull Consumer<AgentChoice> onChoice, @NotNull Consumer<UnaryOperator> onOptions) {
        this.choices = state.getAgentChoices();
        this.onChoice = onChoice;
        AgentInfo info = state.getAgentInfo();
        combo.setItems(choices.stream().map(AgentChoice::label).toArray(String[]::new));
        // Every matching index is selected in turn, so if several choices share the agent id, the
        // last one stays selected.
        for (int i = 0; i < choices.size(); i++) {
            if (info != null && choices.get(i).agentId().equals(info.getAgentId()))
                combo.select(i);
        }
        // Without an agent the registry knows, the button is disabled and the menu filler from an
        // earlier update stays in place.
        AgentContext agent = info != null ? registry.findAgent(info.getAgentId().getKey()) : null;
        optionsMenu.setEnabled(agent != null);
        if (agent == null)
            return;

        // The check marks show the options as they were at this update, while each click's
        // function works on whatever options are current when it runs.
        AgentOptions current = state.getRequest().getOptions();
        optionsMenu.setMenuFiller(menu -> {
            for (String model : registry.getModelNames(agent)) {
                // The handler ignores the checked flag, so clicking the model that is already
                // checked still sends the replacement.
                menu.add(CheckActions.create(model, Objects.equals(model, current.model()), checked -> onOptions.accept(
                        (UnaryOperator<AgentOptions>) options -> new AgentOptions(model, options.effort(),
                                options.serviceTier(), options.contextWindow()))));
            }
            menu.addSeparator();
            for (String effort : registry.getReasoningEffortLevels(agent)) {
                menu.add(CheckActions.create(effort, Objects.equals(effort, current.effort()), checked -> onOptions.accept(
                        (UnaryOperator<AgentOptions>) options -> new AgentOptions(options.model(), effort,
                                options.serviceTier(), options.contextWindow()))));
            }
        });
    }
}
