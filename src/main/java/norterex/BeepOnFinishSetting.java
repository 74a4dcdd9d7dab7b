package norterex;

import com.syntevo.q.core.prop.BooleanProp;
import com.syntevo.q.core.prop.QPropDescB;

/**
 * Whether NorteRex beeps when an Agent run has finished.
 */
class BeepOnFinishSetting extends @QPropDescB(
    key         = "ai.agent.ui.beepOnFinish",
    def         = true,
    needsRestart= false,
    desc        =
        "If `true`, NorteRex beeps when an Agent run has finished. " +
            "Set to `false` to disable."
) BooleanProp {
}
