/*
 * Callback taking three integers, forwarded by ComparisonSession.notifyListener.
 */
package norterex;

public interface ChangeListener {
   void onChange(int first, int second, int third);
}
