package com.quanetec.app.ui

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import com.quanetec.app.UiTree
import com.quanetec.app.data.ServiceLocator
import com.quanetec.app.data.TipperDatabase
import com.quanetec.app.data.TipperRepository
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment

/** The app's repository over a fresh real database: the app's singletons outlive each test's application. */
fun testRepository(): TipperRepository {
    val instance = TipperDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }
    (instance.get(null) as TipperDatabase?)?.close()
    instance.set(null, null)
    ServiceLocator::class.java.getDeclaredField("repo").apply { isAccessible = true }.set(null, null)
    ServiceLocator.init(RuntimeEnvironment.getApplication())
    return ServiceLocator.repository
}

/** Composes [content] in a fresh activity. */
fun showScreen(content: @Composable () -> Unit): ComponentActivity =
    Robolectric.buildActivity(ComponentActivity::class.java).setup().get().also { it.setContent { content() } }

/** Runs the main looper until [done] holds; database work runs on other threads meanwhile. */
fun awaitUi(what: String, done: () -> Boolean) {
    repeat(300) {
        if (done()) return
        UiTree.idle(50)
        Thread.sleep(10)
    }
    error("timed out waiting for $what")
}
