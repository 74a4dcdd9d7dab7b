/*
 * Drives the agent panel view through its widgets and checks which AgentController calls it makes.
 * Recorder logs each call as a string and republishes snapshots into the session. Each test
 * publishes a snapshot with a chosen mode, input text and conversation, then pumps the display so
 * the view applies it. It then sends synthetic SWT events to buttons, the input field, the combo
 * or the output text. The checks cover how typing, Start, Enter, Stop, agent and option choices
 * and templates are routed. They also cover folding header rows, copying, word-wrap persistence,
 * and following a running conversation.
 */
package norterex;

import static norterex.UiTests.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ST;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The agent panel against a controller that records what the panel asks of it. */
class AgentOutputViewTest {
	static final AgentRegistry REGISTRY = DefaultAgentRegistry.createDefault();
	/**
	 * The same agent info goes into every published state; its key matches the first choice
	 * offered in the combo.
	 */
	static final AgentInfo CODEX = new AgentInfo(new AgentId("codex"), true, List.of(), List.of());

	@TempDir Path settings;
	Shell shell;
	Recorder controller = new Recorder();
	AgentPanelSession session;
	AgentOutputView view;
	Text input;

	/**
	 * Records controller calls in order. setInput also publishes a fresh snapshot carrying the new
	 * text, so the view receives its own input back as state.
	 */
	static final class Recorder implements AgentController {
		final List<String> calls = new ArrayList<>();
		/**
		 * Both fields are read on every publish, so tests set them before publishing.
		 */
		AgentPanelState.Mode mode = AgentPanelState.Mode.NEW;
		List<PromptTemplate> prompts = List.of();
		AgentPanelSession last;

		/**
		 * Offers two choices, codex first and dummy second, so combo index 1 selects dummy.
		 */
		AgentPanelState state(String text) {
			return new AgentPanelState("s1", CODEX, List.of(new AgentChoice(new AgentId("codex"), "Codex"),
					new AgentChoice(new AgentId("dummy"), "Dummy")), new PromptRequest(text, new AgentOptions(null, null, null, null)),
					mode, true, null, VoiceInput.OFF);
		}

		void publish(AgentPanelSession session, String text, ConversationData conversation) {
			session.publish(new SessionSnapshot(state(text), prompts, conversation, conversation != null ? conversation.id() : null));
		}

		/**
		 * The session's steer callback records "steer" directly, which is how steering reaches the
		 * call list even though Recorder has no steer method.
		 */
		@Override public AgentPanelSession createEmptySession() { return last = new AgentPanelSession(new SessionSnapshot(state(""), prompts, null, null), s -> calls.add("steer")); }
		@Override public void setActive(AgentPanelSession s, boolean active) { }
		@Override public void refresh(AgentPanelSession s) { }
		@Override public void reload(AgentPanelSession s, AgentSessionStore store) { calls.add("reload"); }
		@Override public void selectAgent(AgentPanelSession s, AgentChoice choice) { calls.add("selectAgent " + choice.agentId().key()); }
		@Override public void setOptions(AgentPanelSession s, AgentOptions options) { calls.add("setOptions " + options.model()); }
		@Override public void editPrompts(AgentPanelSession s) { calls.add("editPrompts"); }
		@Override public void applyTemplate(AgentPanelSession s, PromptTemplate template) { calls.add("applyTemplate " + template.name()); }
		@Override public void applyPrompt(AgentPanelSession s, String prompt) { calls.add("applyPrompt " + prompt); }
		@Override public void setInput(AgentPanelSession s, String input) { calls.add("setInput " + input); publish(s, input, null); }
		@Override public void start(AgentPanelSession s, AgentSessionStore store) { calls.add("start"); }
		@Override public void resume(AgentPanelSession s, AgentSessionStore store) { calls.add("resume"); }
		@Override public void stop(AgentPanelSession s) { calls.add("stop"); }
	}

	@BeforeEach
	void open() {
		shell = new Shell(display());
		shell.setLayout(new FillLayout());
		// The reveal callback writes into the same list, so every interaction the view causes
		// lands in one ordered record.
		view = new AgentOutputView(context(settings, REGISTRY), () -> null, shell, TaskProgress.NONE, "test",
				id -> controller.calls.add("reveal " + id), controller, new AgentSessionStore(settings));
		session = controller.createEmptySession();
		view.setSession(session, null);
		view.showStatus(false);
		shell.setSize(900, 600);
		shell.open();
		// Pumping after opening lets layout finish before widgets are searched.
		pump();
		// The first Text found in the shell is taken as the prompt input.
		input = find(shell, Text.class, text -> true);
		// Creating and setting the session may already record calls; clearing them leaves each
		// test only the calls its own events caused.
		controller.calls.clear();
	}

