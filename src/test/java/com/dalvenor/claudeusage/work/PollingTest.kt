/*
 * Each test installs a fresh WorkManager through TestWork, either with a scheduler that runs work
 * or without one, so work is only enqueued. Setup points ApiClient at a local port where nothing
 * listens, and adds a Claude "Work" profile and a ChatGPT "Home" profile, both with saved tokens.
 * Every poll attempt therefore ends in a network error. The tests check the per-account lines the
 * worker writes to AppLog, the result of a later run attempt, the periodic schedule, and the
 * delayed reset checks.
 */
package com.dalvenor.claudeusage.work

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import androidx.work.workDataOf
import com.dalvenor.claudeusage.data.ApiClient
import com.dalvenor.claudeusage.data.CredentialStoreOpener
import com.dalvenor.claudeusage.data.Profile
import com.dalvenor.claudeusage.data.ProfileRegistry
import com.dalvenor.claudeusage.data.Provider
import com.dalvenor.claudeusage.data.UsageCache
import com.dalvenor.claudeusage.diag.AppLog
import java.net.ServerSocket
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The poll worker through Polling and WorkManager, against a server address nothing answers on. */
@RunWith(RobolectricTestRunner::class)
class PollingTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private lateinit var work: Profile
    private lateinit var home: Profile

    @Before
    fun setUp() {
        // ServerSocket(0) takes a free port and use closes it again, so connections to that port
        // are refused.
        ApiClient.setServer(context, "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}")
        val registry = ProfileRegistry(context)
        work = registry.add(Provider.CLAUDE, "Work")
        home = registry.add(Provider.CHATGPT, "Home")
        for (p in listOf(work, home)) CredentialStoreOpener.save(context, p, CredentialStoreOpener.Tokens("t", null, 0L))
    }

    /**
     * The list is empty when the log file has not been written yet.
     */
    private fun logLines() = AppLog.file(context).takeIf { it.exists() }?.readLines().orEmpty()

    @Test
    fun refreshOnceRunsTheWorkerWhichLogsEachAccountAndRetriesOnErrors() {
        // With run = true the enqueued worker actually executes.
        val wm = TestWork.install(context, run = true)
        Polling.refreshOnce(context, true)
        // The attempt count moves when the run starts; the state is back to ENQUEUED once it asked for a retry.
        TestWork.await(wm, UsagePollWorker::class.java) { it.runAttemptCount == 1 && it.state == WorkInfo.State.ENQUEUED }
        val lines = logLines()
        // An unreachable server is an error (so the first attempt asked for a retry), logged per account.
        assertEquals(2, lines.size)
        assertTrue(lines[0], lines[0].contains("INFO poll [${work.key}] manual → Network error"))
        assertTrue(lines[1], lines[1].contains("[${home.key}]"))
    }

    @Test
    fun aRunAfterThreeAttemptsSucceedsAndAnUnknownKeyRefreshesEveryAccount() {
        TestWork.install(context, run = false)
        // The parameters are built by hand with a run attempt count of 3 and a profile key that
        // matches no account; the progress and foreground updaters throw if the worker ever calls
        // them.
        val params = WorkerParameters(
            UUID.randomUUID(), workDataOf("profile" to "gone"), emptyList(), WorkerParameters.RuntimeExtras(),
            3, 0, TestWork.sync, Dispatchers.Default, WorkManagerTaskExecutor(TestWork.sync), TestWork.config.workerFactory,
            { _, _, _ -> error("no progress") }, { _, _, _ -> error("no foreground") },
        )
        val result = runBlocking { UsagePollWorker(context, params).doWork() }
        assertEquals(ListenableWorker.Result.success(), result)
        // The unknown key makes the worker poll both accounts, logged in the order they were
        // registered.
        assertEquals(listOf(work.key, home.key), logLines().map { it.substringAfter("[").substringBefore("]") })
    }

    @Test
    fun schedulePeriodicKeepsOneUniqueWorkAtFifteenMinutesAtLeast() {
        val wm = TestWork.install(context, run = false)
        // Scheduling twice with 5 minutes still leaves a single unique work, and its interval is
        // 15 minutes rather than 5.
        Polling.schedulePeriodic(context, 5)
        Polling.schedulePeriodic(context, 5)
        val periodic = wm.getWorkInfosForUniqueWork(Polling.PERIODIC).get().single()
        assertEquals(TimeUnit.MINUTES.toMillis(15), periodic.periodicityInfo!!.repeatIntervalMillis)
    }

    @Test
    fun resetChecksWaitForEachStoredResetStillToCome() {
        val wm = TestWork.install(context, run = false)
        val now = System.currentTimeMillis()
        val cache = UsageCache(context)
        // Home's session reset is 60 s in the past, and its weekly reset is 200,000 s ahead, which
        // is 200,000,000 ms.
        cache.saveSuccess(home, """{"rate_limit":{"primary_window":{"used_percent":26,"reset_at":${now / 1000 - 60}},""" +
            """"secondary_window":{"used_percent":9,"reset_at":${now / 1000 + 200_000}}}}""", now)
        Polling.scheduleResetChecks(context, cache)
        val weekly = wm.getWorkInfosForUniqueWork("reset-${home.key}-weekly").get().single()
        // The range leaves up to one second for the time spent between reading now and scheduling.
        assertTrue(weekly.initialDelayMillis in 199_000_000L..200_000_000L)
        // A reset already past, and an account without a reading, wait for nothing.
        assertEquals(emptyList<WorkInfo>(), wm.getWorkInfosForUniqueWork("reset-${home.key}-session").get())
        assertEquals(emptyList<WorkInfo>(), wm.getWorkInfosForUniqueWork("reset-${work.key}-weekly").get())
    }
}
