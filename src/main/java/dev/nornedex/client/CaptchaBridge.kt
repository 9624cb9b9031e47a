package dev.nornedex.client

import android.content.Context
import android.content.Intent
import android.os.SystemClock
import android.util.Log
import java.io.IOException
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import rendavia.CaptchaSolver
import rendavia.Rendavia

/**
 * Links the synchronous [CaptchaSolver] call to the asynchronous [CaptchaActivity]
 * that shows the widget.
 *
 * One solve at a time, guarded by a lock.
 */
object CaptchaBridge : CaptchaSolver {
    private const val TAG = "CaptchaBridge"

    // How long the user has to pass the widget.
    private const val SOLVE_TIMEOUT_S = 180L

    /** Token delivered when the widget was closed without a result. */
    private const val CANCELLED = ""

    /**
     * Written by install and read on the thread that calls solveCaptcha.
     */
    @Volatile private var appContext: Context? = null
    private val solving = ReentrantLock()
    /**
     * incrementAndGet makes the first round 1.
     */
    private val rounds = AtomicLong()
    /**
     * Read by deliver on the UI thread.
     */
    @Volatile private var currentRound = 0L
    private val results = LinkedBlockingQueue<Answer>()

    private data class Answer(val round: Long, val token: String)

    fun install(context: Context) {
        appContext = context.applicationContext
        Rendavia.setCaptchaSolver(this)
    }

    @Throws(IOException::class, InterruptedException::class)
    override fun solveCaptcha(widgetURL: String): String = solving.withLock {
        val context = appContext ?: throw IOException("captcha: solver not installed")
        val round = rounds.incrementAndGet()
        // Set before the Activity starts so its reports for this round are accepted.
        currentRound = round
        Log.i(TAG, "captcha requested, opening widget (round $round)")

        // Drops answers left over from earlier rounds.
        results.clear()
        context.startActivity(
            Intent(context, CaptchaActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra(CaptchaActivity.EXTRA_URL, widgetURL)
                .putExtra(CaptchaActivity.EXTRA_ROUND, round),
        )

        // elapsedRealtime is monotonic, so wall-clock changes neither shorten nor extend the wait.
        val deadline = SystemClock.elapsedRealtime() + TimeUnit.SECONDS.toMillis(SOLVE_TIMEOUT_S)
        while (true) {
            val left = deadline - SystemClock.elapsedRealtime()
            // The remaining time is recomputed on each pass, so skipped answers never stretch the
            // wait past 180 s.
            val answer = if (left > 0) results.poll(left, TimeUnit.MILLISECONDS) else null
            if (answer == null) {
                Log.i(TAG, "captcha round $round timed out")
                throw IOException("captcha: время на подтверждение истекло")
            }
            if (answer.round != round) {
                Log.i(TAG, "ignoring an answer from round ${answer.round}, waiting for $round")
                continue
            }
            // Real tokens are never blank, because both collection paths reject blanks. So an
            // empty token can only be a cancel.
            if (answer.token == CANCELLED) {
                throw IOException("captcha: подтверждение отменено")
            }
            Log.i(TAG, "captcha solved, token length=${answer.token.length}")
            return@withLock answer.token
        }
        // The loop leaves only by return or throw; this line gives the lambda its String type.
        @Suppress("UNREACHABLE_CODE") error("unreachable")
    }

    /** Called by [CaptchaActivity] once the widget yields a result. */
    fun deliver(round: Long, token: String) {
        if (round != currentRound) {
            // A report from a round that is no longer the live one.
            Log.i(TAG, "dropping a report from round $round; $currentRound is the live one")
            return
        }
        // The queue is unbounded, so offer never blocks the UI thread.
        results.offer(Answer(round, token))
    }

    fun cancel(round: Long) = deliver(round, CANCELLED)
}
