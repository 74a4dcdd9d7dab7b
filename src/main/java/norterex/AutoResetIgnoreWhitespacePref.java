/*
 * Declares a boolean preference through the annotation on its supertype. It defaults to false,
 * takes effect without a restart, and decides whether 'Ignore Whitespace' resets or is remembered.
 */
package norterex;

import com.syntevo.q.core.prop.BooleanProp;
import com.syntevo.q.core.prop.QPropDescB;

class AutoResetIgnoreWhitespacePref extends @QPropDescB(
    key = "changes.autoResetIgnoreWhitespace",
    def = false,
    needsRestart = false,
    desc = "If set to `true`, 'Ignore Whitespace' will be reset under certain conditions (e.g., when the file selection changes); if set to `false` 'Ignore Whitespace' is remembered."
) BooleanProp {}
