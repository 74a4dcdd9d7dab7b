package norterex;

/**
 * Supplies the preferred column for each node and the cost stored on each connector.
 */
public interface PathMetric {

    /**
     * Returns the position of the node with the specified identifier.
     */
    public abstract int indexOf(Object nodeId);

    /**
     * Returns the separation between the two nodes with the specified identifiers.
     */
    public abstract int separation(Object x, Object y);
}
