/*
 * Loads one YAML settings file into a Settings tree and falls back to an XML file beside it when
 * the YAML load reports an error. Each XML file read successfully is recorded in changedFiles.
 * When a later save returns true, those files are moved into their backup directories. While XML
 * is read, cross-object references and reference lists are resolved into the references and
 * collections maps, which subclasses query through getReference and getCollection.
 */
package norterex;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class SettingsFile {
	static final Log log = LogFactory.getLogger("settings.xml");
	/**
	 * Keyed by the node that owns the reference, then by field name; filled by each successful XML
	 * load.
	 */
	private final Map references = new HashMap<>();
	private final Map collections = new HashMap<>();
	private final Path path;
	protected final Settings settings;
	/**
	 * Stays null until an XML file loads; guarded by this object's monitor.
	 */
	private List changedFiles;

	// Moves each file into its backup directory; successfully moved files are removed from the list.
	public static void moveFiles(List paths) {
		// Files that fail to move stay in the list and are logged, so a later call tries them
		// again.
		Iterator i = paths.iterator();

		while (i.hasNext()) {
			Path path = (Path)i.next();
			Path newDirectory = SettingsFiles.getBackupDirectory(path);

			try {
				Files.createDirectories(newDirectory);
				// An existing file of the same name in the backup directory is overwritten.
				Files.move(path, newDirectory.resolve(path.getFileName()), StandardCopyOption.REPLACE_EXISTING);
				i.remove();
			}
			catch (IOException e) {
				log.error("Failed to move " + path + " to " + newDirectory);
			}
		}

	}

	protected SettingsFile(@NotNull Path shareFile, @NotNull ChangeNotifier notifier, @NotNull Set failedPaths) {
		this(shareFile, notifier, null, failedPaths);
	}

	protected SettingsFile(@NotNull Path path, @NotNull ChangeNotifier notifier, @Nullable String xmlName, @NotNull Set failedPaths) {
		super();
		Checks.assertTrue(path.toString().endsWith(".yml"));
		this.path = path;
		ErrorFlag errorFlag = new ErrorFlag();
		Settings settings = SettingsFiles.load(path, notifier, errorFlag);
		// If the XML file is missing or unreadable, settings keeps whatever the YAML load
		// returned.
		if (errorFlag.isSet()) {
			// Fall back to the XML file next to the YAML file.
			if (xmlName == null) {
				xmlName = this.defaultXmlName();
			}

			Checks.assertTrue(xmlName.endsWith(".xml"));
			Settings xmlSettings = this.loadSettings(path.resolveSibling(xmlName), notifier, failedPaths);
			if (xmlSettings != null) {
				settings = xmlSettings;
			}
		}

		this.settings = settings;
	}

	public final void save(boolean force) {
		if (SettingsFiles.save(this.settings, this.path, force)) {
			synchronized (this) {
				// Nothing to move when no XML file was loaded.
				if (this.changedFiles == null) {
					return;
				}

				moveFiles(this.changedFiles);
			}

		}
	}

	@Nullable
	protected final Node getReference(Node reference, String fieldName) {
		Map refs = (Map)this.references.get(reference);
		// Returns null both when the node has no resolved references and when the field's id
		// matched no named object.
		return refs != null ? (Node)refs.get(fieldName) : null;
	}

	protected final List getCollection(Listing reference) {
		// Lists not seen during loading read as an empty list.
		return (List)this.collections.getOrDefault(reference, Collections.emptyList());
	}

	@Nullable
	protected final Settings loadSettings(@NotNull Path settingsFile, @Nullable ChangeNotifier notifier, @NotNull Set failedPaths) {
		// Returns null for a missing file, for a root that is not an object, or for a parse
		// failure; only a parse failure adds the path to failedPaths.
		if (Files.isRegularFile(settingsFile)) {
			try {
				DocNode tree = DocumentReader.read(settingsFile).getRoot();
				if (!(tree instanceof ObjectNode)) {
					return null;
				} else {
					Settings settings = new Settings();
					if (notifier != null) {
						settings.setNotifier(notifier);
					}

					SettingsLoader loader = new SettingsLoader();
					loader.readObject((ObjectNode)tree, settings);
					// References are resolved only after the whole tree is read, since a reference
					// may name an object that appears later in the file.
					loader.resolveRefs(this.references);
					loader.resolveLists(this.collections);
					synchronized (this) {
						if (this.changedFiles == null) {
							this.changedFiles = new ArrayList(2);
						}

						// Recorded so that save can later move this file into its backup
						// directory.
						this.changedFiles.add(settingsFile);
					}

					return settings;
				}
			} catch (FileNotFoundException e) {
				return null;
			} catch (SettingsParseException e) {
				log.warn("Failed to read " + settingsFile);
				failedPaths.add(settingsFile);
				return null;
			}
		} else {
			return null;
		}
	}

	@NotNull
	private String defaultXmlName() {
		String name = this.path.getFileName().toString();
		int i = name.indexOf('.');
		// Names with no dot, or starting with one, give i below 1 and are rejected; e.g.
		// "app.config.yml" gives i = 3 and "app.xml".
		if (i < 1) {
			throw new DiffException();
		} else {
			return name.substring(0, i) + ".xml";
		}
	}
}
