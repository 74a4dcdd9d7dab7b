/*
 * Tests `RepositoryTree` against real git repositories built in a temporary directory. Each test
 * adds a repository path to `TreeModel`, and the tree then builds SWT items for the repository,
 * its submodules (nested ones included) and their refs. `heard` records the listener's add and
 * remove events. `shape` flattens the item labels into one string for comparison, and the `git`
 * helper fails the test on any nonzero exit.
 */
package norterex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RepositoryTreeTest {
    /**
     * Built on the default display and disposed after each test, which also disposes the tree
     * control.
     */
    private final Shell shell = new Shell(Display.getDefault());
    /**
     * Collects "+name" when a repository is added and "-name" when it is removed, in call order.
     */
    private final List<String> heard = new ArrayList<>();
    private final TreeModel model = new TreeModel();
    private final RefSource refSource = new RefSource();
    private final RepositoryTree tree = RepositoryTree.create(model, new TreeConfig(true), new TreeExecutor(Display.getDefault()), new TreeListener() {
        @Override
        public void onNodeAdded(RepositoryRoot node) {
            heard.add("+" + node.getDirectory().getFileName());
        }

        @Override
        public void onNodeRemoved(RepositoryRoot node) {
            heard.add("-" + node.getDirectory().getFileName());
        }
    }, new GitCommitRefsProvider(), refSource);
    private final Tree control = tree.createControl(shell);

    @TempDir
    Path tmp;

    @AfterEach
    void dispose() {
        shell.dispose();
    }

    @Test
    void rebuildShowsNestedSubmodulesAndDropsARemovedOne() throws Exception {
        // `app` has the submodules lib/core and lib/ui, and lib/core has its own submodule ext/x.
        Path app = repository("app", "lib/core", repository("core", "ext/x", repository("x")), "lib/ui", repository("ui"));
        // Allowing the file protocol lets git clone submodules from local paths, which the nested
        // update needs.
        git(app, "-c", "protocol.file.allow=always", "submodule", "update", "--init", "--recursive");
        // Committing inside lib/ui moves its HEAD away from the commit that app records, so that
        // submodule is reported as MODIFIED.
        git(app.resolve("lib/ui"), "commit", "-q", "--allow-empty", "-m", "ahead");
        NodeLocation top = NodeLocation.of(new FileRoot(app));
        NodeLocation core = NodeLocation.child(top, "lib/core");
        NodeLocation ext = NodeLocation.child(core, "ext/x");
        // The pending path is set before the repository is added, so once the tree is built, the
        // items from root down to ext/x are selected.
        tree.setPendingPath(ext);
        model.add(app);

        assertEquals(List.of("+app"), heard);
        TreeNode root = tree.getRoots().iterator().next();
        assertEquals("app [main]{lib/core [main]{ext/x (UP_TO_DATE) main, origin/HEAD, origin/main}, lib/ui (MODIFIED) main}", shape(root.getItem()));
        TreeNode coreNode = root.getChildren().getFirst();
        TreeNode extNode = coreNode.getChildren().getFirst();
        assertEquals(List.of(new RefValue(top, "main"), new RefValue(core, "main"), new StatusNodeValue(ext, SubmoduleState.UP_TO_DATE, true),
                new StatusNodeValue(NodeLocation.child(top, "lib/ui"), SubmoduleState.MODIFIED, true)),
                List.of(root.getValue(), coreNode.getValue(), extNode.getValue(), root.getChildren().get(1).getValue()));
        assertEquals(List.of(root.getItem(), coreNode.getItem(), extNode.getItem()), Arrays.asList(control.getSelection()));
        // The super-project found for lib/core maps back to the existing core node.
        assertSame(coreNode, tree.findNode(new RepositoryRoot(top, refSource).findSuperProject(core)));

        git(app, "rm", "-q", "-f", "lib/ui");
        // After lib/ui is removed, the rebuild drops only its item and keeps the core and ext node
        // objects, as the `assertSame` checks show.
        tree.rebuild(new RepositoryRoot(top, refSource));
        assertEquals("app [main]{lib/core [main]{ext/x (UP_TO_DATE) main, origin/HEAD, origin/main}}", shape(root.getItem()));
        assertSame(coreNode, root.getChildren().getFirst());
        assertSame(extNode, coreNode.getChildren().getFirst());

        model.remove(app);
        assertEquals(List.of("+app", "-app"), heard);
        // Removing the repository from the model fires the remove event and clears every item from
        // the control.
        assertEquals(0, control.getItemCount());
    }

    @Test
    void refNodesGoToTheHandlerAndTheCommitDetailsOpenForAnItemWithACommit() throws Exception {
        Path solo = repository("solo");
        git(solo, "checkout", "-q", "-b", "topic");
        model.add(solo);
        assertEquals(new RefValue(NodeLocation.of(new FileRoot(solo)), "topic"), tree.getRoots().iterator().next().getValue());
        // With no pending path set, adding a repository selects nothing.
        assertEquals(0, control.getSelectionCount());

        Path app = repository("app", "lib/ui", repository("ui"), "lib/old", repository("old"));
        // After deinit and deletion of its directory, lib/old shows as uninitialized and inactive.
        git(app, "submodule", "deinit", "-q", "lib/old");
        Files.delete(app.resolve("lib/old"));
        model.add(app);
        TreeNode root = tree.getRoots().stream().filter(node -> node.getName().equals("app")).findFirst().orElseThrow();
        assertEquals("app [main]{lib/old (UNINITIALIZED, inactive), lib/ui (UP_TO_DATE) main, origin/HEAD, origin/main}", shape(root.getItem()));
        TreeNode old = root.getChildren().getFirst();
        TreeNode ui = root.getChildren().get(1);

        List<String> targets = new ArrayList<>();
        // With scope ALL, both submodule nodes come back and the handler receives the single ref
        // target "main". With ON_DISK, lib/old is skipped because its directory is gone.
        assertEquals(List.of(old, ui), new RefNodeFilter(root, ItemScope.ALL, targets::add).apply());
        assertEquals(List.of("main"), targets);
        assertEquals(List.of(ui), new RefNodeFilter(root, ItemScope.ON_DISK, target -> { }).apply());

        ActionHost host = new ActionHost(shell);
        // lib/old gives no enabled details action, while lib/ui's is enabled and opens a window
        // titled with its HEAD commit and path.
        assertFalse(new CommitDetailsAction(false, old, DetailsTarget.WINDOW, host).isEnabled());
        CommitDetailsAction details = new CommitDetailsAction(true, ui, DetailsTarget.WINDOW, host);
        assertTrue(details.isEnabled());
        details.run();
        String id = git(app.resolve("lib/ui"), "rev-parse", "HEAD");
        assertEquals("Commit " + id + " in " + app.resolve("lib/ui"), shell.getShells()[0].getText());
        ui.remove();
        // A second `remove` is tolerated, and afterwards the node has no display and the details
        // action is disabled.
        ui.remove();
        assertNull(ui.getDisplay());
        assertFalse(new CommitDetailsAction(false, ui, DetailsTarget.WINDOW, host).isEnabled());
    }

    /** Labels of an item and its subtree: "label{child, ...}". */
    private static String shape(TreeItem item) {
        // For a root "a" with children "b" and "c" the result is "a{b, c}". Leaves get no braces.
        List<String> children = Arrays.stream(item.getItems()).map(RepositoryTreeTest::shape).toList();
        return item.getText() + (children.isEmpty() ? "" : "{" + String.join(", ", children) + "}");
    }

    /** A repository with one commit and the given (path, repository) submodules. */
    private Path repository(String name, Object... submodules) throws Exception {
        Path directory = tmp.resolve(name);
        git(tmp, "init", "-q", "-b", "main", name);
        for (int i = 0; i < submodules.length; i += 2) {
            git(directory, "-c", "protocol.file.allow=always", "submodule", "add", "-q", submodules[i + 1].toString(), submodules[i].toString());
        }
        git(directory, "commit", "-q", "--allow-empty", "-m", "init");
        return directory;
    }

    /**
     * Runs git with a fixed user name and email so commits work on any machine. The exit code is
     * checked, and the merged output is returned stripped.
     */
    private static String git(Path directory, String... args) throws IOException, InterruptedException {
        List<String> command = new ArrayList<>(List.of("git", "-c", "user.name=t", "-c", "user.email=t@t"));
        command.addAll(List.of(args));
        Process process = new ProcessBuilder(command).directory(directory.toFile()).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes()).strip();
        assertEquals(0, process.waitFor(), output);
        return output;
    }
}
