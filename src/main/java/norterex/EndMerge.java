package norterex;

import java.util.List;

/**
 * Of the connectors ending at one row, the anchor and the others that join it.
 */
class EndMerge {
    final List others;
    final Connector anchor;

    public EndMerge(List others, Connector anchor) {
        this.others = others;
        this.anchor = anchor;
    }
}
