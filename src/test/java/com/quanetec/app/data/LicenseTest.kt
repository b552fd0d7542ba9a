package com.quanetec.app.data

import android.app.Application
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
// The app class is not in the build yet; the licence needs only a context.
@Config(application = Application::class)
class LicenseTest {
    @Test
    fun shortKeyIsRefusedAndNothingUnlocks() = runBlocking {
        val ctx = RuntimeEnvironment.getApplication()
        val result = License.activate(ctx, "  ABC-123  ")
        assertFalse(result.ok)
        assertEquals("That doesn't look like a license key.", result.message)
        assertFalse(License.hasStoredKey(ctx))
        assertFalse(Entitlements.isUnlocked(ctx, PaidFeature.values().first()))
    }
}
