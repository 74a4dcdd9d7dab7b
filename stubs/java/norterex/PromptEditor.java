// Stand-in for NorteRex's prompt editor window, where the user edits the saved prompts of the prompts menu.
package norterex;

import java.util.List;

final class PromptEditor {
	private PromptEditor() {
	}

	static void open(List<PromptTemplate> prompts) {
	}
}
