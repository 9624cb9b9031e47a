/*
 * Unit checks of the parsers and pure helpers. Each test feeds fixed input and compares exact
 * results. Only the store tests touch Android, through the Robolectric application context. The
 * cases pin down edge behaviour: array items that are not objects are skipped, missing keys fall
 * back to defaults, and only malformed JSON or the wrong top-level shape throws.
 */
package dev.nornedex.client

import org.json.JSONException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The rules the jobs rest on: parsing, formatting, stores, status kinds, captcha URLs. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    /**
     * A getter, so each use gets the application of the test that is running.
     */
    private val ctx get() = RuntimeEnvironment.getApplication()

    @Test
    fun `servers and protocols parse leniently and only malformed JSON throws`() {
        // Items that are not objects are dropped at both levels, the 1 in the list and the "x" in
        // protocols. A protocol without a name falls back to its protocol id, as hy2 shows.
        val list = ServerProfile.parseList(
            """[1, {"id":"a","active":true,"selectedProtocol":"hy2",
               "protocols":[{"protocol":"hy2"}, "x", {"protocol":"wg","name":"WireGuard","hint":"fast","selected":true}]},
               {"name":"bare"}]""",
        )
        assertEquals(2, list.size)
        assertEquals(listOf("hy2", "WireGuard"), list[0].protocols.map { it.name })
        assertTrue(list[0].protocols[1].selected && list[0].active)
        // An object with only a name still parses, with empty strings, false and an empty list for
        // everything else.
        assertEquals(ServerProfile("", "bare", "", "", "", false, emptyList(), ""), list[1])
        // A top-level object where an array is expected throws JSONException.
        assertThrows(JSONException::class.java) { ServerProfile.parseList("""{"id":"a"}""") }
    }

    @Test
    fun `the account state reads the phase, the problem and the subscription`() {
        // A trial with an until date counts as an active subscription.
        val trial = AccountState.parse("""{"status":"ready","subscription":{"kind":"trial","until":"2027-01-02"},"discountPercent":5}""")
        assertTrue(trial.hasActiveSubscription)
        assertEquals(listOf("ready", "2027-01-02", "5"), listOf(trial.phase, trial.until, trial.discountPercent.toString()))
        val none = AccountState.parse("""{"status":"problem","problem":{"summary":"s","hint":"h"},"trialUsed":true}""")
        assertFalse(none.hasActiveSubscription)
        // A problem state with no subscription object reads as "none", with the summary and hint
        // taken from the problem object.
        assertEquals(listOf("problem", "s", "h", "none"), listOf(none.phase, none.problemSummary, none.problemHint, none.subscription))
        // An empty object parses to the same value as AccountState.starting().
        assertEquals(AccountState.starting(), AccountState.parse("{}"))
        assertThrows(JSONException::class.java) { AccountState.parse("not json") }
    }

    @Test
    fun `billing, stats, promo, me and referral replies parse their fields and skip what is not an object`() {
        // The trailing 7 is skipped, and only the plan object is returned.
        assertEquals(listOf(Plan("m1", "1", 199, 30)), Plan.parseList("""[{"id":"m1","title":"1","priceRub":199,"days":30}, 7]"""))
        assertTrue(Payment.parse("""{"paymentId":"p","status":"paid"}""").paid)
        assertFalse(Payment.parse("""{"paymentId":"p","status":"pending"}""").paid)
        val stats = UsageStats.parse("""{"bytesIn":10,"bytesOut":5,"sessions":2}""")
        assertEquals(15L, stats.total)
        assertNull(stats.monthBytes)
        // monthBytes is null only when the key is missing; a present 0 stays 0.
        assertEquals(0L, UsageStats.parse("""{"monthBytes":0}""").monthBytes)
        assertEquals(PromoResult(0, 20, "", true), PromoResult.parse("""{"discountPercent":20,"replacedDiscount":true}"""))
        val me = Me.parse("""{"telegramLinked":true,"identities":[{"provider":"telegram","displayName":"Ivan"}, 3]}""")
        assertEquals(listOf(IdentitySummary("telegram", "Ivan")), me.identities)
        assertFalse(Me.parse("{}").telegramLinked)
        val referral = Referral.parse("""{"link":"l","invited":2,"rewards":[{"bonusHours":72,"revoked":true}, "x"]}""")
        assertEquals(listOf(ReferralReward("", 72, true)), referral.rewards)
        assertEquals(0, Referral.parse("{}").paid)
    }

    @Test
    fun `byte sizes, versions and status kinds read as people mean them`() {
        // Sizes step by 1024 with one decimal. 1023 stays in bytes, and 1572864 is 1536 KB, which
        // shows as 1.5 MB.
        assertEquals(listOf("1023 Б", "1.0 КБ", "1.5 МБ", "2.0 ГБ"), listOf(1023L, 1024L, 1572864L, 2147483648L).map(::formatBytes))
        assertTrue(isNewerVersion("0.9.13", "0.9.12"))
        // Parts compare as numbers, not text, so 0.10.0 is newer than 0.9.99. 1.0 against 1.0.0 is
        // not newer.
        assertTrue(isNewerVersion("0.10.0", "0.9.99"))
        assertFalse(isNewerVersion("1.0", "1.0.0"))
        assertFalse(isNewerVersion("0.9.11", "0.9.12"))
        // statusKind ignores surrounding spaces and letter case, and a status with the error:
        // prefix and a detail still gives error.
        assertEquals(listOf("error", "connected", "disconnected"), listOf("error: timeout", " Connected ", "disconnected").map(::statusKind))
    }

    @Test
    fun `the profile store remembers and forgets the last profile`() {
        assertNull(ProfileStore.profileJson(ctx))
        ProfileStore.remember(ctx, "{\"id\":\"a\"}")
        assertEquals("{\"id\":\"a\"}", ProfileStore.profileJson(ctx))
        ProfileStore.forget(ctx)
        assertNull(ProfileStore.profileJson(ctx))
    }

    /**
     * Only bypassed apps are stored, so passing false for a forced app stores nothing. One stored
     * app makes the mode EXCLUDE, and removing it returns to ALL, where bypassPackages is exactly
     * FORCED_BYPASS. An INCLUDE policy bypasses nothing. SplitTunnelMode.from gives ALL for the
     * text EXCLUDE.
     */
    @Test
    fun `the split tunnel derives its mode, keeps forced apps out of the stored set and always bypasses them`() {
        SplitTunnelStore.setBypass(ctx, "ru.ok.android", false)
        SplitTunnelStore.setBypass(ctx, "org.example.mail", true)
        assertEquals(SplitTunnelPolicy(SplitTunnelMode.EXCLUDE, setOf("org.example.mail")), SplitTunnelStore.load(ctx))
        assertTrue(SplitTunnelStore.bypassPackages(ctx).containsAll(listOf("org.example.mail", "ru.ok.android")))
        SplitTunnelStore.setBypass(ctx, "org.example.mail", false)
        assertEquals(SplitTunnelMode.ALL, SplitTunnelStore.load(ctx).mode)
        assertEquals(SplitTunnelStore.FORCED_BYPASS, SplitTunnelStore.bypassPackages(ctx))
        assertEquals(emptySet<String>(), SplitTunnelPolicy(SplitTunnelMode.INCLUDE, setOf("a")).bypassPackages())
        assertEquals(SplitTunnelMode.ALL, SplitTunnelMode.from("EXCLUDE"))
    }

    @Test
    fun `captcha tokens come from http(s) URLs, the query before the fragment, and are redacted in logs`() {
        // When success_token is in both the query and the fragment, the query wins. An empty query
        // value falls through to the fragment's token.
        assertEquals("q", tokenFromUrl("https://x/?success_token=q#success_token=f"))
        assertEquals("f", tokenFromUrl("https://x/?success_token=#a=1&success_token=f"))
        // Schemes other than http and https give null, and so does a token that is empty
        // everywhere.
        assertNull(tokenFromUrl("intent://x/?success_token=q"))
        assertNull(tokenFromUrl("https://x/?success_token="))
        // redact replaces the values of both token parameters and leaves the other parameters as
        // they are.
        assertEquals("https://x/?session_token=<redacted>&success_token=<redacted>&a=1",
            redact("https://x/?session_token=s&success_token=t&a=1"))
    }
}
