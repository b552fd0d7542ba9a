package com.quanetec.app.ui.camera

import android.app.Activity
import android.app.Application
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Looper
import android.provider.MediaStore
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = Application::class)
class CameraScreenTest {
    private fun root(v: View): ViewRootForTest? {
        if (v is ViewRootForTest) return v
        if (v is ViewGroup) for (i in 0 until v.childCount) root(v.getChildAt(i))?.let { return it }
        return null
    }
    private fun nodes(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { nodes(it) }
    private fun texts(a: Activity) = nodes(root(a.window.decorView)!!.semanticsOwner.unmergedRootSemanticsNode)
        .flatMap { it.config.getOrNull(SemanticsProperties.Text)?.map { t -> t.text }.orEmpty() }
    private fun click(a: Activity, text: String) {
        val all = nodes(root(a.window.decorView)!!.semanticsOwner.rootSemanticsNode)
        val node = all.first { n -> n.config.getOrNull(SemanticsProperties.Text)?.any { it.text == text } == true }
        generateSequence(node) { it.parent }.first { it.config.getOrNull(SemanticsActions.OnClick) != null }
            .config[SemanticsActions.OnClick].action!!.invoke()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun photoFromCameraResultGetsWatermarkText() {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent { CameraScreen(onBack = {}) }
        shadowOf(Looper.getMainLooper()).idle()
        click(activity, "Take photo")

        // The camera app: writes a plain grey JPEG to the URI it was given and returns OK.
        val request = shadowOf(activity).nextStartedActivityForResult
        assertTrue(request.intent.action == MediaStore.ACTION_IMAGE_CAPTURE)
        val uri = request.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        val plain = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.GRAY) }
        activity.contentResolver.openOutputStream(uri)!!.use { plain.compress(Bitmap.CompressFormat.JPEG, 95, it) }
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null)
        shadowOf(Looper.getMainLooper()).idle()

        val lines = Watermark.lines(null, null, null)
        assertTrue(texts(activity).toString(), lines[0] in texts(activity) && lines[1] in texts(activity))
        click(activity, "Save")
        Thread.sleep(500)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(texts(activity).toString(), "Saved with the watermark." in texts(activity))

        // White text (the default colour) is now burnt into the grey photo.
        val file = File(activity.filesDir, "photos/" + uri.lastPathSegment!!.substringAfterLast('/'))
        val stamped = BitmapFactory.decodeFile(file.path)
        val bright = (0 until stamped.width step 2).sumOf { x ->
            (0 until stamped.height step 2).count { y -> Color.red(stamped.getPixel(x, y)) > 220 }
        }
        assertTrue("bright pixels: $bright", bright > 50)
    }
}
