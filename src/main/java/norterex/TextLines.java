package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * The lines of a text, without line ends.
 */
record TextLines(@NotNull List<String> lines) {

	int getLineCount() {
		return lines.size();
	}

	@NotNull
	String getLine(int index) {
		return lines.get(index);
	}

	@NotNull
	TextLines subText(int from, int to) {
		return new TextLines(lines.subList(from, to));
	}
}