	@AfterEach
	void close() {
		shell.dispose();
	}

	Button button(String label) {
		return find(shell, Button.class, button -> button.getText().equals(label));
	}

	/**
	 * The mode is set first because state() reads it during publish, and the pump lets the view
	 * apply the snapshot before the next event.
	 */
	void publish(AgentPanelState.Mode mode, String text, ConversationData conversation) {
		controller.mode = mode;
		controller.publish(session, text, conversation);
		pump();
	}

	@Test
	void typingAndStartGoToTheController() {
		input.setText("hi");
		// Setting the text records the call at once, before any pump.
		assertEquals(List.of("setInput hi"), controller.calls);
		assertTrue(button("Start").getEnabled());
		send(button("Start"), SWT.Selection, new Event());
		assertEquals(List.of("setInput hi", "start"), controller.calls);
	}

	@Test
	void enterRunsResumeWhenFinishedAndSteerWhileRunning() {
		publish(AgentPanelState.Mode.FINISHED, "more", null);
		// In FINISHED mode the Start button is hidden, and Enter in the input resumes instead of
		// starting.
		assertFalse(button("Start").getVisible());
		send(input, SWT.KeyDown, key(SWT.CR, '\r', 0));
		// Once the mode is RUNNING, the same Enter key steers the live run through the session
		// callback.
		publish(AgentPanelState.Mode.RUNNING, "more", null);
		send(input, SWT.KeyDown, key(SWT.CR, '\r', 0));
		assertEquals(List.of("resume", "steer"), controller.calls);
		send(button("Stop"), SWT.Selection, new Event());
		assertEquals("stop", controller.calls.getLast());
	}

	@Test
	void ctrlShiftEnterStartsOnce() {
		publish(AgentPanelState.Mode.NEW, "go", null);
		input.setFocus();
		// MOD1 plus Shift plus Enter must produce exactly one start call.
		send(input, SWT.KeyDown, key(SWT.CR, '\r', SWT.MOD1 | SWT.SHIFT));
		assertEquals(List.of("start"), controller.calls);
	}

	@Test
	void agentAndOptionsAreChosen() {
		Combo combo = find(shell, Combo.class, c -> true);
		assertEquals("Codex", combo.getText());
		// Index 1 selects dummy. The options menu's first item then sets the first model name
		// registered for codex, so the expected call is built from the registry.
		combo.select(1);
		send(combo, SWT.Selection, new Event());
		Button options = button("Custom \u25be");
		send(options, SWT.Selection, new Event());
		send(options.getMenu().getItem(0), SWT.Selection, new Event());
		String model = REGISTRY.getModelNames(REGISTRY.findAgent("codex")).getFirst();
		assertEquals(List.of("selectAgent dummy", "setOptions " + model), controller.calls);
	}

	@Test
	void promptsMenuAppliesTemplate() {
		controller.prompts = List.of(new PromptTemplate("Review", "Review the last commit"));
		input.setText("draft");
		Button prompts = button("Prompts \u25be");
		assertTrue(prompts.getEnabled());
		send(prompts, SWT.Selection, new Event());
		send(prompts.getMenu().getItem(0), SWT.Selection, new Event());
		assertTrue(controller.calls.contains("applyTemplate Review"));
		// Applying a template empties the input field even though it held a draft.
		assertEquals("", input.getText());
	}

	/**
	 * Builds one run holding a prompt section, an answer split into one output line per newline,
	 * and a terminal section unless the outcome is RUNNING.
	 */
	static ConversationData conversation(RunOutcome outcome, String answer) {
		List<RunSection> sections = new ArrayList<>(List.of(section(SectionKind.PROMPT, 1, null, "Run the tests"),
				section(SectionKind.MODEL_OUTPUT, 2, new AssistantText("msg_1"), answer.split("\n"))));
		if (outcome != RunOutcome.RUNNING)
			sections.add(section(SectionKind.TERMINAL, 3, null, "Agent finished."));
		return new ConversationData("conv-1", List.of(new AgentRun(1, outcome, sections, false, System.currentTimeMillis(), "/repo",
				List.of("codex"), new LaunchSpec(null, null), null, REGISTRY.findAgent("codex"), null, List.of(), null, "thread-1",
				null)), false);
	}

	/**
	 * Every line is tagged STDOUT, and the section has no context boundary.
	 */
	static RunSection section(SectionKind kind, long sequence, Object payload, String... lines) {
		return new RunSection(kind, sequence, payload, java.util.Arrays.stream(lines).map(line -> new OutputLine(StreamKind.STDOUT, line))
				.toList(), ContextBoundary.NONE, false);
	}

	StyledText output() {
		return view.outputText;
	}

