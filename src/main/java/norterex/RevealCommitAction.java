/*
 * Action that passes its commit ID to the owning link handler's reveal callback when executed.
 */
package norterex;

class RevealCommitAction extends UiAction {
  final String commitId;
  final CommitLinkHandler owner;

  RevealCommitAction(CommitLinkHandler handler, String name,
      String id) {
    this.owner = handler;
    this.commitId = id;
    super(name);
  }

  @Override
  protected void execute() {
    owner.revealHandler.accept(commitId);
  }
}
