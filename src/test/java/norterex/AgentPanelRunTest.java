/*
 * Runs the agent tab end to end with the executable at stubs/bin/codex, inside a git repository
 * that has one untracked file and a saved prompt in the settings folder. Setup builds the services
 * and an AgentTabView and opens a new conversation. Each test types a prompt and presses Start, or
 * picks the saved prompt. It then pumps the display until the output text or the visible buttons
 * show the run's state. The tests fold a row and resume, run the saved prompt, or stop a run and
 * check that repainting stops. Every wait is bounded by a pumpUntil timeout.
 */
package norterex;

import static norterex.UiTests.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.Executors;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The agent tab as the program starts it, running the Codex stand-in in a repository. */
class AgentPanelRunTest {
	@TempDir Path repository;
	@TempDir Path settings;
	Shell shell;
	AgentTabView tabs;

	@BeforeEach
	void open() throws Exception {
		System.setProperty("ai.agent.codex.executable", Path.of("stubs/bin/codex").toAbsolutePath().toString());
		new ProcessBuilder("git", "init", "-q", repository.toString()).start().waitFor();
		// The untracked file gives the run something to report; the first test waits for its name
		// in the output.
		Files.writeString(repository.resolve("notes.txt"), "new file\n");
		// One saved prompt named Echo; the prompts menu test expects it as the first item.
		Files.writeString(settings.resolve("prompts.yml"), "- name: Echo\n  prompt: Run `echo saved prompt`\n");
		shell = new Shell(display());
		shell.setLayout(new FillLayout());
		AppContext context = context(settings, DefaultAgentRegistry.createDefault());
		// Runnable::run executes posted work inline on the calling thread.
		AppServices services = new AppServices(context, new RepositoryRegistry(), Runnable::run, TaskProgress.NONE);
		tabs = new AgentTabView(services, new RepositoryManager(), new ViewHost(new Group(shell, SWT.NONE)),
				new AgentService(context, Executors.newVirtualThreadPerTaskExecutor(), shell), new LogWindowStandIn());
		tabs.openConversation(new RepositoryRef(repository), AgentConversationInput.NEW, List.of(), null, null);
		shell.setSize(1000, 700);
		pump();
	}

	@AfterEach
	void close() {
		shell.dispose();
	}

	StyledText output() {
		return find(shell, StyledText.class, text -> true);
	}

	Button button(String label) {
		return find(shell, Button.class, button -> button.getText().equals(label) && button.isVisible());
	}

	/**
	 * Used as a wait condition: true once any visible button carries the label.
	 */
	boolean shows(String label) {
		return !findAll(shell, Button.class, button -> button.getText().equals(label) && button.isVisible()).isEmpty();
	}

	void run(String prompt) {
		find(shell, Text.class, Text::isVisible).setText(prompt);
		send(button("Start"), SWT.Selection, new Event());
	}

	@Test
	void startRunsCodexAndFoldingHidesARowsBody() {
		run("What changed?");
		// The run counts as finished once the file name appears and Resume is visible. The
		// supplier prints the output text if the wait times out.
		assertTrue(pumpUntil(() -> output().getText().contains("notes.txt") && shows("Resume"), 20000),
				output()::getText);
		int lines = output().getLineCount();
		// Header rows render as a single space, so the loop walks up from the line above notes.txt
		// to the nearest such line, which heads the row holding it.
		int header = output().getLineAtOffset(output().getText().indexOf("notes.txt")) - 1;
		while (!output().getLine(header).equals(" "))
			header--;
		Event click = new Event();
		click.button = 1;
		click.y = output().getLinePixel(header) + 1;
		send(output(), SWT.MouseDown, click);
		// Clicking the header folds its body, so the line count must drop.
		assertTrue(output().getLineCount() < lines);

		find(shell, Text.class, Text::isVisible).setText("And now `echo resumed`?");
		// Enter after a finished run resumes it; the monitor must then report run 2 as completed.
		send(find(shell, Text.class, Text::isVisible), SWT.KeyDown, key(SWT.CR, '\r', 0));
		AgentRepositoryView view = (AgentRepositoryView) find(shell, TabStrip.class, strip -> true).getSelectedData();
		assertTrue(pumpUntil(() -> view.getMonitor().model.getRun().equals(
				new AgentMonitorPanel.RunView("Run 2", AgentRunStatus.COMPLETED)), 20000));
		assertTrue(output().getText().contains("resumed"), output()::getText);
	}

	@Test
	void savedPromptOfTheSettingsFolderRunsFromThePromptsMenu() {
		Button prompts = button("Prompts \u25be");
		send(prompts, SWT.Selection, new Event());
		assertEquals("Echo", prompts.getMenu().getItem(0).getText());
		send(prompts.getMenu().getItem(0), SWT.Selection, new Event());
		assertTrue(pumpUntil(() -> output().getText().contains("saved prompt\n") && shows("Resume"), 20000), output()::getText);
	}

	@Test
	void stopEndsTheRunAndItsToolCallAndThePointerPastTheOutputFindsNoLink() {
		shell.open();
		run("Wait for `sleep 30`");
		// six folded rows: launch, prompt, preparation, reasoning, the tool call running `sleep 30` and the run's own
		assertTrue(pumpUntil(() -> output().getLineCount() >= 6 && output().getText().isBlank(), 10000), output()::getText);
		// Stop is pressed while the sleep tool call is still in progress.
		send(button("Stop"), SWT.Selection, new Event());
		AgentRepositoryView view = (AgentRepositoryView) find(shell, TabStrip.class, strip -> true).getSelectedData();
		assertTrue(pumpUntil(() -> view.getMonitor().model.getRun().status() == AgentRunStatus.CANCELLED, 10000));
		// Paints are counted only after 300 ms of pumping, so repaints already queued by the
		// cancel are excluded. The next 600 ms must then pass with no paint at all.
		int[] paints = {0};
		output().addListener(SWT.Paint, event -> paints[0]++);
		pumpUntil(() -> false, 300);
		paints[0] = 0;
		pumpUntil(() -> false, 600);
		assertEquals(0, paints[0], "no spinner goes on once no tool call is in progress");

		// The pointer is placed just left of and below the end of the text. The test passes if the
		// move handler completes without an error.
		Point end = output().getLocationAtOffset(output().getCharCount());
		Event move = new Event();
		move.x = end.x - 1;
		move.y = end.y + 1;
		send(output(), SWT.MouseMove, move);
	}
}
