/*
 * Filter that accepts and includes any view item whose model is a ref value. For such an item it
 * passes the ref's target to the location handler instead of running the base handling. Every
 * other item falls through to the base filter.
 */
package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class RefNodeFilter extends NodeFilterBase {
    private final LocationHandler handler;

    public RefNodeFilter(@NotNull RepositoryItem node, @NotNull ItemScope scope, @NotNull LocationHandler handler) {
        super(node, scope);

        this.handler = handler;
    }

    @Override
    protected boolean accepts(@NotNull ViewItem node) {
        if (refNodeOf(node) != null) {
            return true;
        }

        return super.accepts(node);
    }

    @Override
    protected boolean includes(@NotNull ViewItem node) {
        if (refNodeOf(node) != null) {
            return true;
        }

        return super.includes(node);
    }

    @Override
    protected void onNode(@NotNull ViewItem node) {
        RefValue refNode = refNodeOf(node);
        if (refNode == null) {
            super.onNode(node);
        }
        else {
            handler.handle(refNode.getTarget());
        }
    }

    @Nullable
    private static RefValue refNodeOf(@NotNull ViewItem node) {
        // Every node passed in is cast to a repository item, so any other view item makes the cast
        // fail.
        if (((RepositoryItem) node).getModel() instanceof RefValue refNodeOf) {
            return refNodeOf;
        }

        return null;
    }
}
