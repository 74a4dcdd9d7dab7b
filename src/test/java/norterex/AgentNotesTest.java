/*
 * Tests that an agent note workflow keeps a Git note for each tracked run on the commits the run
 * names, using a temporary repository with two commits. Runs reach the workflow as AgentRunChange
 * values, either directly through handleChange or by starting a real agent run through an
 * AgentRunner, and the note text is read back with git notes show. The sink list records each note
 * added or removed, the failures list records each reported error and refreshes counts refresh
 * callbacks, and the tests compare these after the changes.
 */
package norterex;

import static norterex.AgentRunTest.git;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AgentNotesTest {
	@TempDir
	Path repo;
	/**
	 * These are thread-safe lists because the workflow may call back from the executor's threads.
	 */
	final List<String> sink = new CopyOnWriteArrayList<>();
	final List<Throwable> failures = new CopyOnWriteArrayList<>();
	final AtomicInteger refreshes = new AtomicInteger();
	/**
	 * Shared by the workflow under test and by the runner; with four threads, the ordering test
	 * runs against a pool that could run tasks in parallel.
	 */
	final ExecutorService executor = Executors.newFixedThreadPool(4);
	String c1;
	String c2;

	@BeforeEach
	void setUp() throws Exception {
		// After setup, c1 is the initial commit and c2 is an empty second commit that is HEAD.
		AgentRunTest.initRepository(repo);
		c1 = git(repo, "rev-parse", "HEAD");
		git(repo, "commit", "-q", "--allow-empty", "-m", "second");
		c2 = git(repo, "rev-parse", "HEAD");
	}

	@AfterEach
	void tearDown() throws InterruptedException {
		// Fails the test if queued note work has not finished within ten seconds.
		executor.shutdown();
		assertTrue(executor.awaitTermination(10, TimeUnit.SECONDS));
	}

	/**
	 * Builds a workflow that runs its tasks on the given executor and its callbacks inline. Its
	 * reporter records each error and then throws, and the ordering test checks that later changes
	 * still go through after that.
	 */
	AgentNoteWorkflow workflow(Executor executor) {
		final GitNoteSink noteSink = new GitNoteSink() {
			@Override
			public void noteAdded(GitNote note) {
				sink.add("+" + note.getRef());
			}

			@Override
			public void noteRemoved(GitNote note) {
				sink.add("-" + note.getRef());
			}
		};
		final AgentNoteWorkflow workflow = AgentNoteWorkflow.create(new AgentRunRegistry(), new AgentSettings("test"), ClientEnvironment::new,
			executor, noteSink, new GitNoteStoreProvider(), Runnable::run, (run, error) -> {
				failures.add(error);
				throw new IllegalStateException("no window to show " + error.getMessage());
			});
		workflow.addRefreshListener(root -> refreshes.incrementAndGet());
		return workflow;
	}

	AgentRunner runner() {
		// Unlike the reporter of the workflow, this reporter only records the error.
		return new AgentRunner(DefaultAgentRegistry.createDefault(), new AgentRequest(new AgentRunTest().settings), executor,
			TaskProgress.NONE, Runnable::run, (run, error) -> failures.add(error));
	}

	/**
	 * Builds a change for a run on this repository that uses Git notes, is not external and names
	 * the given commits as its note refs.
	 */
	AgentRunChange change(String id, RunOutcome state, AgentRunChange.Type type, String... refs) {
		return new AgentRunChange(new TrackedRun(id, true, false, new RepositoryRunTarget(new RepositoryLocation(repo, "repo")), state,
			List.of(refs), "Codex"), type);
	}

	/**
	 * Reads the note on a commit from the workflow's notes ref; for a commit without a note, the
	 * read throws AssertionError, as the context test expects.
	 */
	String note(String commit) throws Exception {
		return git(repo, "notes", "--ref=" + GitNoteService.NOTES_REF, "show", commit);
	}

	@Test
	void noteFollowsTheRunFromRegistrationToItsEnd() throws Exception {
		final AgentNoteWorkflow workflow = workflow(Runnable::run);
		workflow.handleChange(change("r1", RunOutcome.RUNNING, AgentRunChange.Type.REGISTERED, c1));
		// Registration writes the state, run id, agent name and client name, one per line.
		assertEquals("state: active\nrun: r1\nagent: Codex\nclient: test", note(c1));
		workflow.handleChange(change("r1", RunOutcome.RUNNING, AgentRunChange.Type.OUTPUT, c1));
		workflow.handleChange(change("r1", RunOutcome.COMPLETED, AgentRunChange.Type.FINISHED, c1));

		assertTrue(note(c1).startsWith("state: completed\n"));
		// Three changes leave two commits on the notes ref, so the OUTPUT change did not add one.
		assertEquals("2", git(repo, "rev-list", "--count", "refs/notes/" + GitNoteService.NOTES_REF));
		// The sink hears of the note only when it is first added, not when it is rewritten.
		assertEquals(List.of("+" + c1), sink);
		assertEquals(2, refreshes.get());

		// Removing the run tells the sink that the note is gone, yet the completed note stays in
		// Git.
		workflow.handleChange(change("r1", RunOutcome.COMPLETED, AgentRunChange.Type.REMOVED, c1));
		assertEquals(List.of("+" + c1, "-" + c1), sink);
		assertTrue(note(c1).startsWith("state: completed\n"));
		assertTrue(failures.isEmpty());
	}

	@Test
	void noteMovesWithTheRunsContext() throws Exception {
		final AgentNoteWorkflow workflow = workflow(Runnable::run);
		workflow.handleChange(change("r1", RunOutcome.RUNNING, AgentRunChange.Type.REGISTERED, c1));
		// A CONTEXT change naming c2 moves the note: it is added on c2 and then removed from c1.
		workflow.handleChange(change("r1", RunOutcome.RUNNING, AgentRunChange.Type.CONTEXT, c2));

		assertTrue(note(c2).startsWith("state: active\nrun: r1\n"));
		assertThrows(AssertionError.class, () -> note(c1));
		assertEquals(List.of("+" + c1, "+" + c2, "-" + c1), sink);

		// Naming both commits writes a failed note on each, and only c1 is reported as newly added
		// because c2 already had a note.
		workflow.handleChange(change("r1", RunOutcome.FAILED, AgentRunChange.Type.CONTEXT, c1, c2));
		assertTrue(note(c1).startsWith("state: failed\n"));
		assertTrue(note(c2).startsWith("state: failed\n"));
		assertEquals(List.of("+" + c1, "+" + c2, "-" + c1, "+" + c1), sink);
	}

	@Test
	void changesAreHandledOneAtATimeInTheirOrder() throws Exception {
		// another client's note on c1, longer than a pipe holds, is read before it is replaced
		git(repo, "notes", "--ref=" + GitNoteService.NOTES_REF, "add", "-m", "note: " + "x".repeat(100_000), c1);
		// The pool has four threads, yet the sink must see the notes in the order the changes were
		// handed in.
		final AgentNoteWorkflow workflow = workflow(executor);
		// the note of a run whose folder is gone fails, and so does its report
		workflow.handleChange(new AgentRunChange(new TrackedRun("gone", true, false, new RepositoryRunTarget(
			new RepositoryLocation(repo.resolve("gone"), "gone")), RunOutcome.RUNNING, List.of(c1), "Codex"), AgentRunChange.Type.REGISTERED));
		for (int i = 0; i < 4; i++) {
			workflow.handleChange(change("r" + i, RunOutcome.RUNNING, AgentRunChange.Type.REGISTERED, i % 2 == 0 ? c1 : c2));
		}
		// Polls for up to ten seconds until four notes have been reported.
		for (long deadline = System.currentTimeMillis() + 10_000; sink.size() < 4 && System.currentTimeMillis() < deadline; ) {
			Thread.sleep(10);
		}
		assertEquals(List.of("+" + c1, "+" + c2, "+" + c1, "+" + c2), sink);
		// Runs r1 and r3 both write on c2; the note ends up with r3, the last run registered
		// there.
		assertTrue(note(c2).contains("run: r3"));
		// Only the run whose folder is missing is reported as a failure.
		assertEquals(1, failures.size());
	}

	@Test
	void codexRunEndsWithACompletedNoteOnItsCommit() throws Exception {
		final AgentRunner runner = runner();
		// Waits for two refresh callbacks from the workflow that the runner's registry holds.
		final CountDownLatch finished = new CountDownLatch(2);
		runner.getRunRegistry().getOrCreate(AgentNoteWorkflow.class, () -> null).addRefreshListener(root -> finished.countDown());
		final List<String> runIds = new CopyOnWriteArrayList<>();
		// Records run ids in the order the registry reports changes; the first id is this test's
		// run.
		runner.getRunRegistry().addListener(change -> runIds.add(change.getRun().getId()));

		final AgentConversation conversation = runner.start(CodexAgent.INSTANCE, repo, "Hello", AgentRunTest.DEFAULTS);
		assertEquals(RunOutcome.COMPLETED, AgentRunTest.awaitEnd(conversation).outcome());
		assertTrue(finished.await(10, TimeUnit.SECONDS));
		// HEAD is c2 after setup, so the completed note lands there with this program's client
		// name.
		assertEquals("state: completed\nrun: " + runIds.getFirst() + "\nagent: Codex\nclient: NorteRex", note(c2));

		final GitNoteStoreProvider stores = new GitNoteStoreProvider();
		// For a run this client tracks, storeNoteIfAbsent stores no name under run; for an unknown
		// id it stores that id, and the completed Git note stays as it was.
		AgentNoteWorkflow.storeNoteIfAbsent(runner.getRunRegistry(), stores, repo, runIds.getFirst());
		assertTrue(stores.getStore(repo).getNames("run").isEmpty());
		AgentNoteWorkflow.storeNoteIfAbsent(runner.getRunRegistry(), stores, repo, "run-of-another-client");
		assertEquals(Set.of("run-of-another-client"), stores.getStore(repo).getNames("run"));
		assertTrue(note(c2).startsWith("state: completed"));
	}

	@Test
	void failingNoteWriteReachesTheReporterOnceAndTheRunGoesOn() throws Exception {
		// Puts a plain file where the notes ref directory would go, so git cannot create the notes
		// ref and the note write fails.
		Files.writeString(repo.resolve(".git/refs/notes"), "");
		final AgentRunner runner = runner();
		final CountDownLatch finished = new CountDownLatch(1);
		runner.getRunRegistry().getOrCreate(AgentNoteWorkflow.class, () -> null).addRefreshListener(root -> finished.countDown());

		final AgentRun run = AgentRunTest.awaitEnd(runner.start(CodexAgent.INSTANCE, repo, "Hello", AgentRunTest.DEFAULTS));
		assertTrue(finished.await(10, TimeUnit.SECONDS));
		assertEquals(RunOutcome.COMPLETED, run.outcome());
		// The failure is reported once, with the failing git notes command in its message, while
		// the run still completes.
		assertEquals(1, failures.size());
		assertTrue(failures.getFirst().getMessage().contains("notes --ref=norterex-agents add"), failures.getFirst().getMessage());
	}
}
