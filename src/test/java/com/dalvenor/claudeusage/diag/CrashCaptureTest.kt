/*
 * Checks that the installed crash handler records an uncaught exception from a thread and hands it
 * on to the handler set before it. The crash stays unreadable through last until fileLast files
 * it, and clear removes it again.
 */
package com.dalvenor.claudeusage.diag

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CrashCaptureTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun crashIsStoredHandedOnAndFiledAsTheLastOne() {
        // The default handler is saved and restored in finally, so later tests keep theirs.
        val original = Thread.getDefaultUncaughtExceptionHandler()
        var handedOn: Throwable? = null
        try {
            Thread.setDefaultUncaughtExceptionHandler { _, e -> handedOn = e }
            // The handler is installed after the recording handler, which is the one it must hand
            // crashes on to.
            CrashHandler.install(app)
            val boom = IllegalStateException("boom in the worker")
            Thread { throw boom }.apply { start(); join() }
            assertSame(boom, handedOn)
            // The crash is not the last one yet, because only fileLast makes it readable.
            assertNull(CrashStore.last(app))
            CrashStore.fileLast(app)
            assertTrue(CrashStore.last(app)!!.contains("IllegalStateException: boom in the worker"))
            CrashStore.clear(app)
            assertNull(CrashStore.last(app))
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(original)
        }
    }
}
