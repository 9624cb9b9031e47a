/*
 * Exposes the native tunnel and account engine to Java as static methods on a class that cannot be
 * instantiated, passing structured data as JSON strings and declaring failures as thrown
 * exceptions. Any first static call on Rendavia runs the class initializer, which touches Seq and
 * then calls the native _init. Java callbacks are handed in through setEventListener,
 * setAccountListener and setCaptchaSolver. The three private proxy classes wrap native-side
 * implementations of those interfaces, each identified by an integer refnum registered with Seq.
 */
package rendavia;

import go.Seq;

public abstract class Rendavia {
    static {
        // Seq is touched before _init so the Seq class has run its own static setup before native
        // initialization starts.
        Seq.touch();
        _init();
    }

    /**
     * A private constructor on an abstract class blocks both instantiation and outside
     * subclassing, so only the static members are usable.
     */
    private Rendavia() {}

    /**
     * Its empty body means a call does nothing except trigger the static initializer above, if it
     * has not run yet.
     */
    public static void touch() {}

    private static native void _init();

    public static native String accountStateJSON();

    public static native String activeProfileJSON() throws Exception;

    public static native String autoProtocolHint();

    public static native String autoProtocolName();

    public static native String awaitPayment(String invoiceId) throws Exception;

    public static native void awaitTelegramLink() throws Exception;

    public static native String beginTelegramLink() throws Exception;

    public static native void cancelPending();

    public static native String candidateProtocolsJSON() throws Exception;

    public static native String captchaUserAgent();

    public static native void claimDevice(String code) throws Exception;

    public static native String clientLatestJSON(String platform) throws Exception;

    public static native String meJSON() throws Exception;

    public static native void networkChanged();

    public static native String plansJSON() throws Exception;

    public static native String profileForProtocolJSON(String protocol) throws Exception;

    public static native String profilesJSON() throws Exception;

    public static native String purchase(String planId) throws Exception;

    public static native String redeemPromo(String code) throws Exception;

    public static native String referralJSON() throws Exception;

    public static native void reportProtocolResult(String protocol, boolean ok);

    public static native void resetDevice() throws Exception;

    public static native void resync();

    public static native void selectProfile(String profileId) throws Exception;

    public static native void selectProtocol(String profileId, String protocol) throws Exception;

    public static native void setAccountListener(AccountListener listener);

    public static native void setAppDataDir(String dir);

    public static native void setCaptchaSolver(CaptchaSolver solver);

    public static native void setDeviceFingerprint(String fingerprint);

    public static native void setEventListener(EventListener listener);

    /**
     * The descriptor is taken as a long, so an int file descriptor from the Java side widens to it
     * without loss.
     */
    public static native void setTunFd(long fd);

    public static native boolean shouldTryNextProtocolAfter(String protocol);

    public static native void startAccount() throws Exception;

    public static native void startTunnel(String profileJSON) throws Exception;

    public static native String statsJSON() throws Exception;

    public static native void stopTunnel();

    public static native void switchProfile(String profileId) throws Exception;

    public static native String tunnelStatus();

    public static native void wake();

    // Java-side handle for a listener implemented in Go.
    private static final class proxyEventListener implements Seq.Proxy, EventListener {
        /**
         * Handle naming the native-side object; being final, it stays the same for the proxy's
         * whole lifetime.
         */
        private final int refnum;

        @Override
        public final int incRefnum() {
            // Each time the handle is passed back across, Seq registers this proxy under the same
            // refnum; the number returned is never a new one.
            Seq.incGoRef(refnum, this);
            return refnum;
        }

        proxyEventListener(int refnum) {
            this.refnum = refnum;
            // Tracking in the constructor ties the proxy to its refnum from the moment it is
            // created.
            Seq.trackGoRef(refnum, this);
        }

        @Override
        public native void onStatusChanged(String status);

        @Override
        public native void onTunRequired(String vpnIP, long prefixLen, long mtu, String serverIP, String tunnelDNS);
    }

    // Java-side handle for a captcha solver implemented in Go.
    private static final class proxyCaptchaSolver implements Seq.Proxy, CaptchaSolver {
        /**
         * Same refnum handling as proxyEventListener, for a native-side captcha solver.
         */
        private final int refnum;

        @Override
        public final int incRefnum() {
            Seq.incGoRef(refnum, this);
            return refnum;
        }

        proxyCaptchaSolver(int refnum) {
            this.refnum = refnum;
            Seq.trackGoRef(refnum, this);
        }

        @Override
        public native String solveCaptcha(String challengeURL) throws Exception;
    }

    // Java-side handle for an account listener implemented in Go.
    private static final class proxyAccountListener implements Seq.Proxy, AccountListener {
        /**
         * Same refnum handling as proxyEventListener, for a native-side account listener.
         */
        private final int refnum;

        @Override
        public final int incRefnum() {
            Seq.incGoRef(refnum, this);
            return refnum;
        }

        proxyAccountListener(int refnum) {
            this.refnum = refnum;
            Seq.trackGoRef(refnum, this);
        }

        @Override
        public native void onStateChanged(String stateJSON);
    }
}
