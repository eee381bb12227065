/*
 * Checks under Robolectric that LastAccount keeps the key it is given, so a later get returns what
 * set stored.
 */
package com.dalvenor.claudeusage

import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LastAccountTest {
    @Test
    fun remembersTheLastSelectedAccount() {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        // A fresh application context has nothing stored, so get gives null before the first set.
        assertNull(LastAccount.get(context))
        LastAccount.set(context, "s1")
        assertEquals("s1", LastAccount.get(context))
    }
}
