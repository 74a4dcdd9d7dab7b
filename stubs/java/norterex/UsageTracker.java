// Stand-in for NorteRex's usage statistics and the user's date format settings.
package norterex;

import java.text.DateFormat;

final class UsageTracker {
	void track(String event) {
	}
}

final class Formats {
	DateFormat getDateTimeFormat() {
		return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
	}
}
