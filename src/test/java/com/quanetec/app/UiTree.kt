package com.quanetec.app

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import java.io.File
import java.io.FileOutputStream
import java.time.Duration
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Test helper: reads and acts on the Compose semantics tree of an activity under Robolectric. */
object UiTree {
    fun idle(ms: Long = 0) {
        val looper = shadowOf(Looper.getMainLooper())
        if (ms > 0) looper.idleFor(Duration.ofMillis(ms)) else looper.idle()
    }

    /** The Compose root of the dialog on top, if one shows (its own window), else the activity's. */
    fun root(activity: Activity): ViewRootForTest =
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView?.let { findRoot(it) }
            ?: findRoot(activity.window.decorView) ?: error("no Compose view under the decor view")

    private fun findRoot(v: View): ViewRootForTest? {
        if (v is ViewRootForTest) return v
        if (v is ViewGroup) for (i in 0 until v.childCount) findRoot(v.getChildAt(i))?.let { return it }
        return null
    }

    /**
     * Measures and lays out the Compose roots (the activity's and a showing dialog's), as a frame would: Robolectric keeps
     * the window hidden, so no traversal does it after a change, and the semantics tree stays stale until this runs.
     */
    @OptIn(ExperimentalComposeUiApi::class)
    private fun layout(activity: Activity) {
        idle()
        listOfNotNull(findRoot(activity.window.decorView), ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView?.let { findRoot(it) })
            .forEach { it.measureAndLayoutForTest() }
        idle()
    }

    private fun nodes(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap { nodes(it) }

    private fun nodeTexts(node: SemanticsNode): List<String> =
        (node.config.getOrNull(SemanticsProperties.Text)?.map { it.text } ?: emptyList()) +
            listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text) +
            (node.config.getOrNull(SemanticsProperties.ContentDescription) ?: emptyList())

    /** All texts (text, field contents, content descriptions) on the screen, in tree order. */
    fun texts(activity: Activity): List<String> {
        layout(activity)
        return nodes(root(activity).semanticsOwner.unmergedRootSemanticsNode).flatMap { nodeTexts(it) }
    }

    private fun find(activity: Activity, text: String, exact: Boolean): SemanticsNode {
        layout(activity)
        val all = nodes(root(activity).semanticsOwner.unmergedRootSemanticsNode)
        return all.lastOrNull { n -> nodeTexts(n).any { if (exact) it == text else it.contains(text) } }
            ?: error("no node with text \"$text\"; texts: ${all.flatMap { nodeTexts(it) }}")
    }

    /** Clicks the nearest clickable node at or above the node showing [text] (the last such node in the tree: the one on top). */
    fun click(activity: Activity, text: String, exact: Boolean = true) {
        var n: SemanticsNode? = find(activity, text, exact)
        while (n != null && n.config.getOrNull(SemanticsActions.OnClick) == null) n = n.parent
        val action = n?.config?.getOrNull(SemanticsActions.OnClick)?.action ?: error("nothing clickable at \"$text\"")
        action()
        idle()
    }

    /** Types [value] into the field showing [text] (its label, placeholder or current contents). */
    fun type(activity: Activity, text: String, value: String, exact: Boolean = true) {
        var n: SemanticsNode? = find(activity, text, exact)
        while (n != null && n.config.getOrNull(SemanticsActions.SetText) == null) n = n.parent
        val action = n?.config?.getOrNull(SemanticsActions.SetText)?.action ?: error("no text field at \"$text\"")
        action(AnnotatedString(value))
        idle()
    }

    /** Idles the main looper until a text containing [text] shows (work on other threads, e.g. Room or IO, posts back). */
    fun waitFor(activity: Activity, text: String, timeoutMs: Long = 30_000): List<String> {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            val all = texts(activity)
            if (all.any { it.contains(text) }) return all
            if (System.currentTimeMillis() > end) error("\"$text\" never showed; texts: $all")
            Thread.sleep(50)
            idle(50)
        }
    }

    /** Bounds, in the window, of the nearest clickable node at or above the node showing [text]. */
    fun bounds(activity: Activity, text: String): Rect {
        var n: SemanticsNode? = find(activity, text, true)
        while (n != null && n.config.getOrNull(SemanticsActions.OnClick) == null) n = n.parent
        val b = (n ?: error("nothing clickable at \"$text\"")).boundsInWindow
        return Rect(b.left.toInt(), b.top.toInt(), b.right.toInt(), b.bottom.toInt())
    }

    /** The activity's decor view drawn to a bitmap (needs @GraphicsMode(NATIVE)). */
    fun bitmap(activity: Activity): Bitmap {
        layout(activity)
        val decor = activity.window.decorView
        val bmp = Bitmap.createBitmap(decor.width.coerceAtLeast(1), decor.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bmp))
        return bmp
    }

    /** Saves a PNG of the activity's decor view as [name].png under target/ (needs @GraphicsMode(NATIVE)); returns the file. */
    fun screenshot(activity: Activity, name: String): File {
        val bmp = bitmap(activity)
        val out = File(System.getProperty("screenshotDir") ?: "target", "$name.png")
        out.parentFile?.mkdirs()
        FileOutputStream(out).use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return out
    }
}
