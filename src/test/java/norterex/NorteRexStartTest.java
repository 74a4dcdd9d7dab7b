/*
 * Runs the whole application end to end in a separate JVM and checks what it prints. The test
 * builds a repository with one commit and one untracked file, then starts `Driver` with the test
 * classpath, a stub agent executable and a temporary settings directory. `Driver` runs
 * `NorteRex.main` on its own main thread, which becomes the UI thread. A daemon thread clicks
 * through the window by running each step on the display through `syncExec` or `syncCall`, polling
 * until the widgets it needs are ready. Each step prints a marker line, and the outer test looks
 * for those markers in the merged output once the process has ended.
 */
package norterex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The start as the README runs it, in a process of its own, driven like a person at the window. */
class NorteRexStartTest {
	/**
	 * The repository the application opens; a fresh directory for each test.
	 */
	@TempDir Path repository;
	/**
	 * Passed as the settings directory, so the run neither reads nor writes the user's real
	 * settings.
	 */
	@TempDir Path settings;

	@Test
	void startOpensTheWindowRunsAPromptAndExits() throws Exception {
		git("init", "-q");
		Files.writeString(repository.resolve("README"), "NorteRex\n");
		git("add", "README");
		git("-c", "user.name=Tester", "-c", "user.email=tester@example.com", "commit", "-q", "-m", "first");
		Files.writeString(repository.resolve("todo.txt"), "write the start\n");
		// Starts the same `java` binary with the same classpath and passes the repository path as
		// the only program argument. Standard error is merged into standard output so the
		// assertion messages show everything.
		Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", System.getProperty("java.class.path"), "--enable-native-access=ALL-UNNAMED",
				"-Dai.agent.codex.executable=" + Path.of("stubs/bin/codex").toAbsolutePath(),
				"-Dnorterex.settings.dir=" + settings, Driver.class.getName(), repository.toString())
				.redirectErrorStream(true).start();
		// Waits at most 90 seconds and kills the process if it has not ended, so a hung window
		// cannot block the build.
		boolean ended = process.waitFor(90, TimeUnit.SECONDS);
		if (!ended) {
			process.destroyForcibly();
		}
		String output = new String(process.getInputStream().readAllBytes());
		// Every assertion passes the whole output as its message, so a failure shows what the
		// driver printed.
		assertTrue(ended, output);
		assertEquals(0, process.exitValue(), output);
		assertTrue(output.contains("details: Commit "), output);
		assertTrue(output.contains("menu: File"), output);
		assertTrue(output.contains("tab: " + repository.getFileName()), output);
		assertTrue(output.contains("You asked: What is left in this repository?") && output.contains("?? todo.txt"), output);
		assertTrue(output.contains("agent: Claude"), output);
		assertTrue(output.contains("closed"), output);
	}

	/**
	 * Runs git against the repository directory and waits for it to end, without checking the exit
	 * code.
	 */
	private void git(String... args) throws Exception {
		List<String> command = new ArrayList<>(List.of("git", "-C", repository.toString()));
		command.addAll(List.of(args));
		new ProcessBuilder(command).start().waitFor();
	}

	/**
	 * Starts NorteRex and drives its window from a second thread: the repository's commit details, a prompt, Start,
	 * Run Claude, then File > Exit.
	 */
	static final class Driver {
		/**
		 * The driver thread is a daemon so it never keeps the JVM alive. "closed" is printed only
		 * after `NorteRex.main` returns, which happens once the window has been closed through
		 * File > Exit.
		 */
		public static void main(String[] args) throws Exception {
			Thread ui = Thread.currentThread();
			Thread driver = new Thread(() -> drive(ui));
			driver.setDaemon(true);
			driver.start();
			NorteRex.main(args);
			System.out.println("closed");
		}

		private static void drive(Thread ui) {
			try {
				// The display only exists once `NorteRex.main` has created it on the UI thread.
				// The loop waits until it exists and its first shell is visible.
				Shell shell = await(() -> {
					Display display = Display.findDisplay(ui);
					return display == null ? null : on(display, () -> {
						Shell[] shells = display.getShells();
						return shells.length > 0 && shells[0].isVisible() ? shells[0] : null;
					});
				});
				Display display = shell.getDisplay();
				// Selects the first tree item, raises its context menu and fires the menu's first
				// item. It then prints the title of every child shell that opened and closes it.
				display.syncExec(() -> {
					Tree tree = UiTests.find(shell, Tree.class, found -> true);
					tree.setSelection(tree.getItem(0));
					tree.getMenu().notifyListeners(SWT.Show, new Event());
					tree.getMenu().getItem(0).notifyListeners(SWT.Selection, new Event());
					for (Shell opened : shell.getShells()) {
						System.out.println("details: " + opened.getText());
						opened.close();
					}
				});
				display.syncExec(() -> {
					System.out.println("menu: " + shell.getMenuBar().getItem(0).getText());
					System.out.println("tab: " + UiTests.find(shell, CTabFolder.class, folder -> true).getItem(0).getText());
					// Types the prompt into the first visible text field.
					UiTests.find(shell, Text.class, Text::isVisible).setText("What is left in this repository?");
				});
				// Start may still be disabled right after the prompt is typed, so the driver polls
				// until it is enabled before clicking it.
				Button start = await(() -> on(display, () -> {
					Button button = UiTests.find(shell, Button.class, found -> found.getText().equals("Start") && found.isVisible());
					return button.isEnabled() ? button : null;
				}));
				display.syncExec(() -> start.notifyListeners(SWT.Selection, new Event()));
				// The run counts as finished once a visible Resume button appears and the
				// conversation text mentions the untracked file.
				String conversation = await(() -> on(display, () -> {
					String text = UiTests.find(shell, StyledText.class, styled -> true).getText();
					boolean finished = !UiTests.findAll(shell, Button.class, button -> button.getText().equals("Resume") && button.isVisible()).isEmpty();
					return finished && text.contains("todo.txt") ? text : null;
				}));
				System.out.println(conversation);
				display.syncExec(() -> choose(shell, "Run Claude"));
				// Waits until the visible agent combo shows the agent that the menu command
				// picked.
				System.out.println("agent: " + await(() -> on(display, () -> {
					String agent = UiTests.find(shell, Combo.class, Combo::isVisible).getText();
					return agent.equals("Claude") ? agent : null;
				})));
				// Exit closes the window, which lets `NorteRex.main` return on the UI thread.
				display.syncExec(() -> choose(shell, "Exit"));
			}
			catch (InterruptedException ignored) {
			}
		}

		/**
		 * Fires the first item in any menu-bar menu whose text equals the label exactly, and does
		 * nothing when no item matches.
		 */
		private static void choose(Shell shell, String label) {
			for (MenuItem title : shell.getMenuBar().getItems()) {
				for (MenuItem item : title.getMenu().getItems()) {
					if (item.getText().equals(label)) {
						item.notifyListeners(SWT.Selection, new Event());
						return;
					}
				}
			}
		}

		/**
		 * Runs the action on the UI thread and returns its result, or returns null once the
		 * display is disposed, so `await` keeps polling instead of failing.
		 */
		private static <T> T on(Display display, Supplier<T> action) {
			return display.isDisposed() ? null : display.syncCall(action::get);
		}

		/**
		 * Polls up to 600 times with 100 ms between tries, about 60 seconds in total. A null
		 * result or a runtime exception counts as not ready yet.
		 */
		private static <T> T await(Supplier<T> value) throws InterruptedException {
			for (int i = 0; i < 600; i++) {
				try {
					T found = value.get();
					if (found != null) {
						return found;
					}
				}
				catch (RuntimeException ignored) {
					// the display is still being created
				}
				Thread.sleep(100);
			}
			throw new IllegalStateException("Timed out");
		}
	}
}
