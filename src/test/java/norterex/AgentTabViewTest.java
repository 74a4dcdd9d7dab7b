/*
 * Exercises the agent tab view inside a real SWT shell. Each test opens conversations by
 * repository path and pumps the display so queued UI work runs. It then finds widgets in the shell
 * tree to check the tab count, the selection, the group title and the visible input. The view is
 * built fresh before each test over a temporary settings directory and goes away with the shell
 * afterwards, so no tab or session carries over between tests. The last test builds a monitor
 * panel on its own with a recording controller, so it can drive run states directly.
 */
package norterex;

import static norterex.UiTests.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The agent tab view with one tab per repository, and the monitor panel each tab holds. */
class AgentTabViewTest {
	/**
	 * JUnit supplies a new temporary directory for each test, and the context reads its settings
	 * from there.
	 */
	@TempDir Path settings;
	Shell shell;
	Group area;
	AgentTabView tabs;

	@BeforeEach
	void open() {
		shell = new Shell(display());
		shell.setLayout(new FillLayout());
		AppContext context = context(settings, AgentOutputViewTest.REGISTRY);
		// Runnable::run makes the services execute submitted work at once on the calling thread,
		// so the effects are visible without waiting.
		AppServices services = new AppServices(context, new RepositoryRegistry(), Runnable::run, TaskProgress.NONE);
		// The group is kept in the area field so tests can read the title the view sets on it:
		// "Agent - b" with tab b selected, and "Agent" with no tab.
		tabs = new AgentTabView(services, new RepositoryManager(), new ViewHost(area = new Group(shell, SWT.NONE)), new AgentService(context,
				Executors.newVirtualThreadPerTaskExecutor(), shell), new LogWindowStandIn());
		shell.setSize(900, 600);
	}

	@AfterEach
	void close() {
		shell.dispose();
	}

	/**
	 * The pump after each open lets the tab strip show the new conversation before the test looks
	 * at it.
	 */
	void openRepository(String path) {
		tabs.openConversation(new RepositoryRef(Path.of(path)), AgentConversationInput.NEW, List.of(), null, null);
		pump();
	}

	TabStrip strip() {
		// Takes the first TabStrip found in the shell tree, and the assertions treat it as the
		// only one.
		return find(shell, TabStrip.class, strip -> true);
	}

	Text visibleInput() {
		// Only the selected tab's input is visible, so the visible Text identifies the input of
		// the current session.
		return find(shell, Text.class, Text::isVisible);
	}

	@Test
	void oneTabPerRepositoryWithItsPathAsTooltip() {
		openRepository("/x/a");
		// "/x/./a" names the same directory as "/x/a", so it must reselect the existing tab
		// instead of adding a second one.
		openRepository("/x/./a");
		assertEquals(1, strip().getTabCount());
		openRepository("/x/b");
		assertEquals(2, strip().getTabCount());
		assertEquals("b", strip().getSelection().getText());
		assertEquals("Agent - b", area.getText());
		// Tab index 1 is "b". The mouse move goes to its centre so the strip's hover handling
		// resolves that tab and shows its full path as the tooltip.
		Rectangle tab = strip().getTabBounds(1);
		Event move = new Event();
		move.x = tab.x + tab.width / 2;
		move.y = tab.y + tab.height / 2;
		send(strip(), SWT.MouseMove, move);
		assertEquals("/x/b", strip().getToolTipText());
	}

	@Test
	void closingTheLastTabShowsThePlaceholder() {
		openRepository("/x/a");
		Text input = visibleInput();
		strip().closeTab(strip().getItem(0));
		pump();
		assertEquals(0, strip().getTabCount());
		// The input captured before closing must be disposed, which shows the tab's panel was torn
		// down and not just hidden.
		assertTrue(input.isDisposed());
		assertEquals("Agent", area.getText());
		assertTrue(find(shell, Label.class, label -> label.getText().startsWith("Open an Agent")).isVisible());
	}

	@Test
	void switchingTabsKeepsEachSession() {
		openRepository("/x/a");
		visibleInput().setText("for a");
		openRepository("/x/b");
		// A new tab starts with an empty input, and reopening "a" must bring back the text typed
		// into that session.
		assertEquals("", visibleInput().getText());
		openRepository("/x/a");
		assertEquals("for a", visibleInput().getText());
	}

	@Test
	void monitorDotsPulseWhileRunningAndStopOnlyARunningRun() {
		AgentOutputViewTest.Recorder controller = new AgentOutputViewTest.Recorder();
		List<Object> revealed = new ArrayList<>();
		LogWindowOpener logWindow = (scope, targets, runner, progress) -> revealed.addAll(List.of(scope, targets));
		RepositoryRef repo = new RepositoryRef(Path.of("/x/a"));
		// The panel is built directly with a recording controller and a log window opener that
		// records its scope and targets. This lets the test set modes and click links without a
		// real agent.
		AgentMonitorPanel monitor = new AgentMonitorPanel(shell, context(settings, AgentOutputViewTest.REGISTRY), controller,
				new AgentSessionStore(repo.getRootPath()), () -> repo, Runnable::run, logWindow, TaskProgress.NONE);
		shell.layout(true, true);
		shell.open();
		// No run is active yet, so stop must not reach the controller.
		monitor.stopAction.run();
		assertFalse(controller.calls.contains("stop"));
		controller.mode = AgentPanelState.Mode.RUNNING;
		controller.publish(monitor.view.getCurrentSession(), "", AgentOutputViewTest.conversation(RunOutcome.RUNNING,
				"See [abc1234](commit:abc1234)"));
		assertEquals(1, monitor.getBadgeCount());
		// The condition never holds, so this only lets the display run events until the timeout,
		// which gives the pulse timer time to start.
		pumpUntil(() -> false, 350);
		assertTrue(monitor.pulseTimer.isRunning());
		monitor.stopAction.run();
		assertEquals("stop", controller.calls.getLast());

		StyledText output = monitor.view.outputText;
		// Offset +2 lands inside "abc1234" in the rendered output, and the click goes 2 pixels
		// below the line top so it hits the glyph.
		Point link = output.getLocationAtOffset(output.getText().indexOf("abc1234") + 2);
		Event up = new Event();
		up.button = 1;
		up.x = link.x;
		up.y = link.y + 2;
		send(output, SWT.MouseUp, up);
		assertEquals(List.of(new RepositoryScope(repo, ScopeKind.PRIMARY), RevealTargets.from(new RevealTarget("abc1234"))), revealed);

		controller.mode = AgentPanelState.Mode.FINISHED;
		controller.publish(monitor.view.getCurrentSession(), "", AgentOutputViewTest.conversation(RunOutcome.COMPLETED, "Done"));
		// After the completed run is published, this waits up to 500 ms for the pulse timer to
		// stop.
		pumpUntil(() -> !monitor.pulseTimer.isRunning(), 500);
		assertFalse(monitor.pulseTimer.isRunning());
		assertEquals(0, monitor.getBadgeCount());
	}
}
