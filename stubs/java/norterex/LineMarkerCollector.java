// Stand-in for the compare editor's line markers, which NorteRex's editor draws beside the lines; this
// fragment only creates and clears them.
package norterex;

import java.util.ArrayList;
import java.util.List;

/** The markers of one editor. */
class LineMarkerCollector {
	private final List<LineMarker> markers = new ArrayList<>();

	void add(LineMarker marker) {
		markers.add(marker);
	}

	void clear() {
		markers.clear();
	}
}

/** A marker of one kind that an editor shows. */
class LineMarker {
	LineMarker(LineMarkerCollector collector, MarkerKind kind) {
		collector.add(this);
	}
}

enum MarkerKind {
	DEFAULT
}

/** Maps a document's lines to the file's lines; the editor fills it. */
class TextMap {
}
