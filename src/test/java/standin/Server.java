// The calls a test makes as the product's server would, where they pay or grant: they act on the
// engine stand-in's state (stubs/standin/EngineShadow.java), which never does this by itself.
package standin;

import java.time.LocalDate;

public class Server {
    /** The user paid the invoice at its pay link. */
    public static void markPaid(String paymentId) throws Exception {
        synchronized (EngineShadow.lock) {
            EngineShadow.paid.add(paymentId);
            EngineShadow.lock.notifyAll();
        }
    }

    /** The server grants a trial of this many days. */
    public static void grantTrial(int days) throws Exception {
        synchronized (EngineShadow.lock) {
            EngineShadow.trialUsed = true;
            EngineShadow.kind = "trial";
            EngineShadow.until = LocalDate.now().plusDays(days);
        }
    }

    /** The server registers a promo code that adds days and/or gives a discount. */
    public static void registerPromo(String code, int days, int discountPercent) throws Exception {
        synchronized (EngineShadow.lock) { EngineShadow.promos.put(code, new int[] {days, discountPercent}); }
    }
}