	/**
	 * Moves the caret to each line in turn and asks the view which header sits there. Throws an
	 * AssertionError naming the label if no header matches.
	 */
	int headerLine(String label) {
		for (int line = 0; line < output().getLineCount(); line++) {
			output().setCaretOffset(output().getOffsetAtLine(line));
			HeaderLine item = view.getLineItemAtCaret();
			if (item != null && item.getLabel().equals(label))
				return line;
		}
		throw new AssertionError(label);
	}

	@Test
	void rowsFoldByClickArrowsAndSpace() {
		publish(AgentPanelState.Mode.FINISHED, "", conversation(RunOutcome.COMPLETED, "All good\nNothing to fix."));
		// The answer has two lines, so folding the Result row must remove exactly two lines.
		int expanded = output().getLineCount();
		assertTrue(output().getText().contains("Nothing to fix."));
		Event click = new Event();
		click.button = 1;
		// One pixel below the header's top edge lands inside that header row.
		click.y = output().getLinePixel(headerLine("Result")) + 1;
		send(output(), SWT.MouseDown, click);
		assertEquals(expanded - 2, output().getLineCount());
		assertFalse(output().getText().contains("Nothing to fix."));
		output().setCaretOffset(output().getOffsetAtLine(headerLine("Result")));
		// An empty selection at the start of the Result header makes it the caret line for the
		// keys that follow.
		output().setSelection(output().getCaretOffset());
		// The right arrow expands the folded row, the left arrow folds it again, and space toggles
		// it back open.
		send(output(), ST.VerifyKey, key(SWT.ARROW_RIGHT, '\0', 0));
		assertEquals(expanded, output().getLineCount());
		send(output(), ST.VerifyKey, key(SWT.ARROW_LEFT, '\0', 0));
		assertEquals(expanded - 2, output().getLineCount());
		send(output(), SWT.KeyDown, key(' ', ' ', 0));
		assertEquals(expanded, output().getLineCount());
	}

	@Test
	void ctrlCCopiesTheSelectionWithHeaderLabels() {
		publish(AgentPanelState.Mode.FINISHED, "", conversation(RunOutcome.COMPLETED, "All good"));
		output().selectAll();
		// MOD1 plus C arrives as a VerifyKey event. The copied text must include header labels
		// such as Prompt, which the output shows only as placeholder lines.
		send(output(), ST.VerifyKey, key('c', 'c', SWT.MOD1));
		Clipboard clipboard = new Clipboard(display());
		String copied = (String) clipboard.getContents(TextTransfer.getInstance());
		clipboard.dispose();
		assertTrue(copied.contains("Prompt") && copied.contains("All good"), "[" + copied + "]");
	}

	@Test
	void wrapLongLinesTogglesAndIsRemembered() {
		// Each pass selects the menu item once: the first pass turns wrapping on and the second
		// turns it off. Each new state must be stored in the settings folder.
		for (boolean expected : new boolean[] {true, false}) {
			send(output(), SWT.MenuDetect, new Event());
			org.eclipse.swt.widgets.MenuItem wrap = java.util.Arrays.stream(output().getMenu().getItems())
					.filter(item -> item.getText().equals("Wrap long lines")).findFirst().orElseThrow();
			send(wrap, SWT.Selection, new Event());
			assertEquals(expected, output().getWordWrap());
			// Reading with the opposite default means the check passes only if the value was
			// actually written.
			assertEquals(expected, new com.syntevo.norterex.Preferences(settings).getBoolean("ai.agent.output.wordWrap", !expected));
		}
	}

	@Test
	void outputFollowsARunningConversationAndStopsWhenFinished() {
		publish(AgentPanelState.Mode.RUNNING, "", conversation(RunOutcome.RUNNING, "Working"));
		String first = output().getText();
		publish(AgentPanelState.Mode.RUNNING, "", conversation(RunOutcome.RUNNING, "Working\nstill"));
		// A new snapshot of the running conversation must replace the text already shown.
		assertNotEquals(first, output().getText());
		assertTrue(output().getText().contains("still"));
		publish(AgentPanelState.Mode.FINISHED, "", conversation(RunOutcome.COMPLETED, "Done"));
		String finished = output().getText();
		// Pumps for 500 ms with a condition that never holds; the finished text must stay
		// unchanged meanwhile.
		pumpUntil(() -> false, 500);
		assertEquals(finished, output().getText());

		// After activation the view keeps the same session and still applies the snapshots
		// published into it.
		view.setActive(true);
		assertSame(session, view.getCurrentSession());
		publish(AgentPanelState.Mode.FINISHED, "", conversation(RunOutcome.COMPLETED, "Done again"));
		assertTrue(output().getText().contains("Done again"));
	}
}
