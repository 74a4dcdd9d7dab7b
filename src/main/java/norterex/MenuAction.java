package norterex;

/**
 * An action of a panel's context menu; running it performs it.
 */
abstract class MenuAction extends Action {

	protected MenuAction() {
		super(null, true);
	}

	@Override
	public final void run() {
		perform();
	}

	protected abstract void perform();
}
