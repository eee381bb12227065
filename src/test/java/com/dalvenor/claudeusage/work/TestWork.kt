package com.dalvenor.claudeusage.work

import android.content.Context
import android.os.Looper
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkDatabase
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.schedulers
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import java.util.concurrent.Executor
import org.robolectric.Shadows.shadowOf

/** WorkManager for tests: this test's app, an in-memory database, WorkManager's bookkeeping run inline. */
object TestWork {
    val sync = Executor { it.run() }
    val config = Configuration.Builder().setExecutor(sync).setTaskExecutor(sync).build()

    /** Installs a fresh WorkManager; [run] = false gives it no scheduler, so nothing starts by itself. */
    fun install(context: Context, run: Boolean): WorkManager {
        val executor = WorkManagerTaskExecutor(config.taskExecutor)
        val db = WorkDatabase.create(context, executor.serialTaskExecutor, config.clock, true)
        val wm = if (run) WorkManagerImpl(context, config, executor, db)
        else WorkManagerImpl(context, config, executor, db, schedulersCreator = schedulers())
        WorkManagerImpl.setDelegate(wm)
        return wm
    }

    /** Waits (20 s at most) until the one work of [worker]'s class satisfies [done]. */
    fun await(wm: WorkManager, worker: Class<*>, done: (WorkInfo) -> Boolean): WorkInfo {
        val deadline = System.currentTimeMillis() + 20_000
        while (true) {
            val info = wm.getWorkInfosByTag(worker.name).get().single()
            if (done(info)) return info
            check(System.currentTimeMillis() < deadline) { "the work did not get there: $info" }
            // WorkManager hands some steps to the main thread.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
    }
}
