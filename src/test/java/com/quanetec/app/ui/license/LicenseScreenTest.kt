package com.quanetec.app.ui.license

import android.app.Application
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.quanetec.app.UiTree
import com.quanetec.app.data.License
import com.quanetec.app.ui.theme.TipperTheme
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
// The licence screen needs only a context.
@Config(application = Application::class)
class LicenseScreenTest {
    @Test
    fun keyUnderTenCharactersGetsTheLicencesOwnRefusal() {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent { TipperTheme { LicenseScreen(onBack = {}, onDone = {}) } }
        UiTree.type(activity, "License key", "ABC-123")
        UiTree.click(activity, "Activate")
        UiTree.waitFor(activity, "That doesn't look like a license key.")
        assertFalse(License.hasStoredKey(activity))
    }
}
