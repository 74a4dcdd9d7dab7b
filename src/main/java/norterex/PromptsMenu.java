/*
 * Fills a menu in three groups: the saved templates, then the agent's prompt files and commands
 * when agent info is known, then an entry that opens the editor. Each item's action hands its
 * template or string to the matching caller-supplied consumer.
 */
package norterex;

import java.util.List;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;

/**
 * The prompts menu of the agent panel: the saved prompts, the agent's own prompts and the prompt editor.
 */
final class PromptsMenu {
    private PromptsMenu() {
    }

    public static void fill(@NotNull MenuBuilder menu, @NotNull AgentPanelState state, @NotNull List prompts,
            @NotNull Consumer<PromptTemplate> onTemplate, @NotNull Consumer<String> onPrompt,
            @NotNull Runnable onEdit) {
        // The list is raw, so each element is cast, and anything but a PromptTemplate throws
        // ClassCastException.
        for (Object prompt : prompts) {
            PromptTemplate template = (PromptTemplate) prompt;
            menu.add(new RunnableAction(template.name(), () -> onTemplate.accept(template)));
        }
        AgentInfo info = state.getAgentInfo();
        // Without agent info, only one separator comes before the edit entry.
        if (info != null) {
            menu.addSeparator();
            for (String prompt : info.getPromptFiles())
                menu.add(new RunnableAction(prompt, () -> onPrompt.accept(prompt)));
            for (String command : info.getCommands())
                menu.add(new RunnableAction(command, () -> onPrompt.accept(command)));
        }
        menu.addSeparator();
        menu.add(new RunnableAction("Edit Prompts...", onEdit));
    }
}
