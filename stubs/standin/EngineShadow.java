// Stand-in for the Go engine (the native library behind rendavia.Rendavia) and for the product's
// server behind it: account, servers, plans, billing, sign-in and the Telegram bot. A Robolectric
// shadow (robolectric.properties) with only the members the app calls, on state kept in memory.
// The server list, plans and releases come from engine.json beside it; everything else is computed
// from the calls it gets. Billing answers unpaid, and no trial, promo code, sign-in code, payment or
// Telegram link is accepted unless a test's own call sets it up: it never grants a subscription by
// itself. The code that marks a payment paid, grants a trial or registers a promo code lies among
// the tests alone (standin.Server, src/test/java), on the package-private state below.
package standin;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import rendavia.AccountListener;
import rendavia.CaptchaSolver;
import rendavia.EventListener;
import rendavia.Rendavia;

/**
 * Keeps all account, billing and tunnel state in static fields guarded by the one monitor lock, so
 * the app's calls, the engine-account thread and a test's server-side calls share a single copy.
 * Calls that wait for an outside event (awaitPayment, awaitTelegramLink and the TUN request) wait
 * on lock for at most AWAIT_MS and wake when setTunFd or a test hook calls notifyAll;
 * cancelPending ends an await with an exception. Listeners are called outside the lock.
 * startTunnel holds its caller in pump until stopTunnel sets stopRequested. Since the state is
 * static and outlives a test, reset is what clears it between tests.
 */
@Implements(value = Rendavia.class, isInAndroidSdk = false)
public class EngineShadow {
    /** How long awaitPayment and awaitTelegramLink wait for their answer. */
    static final long AWAIT_MS = 1500;

    static final Object lock = new Object();
    private static JSONObject data = load();

    private static AccountListener accountListener;
    private static EventListener eventListener;
    private static CaptchaSolver captchaSolver;
    private static String appDataDir = "";
    private static String fingerprint = "";
    private static boolean failStart;

    // The account, as the server keeps it.
    private static int accounts;
    private static String accountId;
    static String kind = "none";
    static LocalDate until;
    static boolean trialUsed;
    private static int discountPercent;
    private static String telegramName;
    private static String linkToken;
    private static int cancels;
    private static String selectedServer;
    private static final Map<String, String> protocols = new HashMap<>();
    private static int payments;
    private static final Map<String, String> invoices = new HashMap<>();
    static final Set<String> paid = new HashSet<>();
    private static final Set<String> claimCodes = new HashSet<>();
    static final Map<String, int[]> promos = new HashMap<>();
    private static final JSONArray rewards = new JSONArray();
    private static int invited;
    private static int invitedPaid;

    // The tunnel.
    private static String status = "disconnected";
    private static boolean running;
    private static boolean stopRequested;
    private static long tunFd = -1;
    private static long bytesOut;
    private static int sessions;

    /**
     * Robolectric runs this empty body in place of Rendavia's own static initializer, so none of
     * that class's static setup runs here.
     */
    @Implementation
    protected static void __staticInitializer__() {}

