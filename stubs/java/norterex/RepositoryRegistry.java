// Stand-in for NorteRex's list of known repositories and their management; it knows none, so views fall back
// to the folder name.
package norterex;

import java.nio.file.Path;

final class RepositoryRegistry {
	RepositoryEntry findByPath(Path path) {
		return null;
	}
}

interface RepositoryEntry {
	String getName();
}

final class RepositoryManager {
}
