package com.syntevo.norterex;

import java.nio.file.Path;
import java.util.HashSet;

import org.jetbrains.annotations.NotNull;

import norterex.SettingsFile;

/**
 * The program's own preferences, kept in preferences.yml in the settings directory; each change is saved at once.
 */
public class Preferences extends SettingsFile {
	public static final String SETTINGS_DIRECTORY_PROPERTY = "norterex.settings.dir";

	// ~/.norterex, unless the system property names another directory.
	@NotNull
	public static Path getSettingsDirectory() {
		String directory = System.getProperty(SETTINGS_DIRECTORY_PROPERTY);
		return directory != null ? Path.of(directory) : Path.of(System.getProperty("user.home"), ".norterex");
	}

	public Preferences() {
		this(getSettingsDirectory());
	}

	private final Path directory;

	public Preferences(@NotNull Path settingsDirectory) {
		super(settingsDirectory.resolve("preferences.yml"), () -> {}, new HashSet<>());
		this.directory = settingsDirectory;
	}

	// The settings directory, where other settings files sit beside this one.
	@NotNull
	public Path getDirectory() {
		return directory;
	}

	public boolean getBoolean(@NotNull String key, boolean defaultValue) {
		return settings.getBoolean(key, defaultValue);
	}

	public void setBoolean(@NotNull String key, boolean value) {
		settings.setBoolean(key, value);
		save(false);
	}

	public int getInt(@NotNull String key, int defaultValue) {
		return settings.getInt(key, defaultValue);
	}

	public void setInt(@NotNull String key, int value) {
		settings.setInt(key, value);
		save(false);
	}

	// Handed on to the jump-to action of the larger program, which reads its navigation keys from here.
	@NotNull
	public Preferences getNavigationSettings() {
		return this;
	}
}
