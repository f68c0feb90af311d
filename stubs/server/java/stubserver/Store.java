/*
 * Stand-in for the app stores' purchase verification (Google Play / Amazon receipts) used by the
 * server's VIPSubscription command. The store answers "unpaid" unless a test sets storePaid.
 */
package stubserver;

public final class Store {
    /** Only tests set this; while false, VIPSubscription refuses every purchase (replies 0). */
    public static volatile boolean storePaid = false;

    private Store() {}
}