    private static JSONObject load() {
        try (InputStream in = EngineShadow.class.getResourceAsStream("engine.json")) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException("engine.json: " + e.getMessage(), e);
        }
    }

    // ---- wiring ----------------------------------------------------------------------------

    @Implementation
    protected static void setAppDataDir(String dir) { appDataDir = dir; }

    @Implementation
    protected static void setDeviceFingerprint(String id) { fingerprint = id; }

    @Implementation
    protected static void setAccountListener(AccountListener listener) { accountListener = listener; }

    @Implementation
    protected static void setEventListener(EventListener listener) { eventListener = listener; }

    @Implementation
    protected static void setCaptchaSolver(CaptchaSolver solver) { captchaSolver = solver; }

    @Implementation
    protected static void setTunFd(long fd) throws Exception {
        synchronized (lock) {
            tunFd = fd;
            lock.notifyAll();
        }
    }

    // ---- account ---------------------------------------------------------------------------

    @Implementation
    protected static void startAccount() throws Exception {
        if (failStart) throw new Exception("engine: account storage in " + appDataDir + " is unreadable");
        synchronized (lock) {
            if (accountId == null) accountId = "acc" + (++accounts);
        }
        new Thread(() -> {
            try {
                publish(new JSONObject().put("status", "starting"));
                publish(state());
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }, "engine-account").start();
    }

    @Implementation
    protected static void resync() throws Exception { publish(state()); }

    @Implementation
    protected static void cancelPending() throws Exception {
        synchronized (lock) {
            cancels++;
            lock.notifyAll();
        }
    }

    private static JSONObject state() throws Exception {
        synchronized (lock) {
            if (until != null && until.isBefore(LocalDate.now())) kind = "none";
            JSONObject sub = new JSONObject().put("kind", kind).put("until", until == null ? "" : until.toString());
            return new JSONObject().put("status", "ready").put("subscription", sub)
                    .put("trialUsed", trialUsed).put("discountPercent", discountPercent);
        }
    }

    private static void publish(JSONObject state) throws Exception {
        AccountListener listener = accountListener;
        if (listener != null) listener.onStateChanged(state.toString());
    }

    private static boolean subscribed() throws Exception {
        return !"none".equals(state().getJSONObject("subscription").getString("kind"));
    }

    private static void addDays(int days) throws Exception {
        LocalDate from = until != null && until.isAfter(LocalDate.now()) ? until : LocalDate.now();
        until = from.plusDays(days);
        kind = "active";
    }

    /** Waits, under the lock, until done says so: false when the time runs out, throws on cancelPending. */
    private static boolean await(BooleanSupplier done, String what) throws Exception {
        long deadline = System.currentTimeMillis() + AWAIT_MS;
        int cancelsAtStart = cancels;
        while (!done.getAsBoolean()) {
            long left = deadline - System.currentTimeMillis();
            if (cancels != cancelsAtStart) throw new Exception(what + ": cancelled");
            if (left <= 0) return false;
            lock.wait(left);
        }
        return true;
    }

    // ---- servers ---------------------------------------------------------------------------

    /** The entry of the data file's list (servers, plans) with this id. */
    private static JSONObject byId(String list, String id) throws Exception {
        JSONArray entries = data.getJSONArray(list);
        for (int i = 0; i < entries.length(); i++) {
            if (entries.getJSONObject(i).getString("id").equals(id)) return entries.getJSONObject(i);
        }
        throw new Exception("unknown " + list.substring(0, list.length() - 1) + ": " + id);
    }

    private static JSONObject server(String id) throws Exception { return byId("servers", id); }

    /** The protocol Auto tries first on the server (or anywhere, when none is given). */
    private static JSONObject autoProtocol(JSONObject server) throws Exception {
        JSONArray order = data.getJSONArray("autoOrder");
        for (int o = 0; o < order.length(); o++) {
            JSONArray servers = data.getJSONArray("servers");
            for (int s = 0; s < servers.length(); s++) {
                if (server != null && servers.getJSONObject(s) != server) continue;
                JSONArray list = servers.getJSONObject(s).getJSONArray("protocols");
                for (int p = 0; p < list.length(); p++) {
                    if (list.getJSONObject(p).getString("protocol").equals(order.getString(o))) return list.getJSONObject(p);
                }
            }
        }
        return null;
    }

    @Implementation
    protected static String profilesJSON() throws Exception {
        synchronized (lock) {
            JSONArray out = new JSONArray();
            JSONArray servers = data.getJSONArray("servers");
            for (int i = 0; i < servers.length(); i++) {
                JSONObject s = new JSONObject(servers.getJSONObject(i).toString());
                String chosen = protocols.getOrDefault(s.getString("id"), "auto");
                JSONArray list = s.getJSONArray("protocols");
                for (int p = 0; p < list.length(); p++) {
                    list.getJSONObject(p).put("selected", list.getJSONObject(p).getString("protocol").equals(chosen));
                }
                s.remove("tunnel");
                out.put(s.put("active", s.getString("id").equals(selectedServer)).put("selectedProtocol", chosen));
            }
            return out.toString();
        }
    }

    @Implementation
    protected static void selectProfile(String id) throws Exception {
        server(id);
        synchronized (lock) { selectedServer = id; }
    }

    @Implementation
    protected static void selectProtocol(String id, String protocol) throws Exception {
        JSONArray list = server(id).getJSONArray("protocols");
        boolean known = "auto".equals(protocol);
        for (int p = 0; p < list.length(); p++) known |= list.getJSONObject(p).getString("protocol").equals(protocol);
        if (!known) throw new Exception("server " + id + " has no protocol " + protocol);
        synchronized (lock) { protocols.put(id, protocol); }
    }

    @Implementation
    protected static String activeProfileJSON() throws Exception {
        String id;
        synchronized (lock) { id = selectedServer; }
        if (id == null || !subscribed()) return "";
        JSONObject s = server(id);
        String protocol;
        synchronized (lock) { protocol = protocols.getOrDefault(id, "auto"); }
        if ("auto".equals(protocol)) protocol = autoProtocol(s).getString("protocol");
        return new JSONObject(s.getJSONObject("tunnel").toString()).put("id", id).put("protocol", protocol)
                .put("captcha", s.optBoolean("captcha")).toString();
    }

    @Implementation
    protected static String autoProtocolName() throws Exception {
        String id;
        synchronized (lock) { id = selectedServer; }
        JSONObject p = autoProtocol(id == null ? null : server(id));
        return p == null ? "" : p.getString("name");
    }

    @Implementation
    protected static String autoProtocolHint() throws Exception { return data.getString("autoHint"); }

    // ---- billing ---------------------------------------------------------------------------

    @Implementation
    protected static String plansJSON() throws Exception { return data.getJSONArray("plans").toString(); }

    private static JSONObject plan(String id) throws Exception { return byId("plans", id); }

    @Implementation
    protected static String purchase(String planId) throws Exception {
        plan(planId);
        synchronized (lock) {
            String paymentId = "pay" + (++payments) + "-" + accountId;
            invoices.put(paymentId, planId);
            return new JSONObject().put("paymentId", paymentId).put("payUrl", data.getString("payUrl") + paymentId)
                    .put("status", "pending").toString();
        }
    }

    @Implementation
    protected static String awaitPayment(String paymentId) throws Exception {
        JSONObject result;
        synchronized (lock) {
            String planId = invoices.get(paymentId);
            if (planId == null) throw new Exception("unknown payment: " + paymentId);
            if (!await(() -> paid.contains(paymentId), "payment")) {
                return new JSONObject().put("paymentId", paymentId).put("status", "pending").toString();
            }
            if (invoices.remove(paymentId) != null) addDays(plan(planId).getInt("days"));
            result = new JSONObject().put("paymentId", paymentId).put("status", "paid").put("until", until.toString());
        }
        publish(state());
        return result.toString();
    }

    // ---- sign-in, Telegram, promo, referral, releases ----------------------------------------

    @Implementation
    protected static String meJSON() throws Exception {
        synchronized (lock) {
            JSONArray identities = new JSONArray();
            if (telegramName != null) identities.put(new JSONObject().put("provider", "telegram").put("displayName", telegramName));
            return new JSONObject().put("telegramLinked", telegramName != null).put("identities", identities).toString();
        }
    }

    @Implementation
    protected static String beginTelegramLink() throws Exception {
        synchronized (lock) {
            linkToken = accountId + "-" + Long.toHexString(System.nanoTime());
            return data.getString("botUrl") + linkToken;
        }
    }

    @Implementation
    protected static void awaitTelegramLink() throws Exception {
        synchronized (lock) {
            if (linkToken == null) throw new Exception("Telegram: no link was started");
            if (!await(() -> telegramName != null, "Telegram")) throw new Exception("Telegram: timed out");
            linkToken = null;
        }
    }

    @Implementation
    protected static void claimDevice(String code) throws Exception {
        synchronized (lock) {
            if (!claimCodes.remove(code.trim())) throw new Exception("Неверный или устаревший код");
            accountId = "acc-" + code.trim();
        }
        publish(state());
    }

    @Implementation
    protected static String redeemPromo(String code) throws Exception {
        JSONObject result = new JSONObject();
        synchronized (lock) {
            int[] promo = promos.remove(code.trim());
            if (promo == null) throw new Exception("Промокод не найден");
            if (promo[0] > 0) {
                addDays(promo[0]);
                result.put("addedDays", promo[0]).put("until", until.toString());
            }
            if (promo[1] > 0) {
                result.put("discountPercent", promo[1]).put("replacedDiscount", discountPercent > 0);
                discountPercent = promo[1];
            }
        }
        publish(state());
        return result.toString();
    }

    @Implementation
    protected static String referralJSON() throws Exception {
        JSONObject referral = data.getJSONObject("referral");
        synchronized (lock) {
            long earned = 0;
            for (int i = 0; i < rewards.length(); i++) {
                if (!rewards.getJSONObject(i).getBoolean("revoked")) earned += rewards.getJSONObject(i).getLong("bonusHours");
            }
            return new JSONObject().put("link", referral.getString("link") + accountId)
                    .put("ratePercent", referral.getInt("ratePercent")).put("invited", invited).put("paid", invitedPaid)
                    .put("earnedHours", earned).put("rewards", rewards).toString();
        }
    }

    @Implementation
    protected static void resetDevice() throws Exception {
        forgetAccount();
        startAccount();
    }

    private static void forgetAccount() throws Exception {
        synchronized (lock) {
            accountId = null;
            linkToken = null;
            kind = "none";
            until = null;
            trialUsed = false;
            discountPercent = 0;
            telegramName = null;
            selectedServer = null;
            protocols.clear();
            invited = 0;
            invitedPaid = 0;
            while (rewards.length() > 0) rewards.remove(0);
        }
    }

    @Implementation
    protected static String clientLatestJSON(String platform) throws Exception {
        JSONObject client = data.getJSONObject("clients").optJSONObject(platform);
        return client == null ? "" : client.toString();
    }

    @Implementation
    protected static String captchaUserAgent() { return "NorneDexEngine/stand-in"; }

    @Implementation
    protected static String statsJSON() throws Exception {
        synchronized (lock) {
            // The TUN stand-in carries only what the device's apps send: nothing comes in.
            return new JSONObject().put("bytesIn", 0).put("bytesOut", bytesOut).put("sessions", sessions).toString();
        }
    }

    // ---- tunnel ----------------------------------------------------------------------------

    private static void setStatus(String next) throws Exception {
        synchronized (lock) {
            if (next.equals(status)) return;
            status = next;
        }
        EventListener listener = eventListener;
        if (listener != null) listener.onStatusChanged(next);
    }

    /** Asks the app for a TUN with the profile's values and waits for its descriptor. */
    private static long requestTun(JSONObject profile) throws Exception {
        synchronized (lock) { tunFd = -1; }
        eventListener.onTunRequired(profile.getString("vpnIP"), profile.getLong("prefixLen"), profile.getLong("mtu"),
                profile.getString("serverIP"), profile.getString("tunnelDNS"));
        synchronized (lock) {
            long deadline = System.currentTimeMillis() + AWAIT_MS;
            while (tunFd < 0 && !stopRequested && System.currentTimeMillis() < deadline) lock.wait(50);
            if (tunFd < 0 && !stopRequested) throw new Exception("the TUN was not established");
            return tunFd;
        }
    }

    @Implementation
    protected static void startTunnel(String profileJSON) throws Exception {
        JSONObject profile = new JSONObject(profileJSON);
        profile.getString("vpnIP");
        synchronized (lock) {
            if (running) throw new Exception("a tunnel is already running");
            running = true;
            stopRequested = false;
            sessions++;
        }
        try {
            setStatus("connecting");
            if (profile.optBoolean("captcha")) {
                String token = captchaSolver.solveCaptcha(data.getString("captchaUrl") + "?server=" + profile.getString("id"));
                if (token == null || token.isBlank()) throw new Exception("captcha: no token");
            }
            long fd = requestTun(profile);
            if (!stopRequested) setStatus("connected");
            pump(fd);
        } catch (Exception e) {
            // The app reports the error itself; the engine is down again.
            synchronized (lock) { status = "disconnected"; }
            throw e;
        } finally {
            synchronized (lock) { running = false; }
        }
        setStatus("disconnected");
    }

    /** Counts what the device's apps send into the TUN until the tunnel stops. */
    private static void pump(long fd) throws Exception {
        byte[] buf = new byte[4096];
        long current = fd;
        InputStream tun = open(fd);
        try {
            while (true) {
                synchronized (lock) {
                    if (stopRequested) return;
                    if (tunFd >= 0 && tunFd != current) {
                        tun.close();
                        current = tunFd;
                        tun = open(current);
                    }
                }
                int n = tun.available() > 0 ? tun.read(buf) : 0;
                synchronized (lock) {
                    if (n > 0) bytesOut += n;
                    else lock.wait(50);
                }
            }
        } finally {
            tun.close();
        }
    }

    /** The TUN descriptor as a stream of its own (Linux); nothing to count when it can't be opened. */
    private static InputStream open(long fd) throws Exception {
        try {
            return new FileInputStream("/proc/self/fd/" + fd);
        } catch (IOException e) {
            return InputStream.nullInputStream();
        }
    }

    @Implementation
    protected static void switchProfile(String profileJSON) throws Exception {
        JSONObject profile = new JSONObject(profileJSON);
        synchronized (lock) { if (!running) throw new Exception("no tunnel is running"); }
        setStatus("reconnecting");
        requestTun(profile);
        setStatus("connected");
    }

    @Implementation
    protected static void stopTunnel() throws Exception {
        synchronized (lock) {
            if (running) {
                stopRequested = true;
                lock.notifyAll();
                return;
            }
        }
        setStatus("disconnected");
    }

    @Implementation
    protected static String tunnelStatus() throws Exception {
        synchronized (lock) { return status; }
    }

    @Implementation
    protected static void networkChanged() throws Exception {
        synchronized (lock) { if (!running) return; }
        setStatus("reconnecting");
        setStatus("connected");
    }

    @Implementation
    protected static void wake() throws Exception {
        EventListener listener = eventListener;
        if (listener != null) listener.onStatusChanged(tunnelStatus());
    }

    // ---- the calls a test makes as the server, the bot or the user would --------------------

    /** A new process: forgets everything but the app's wiring (listeners, solver). */
    public static void reset() throws Exception {
        forgetAccount();
        synchronized (lock) {
            stopRequested = true;
            lock.notifyAll();
            failStart = false;
            invoices.clear();
            paid.clear();
            claimCodes.clear();
            promos.clear();
            status = "disconnected";
            bytesOut = 0;
            sessions = 0;
            accountId = "acc" + (++accounts);
            data = load();
        }
    }

    /** Makes the next startAccount fail (or not). */
    public static void failStart(boolean fail) { failStart = fail; }

    /** The subscription or trial runs out. */
    public static void expire() throws Exception {
        synchronized (lock) { until = LocalDate.now().minusDays(1); }
    }

    /** The bot completes the pending Telegram link for a user with this display name. */
    public static void completeTelegramLink(String displayName) throws Exception {
        synchronized (lock) {
            if (linkToken == null) return;
            telegramName = displayName;
            lock.notifyAll();
        }
    }

    /** The bot issues a sign-in code for claiming a device. */
    public static String issueClaimCode() throws Exception {
        synchronized (lock) {
            String code = String.valueOf(100000 + claimCodes.size() + accounts * 7919);
            claimCodes.add(code);
            return code;
        }
    }

    /** Someone joins through this account's referral link, and maybe pays. */
    public static void referralJoined(boolean paidPlan) throws Exception {
        synchronized (lock) {
            invited++;
            if (!paidPlan) return;
            invitedPaid++;
            rewards.put(new JSONObject().put("grantedAt", LocalDate.now().toString())
                    .put("bonusHours", data.getJSONObject("referral").getInt("bonusHours")).put("revoked", false));
        }
    }

    /** The server stops selling a plan. */
    public static void withdrawPlan(String planId) throws Exception {
        JSONArray plans = data.getJSONArray("plans");
        for (int i = plans.length() - 1; i >= 0; i--) if (plans.getJSONObject(i).getString("id").equals(planId)) plans.remove(i);
    }

    /** Publishes a client release for a platform (version and download link). */
    public static void release(String platform, String version, String downloadUrl) throws Exception {
        data.getJSONObject("clients").put(platform, new JSONObject().put("version", version).put("downloadUrl", downloadUrl));
    }
}
