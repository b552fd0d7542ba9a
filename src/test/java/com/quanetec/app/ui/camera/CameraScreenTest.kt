package com.quanetec.app.ui.camera

import android.app.Activity
import android.app.Application
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.provider.MediaStore
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.quanetec.app.UiTree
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
    @Test
    fun photoFromCameraResultGetsWatermarkText() {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent { CameraScreen(onBack = {}) }
        UiTree.click(activity, "Take photo")

        // The camera app: writes a plain grey JPEG to the URI it was given and returns OK.
        val request = shadowOf(activity).nextStartedActivityForResult
        assertTrue(request.intent.action == MediaStore.ACTION_IMAGE_CAPTURE)
        val uri = request.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        val plain = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.GRAY) }
        activity.contentResolver.openOutputStream(uri)!!.use { plain.compress(Bitmap.CompressFormat.JPEG, 95, it) }
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null)

        val lines = Watermark.lines(null, null, null)
        val shown = UiTree.texts(activity)
        assertTrue(shown.toString(), lines[0] in shown && lines[1] in shown)
        UiTree.click(activity, "Save")
        UiTree.waitFor(activity, "Saved with the watermark.")

        // White text (the default colour) is now burnt into the grey photo.
        val file = File(activity.filesDir, "photos/" + uri.lastPathSegment!!.substringAfterLast('/'))
        val stamped = BitmapFactory.decodeFile(file.path)
        val bright = (0 until stamped.width step 2).sumOf { x ->
            (0 until stamped.height step 2).count { y -> Color.red(stamped.getPixel(x, y)) > 220 }
        }
        assertTrue("bright pixels: $bright", bright > 50)
    }
}
