package norterex;

import com.syntevo.q.core.prop.BooleanProp;
import com.syntevo.q.core.prop.QPropDescB;

/**
 * Whether NorteRex leaves the Codex command line as configured: no check of sandbox and approval options, no sandbox options added.
 */
class DisabledFlagSource extends @QPropDescB(
    key         = "ai.agent.codex.customLauncher",
    def         = false,
    needsRestart= false,
    desc        =
        "If `true`, NorteRex passes the configured Codex command line unchanged, for a custom launcher. " +
            "Sandboxing is then up to that launcher."
) BooleanProp {
}
