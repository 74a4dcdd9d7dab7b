// Stands in for the larger NorteRex program's Git command runner.
package norterex;

public class GitCommands {
	Object getExecutor() {
		return new Object();
	}

	State getState() {
		return new State();
	}

	static class State {
		Object getCurrent() {
			return this;
		}
	}
}
