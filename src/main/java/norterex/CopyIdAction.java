/*
 * Action that copies the given commit ID to the clipboard when executed.
 */
package norterex;

class CopyIdAction extends UiAction {
  final String commitId;

  CopyIdAction(CommitLinkHandler handler, String name,
      String id) {
    this.commitId = id;
    super(name);
  }

  @Override
  protected void execute() {
    ClipboardUtil.copyToClipboard(commitId);
  }
}
