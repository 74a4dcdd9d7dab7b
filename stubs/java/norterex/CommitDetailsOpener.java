// Stand-in for NorteRex's commit details window, which this fragment lacks: opens a plain window naming the commit.
package norterex;

import java.nio.file.Path;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Shell;

final class CommitDetailsOpener {
    private CommitDetailsOpener() {
    }

    static void open(boolean loadRefs, boolean activate, Path workingTree, String commitId, DetailsTarget target, Shell parent, ActionHost host) {
        Shell window = new Shell(parent, SWT.DIALOG_TRIM | SWT.RESIZE);
        window.setText("Commit " + commitId + " in " + workingTree);
        window.open();
    }
}

// Stand-in for where NorteRex shows commit details.
enum DetailsTarget {
    WINDOW
}
