package com.quanetec.app.ui.camera

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.util.Date
import java.util.Locale

/**
 * Proof camera: the system camera takes the photo into a file shared through the app's
 * FileProvider, then the date, time, location and address are burnt in with [Watermark], at the
 * size, colour and position last used.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CameraScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The file the camera writes into; kept across recreation so the result still finds it.
    var target by rememberSaveable { mutableStateOf<Uri?>(null) }
    var photo by remember { mutableStateOf<Uri?>(null) }
    var upright by remember { mutableStateOf<Bitmap?>(null) }
    var takenAt by remember { mutableStateOf(Date()) }
    var fix by remember { mutableStateOf<Location?>(null) }
    var address by remember { mutableStateOf<String?>(null) }
    var size by remember { mutableStateOf(Watermark.size(context)) }
    var xFrac by remember { mutableFloatStateOf(Watermark.posX(context)) }
    var yFrac by remember { mutableFloatStateOf(Watermark.posY(context)) }
    var colorIndex by remember { mutableIntStateOf(Watermark.colorIndex(context)) }
    var status by remember { mutableStateOf<String?>(null) }
    var saved by remember { mutableStateOf(false) }

    val camera = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        val uri = target
        if (!ok || uri == null) return@rememberLauncherForActivityResult
        photo = uri
        saved = false
        status = null
        takenAt = Date()
        upright = Watermark.loadUpright(context, uri)
        fix = lastFix(context)
        address = null
        fix?.let { f -> scope.launch { address = addressAt(context, f.latitude, f.longitude) } }
    }
    val lines = Watermark.lines(fix?.latitude, fix?.longitude, address, takenAt)

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Proof camera") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                    }
                },
            )
        },
    ) { padding ->
        Column(
            Modifier.padding(padding).fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            val bmp = upright
            if (bmp == null) {
                Text(
                    "Take a photo; the date, time, location and address are burnt into it.",
                    style = MaterialTheme.typography.bodyMedium,
                )
            } else {
                WatermarkPreview(bmp, lines, size, xFrac, yFrac, Watermark.COLORS[colorIndex]) { x, y ->
                    xFrac = x
                    yFrac = y
                    Watermark.setPos(context, x, y)
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    WmSize.entries.forEach { s ->
                        FilterChip(
                            selected = s == size,
                            onClick = { size = s; Watermark.setSize(context, s) },
                            label = { Text(s.label) },
                        )
                    }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Watermark.COLORS.forEachIndexed { i, c ->
                        Box(
                            Modifier.size(32.dp)
                                .background(Color(c), CircleShape)
                                .border(if (i == colorIndex) 3.dp else 1.dp, MaterialTheme.colorScheme.primary, CircleShape)
                                .clickable { colorIndex = i; Watermark.setColorIndex(context, i) },
                        )
                    }
                }
                Text("Drag the text to move it.", style = MaterialTheme.typography.labelSmall)
            }
            status?.let { Text(it, style = MaterialTheme.typography.bodyMedium) }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(onClick = {
                    val uri = newPhotoUri(context)
                    target = uri
                    try {
                        camera.launch(uri)
                    } catch (e: ActivityNotFoundException) {
                        status = "No camera app found on this phone."
                    }
                }) { Text(if (photo == null) "Take photo" else "Retake") }
                val uri = photo
                if (uri != null && bmp != null && !saved) {
                    Button(onClick = {
                        scope.launch {
                            withContext(Dispatchers.IO) {
                                Watermark.stamp(
                                    context, uri, bmp, lines, size, xFrac, yFrac,
                                    Watermark.COLORS[colorIndex], fix?.latitude, fix?.longitude,
                                )
                            }
                            saved = true
                            status = "Saved with the watermark."
                        }
                    }) { Text("Save") }
                }
                if (uri != null && saved) {
                    Button(onClick = {
                        val send = Intent(Intent.ACTION_SEND)
                            .setType("image/jpeg")
                            .putExtra(Intent.EXTRA_STREAM, uri)
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        context.startActivity(Intent.createChooser(send, "Share photo"))
                    }) { Text("Share") }
                }
            }
        }
    }
}

/** The photo with the watermark text drawn live where [Watermark.stamp] will burn it; drag moves it. */
@Composable
private fun WatermarkPreview(
    bmp: Bitmap,
    lines: List<String>,
    size: WmSize,
    xFrac: Float,
    yFrac: Float,
    color: Int,
    onMove: (Float, Float) -> Unit,
) {
    var box by remember { mutableStateOf(IntSize.Zero) }
    var block by remember { mutableStateOf(IntSize.Zero) }
    val curX by rememberUpdatedState(xFrac)
    val curY by rememberUpdatedState(yFrac)
    val density = LocalDensity.current
    Box(Modifier.fillMaxWidth().onSizeChanged { box = it }) {
        Image(bmp.asImageBitmap(), contentDescription = "Photo", modifier = Modifier.fillMaxWidth())
        // Text size as stamp sizes it: a fraction of the shorter side of what is shown.
        val shown = minOf(box.width, box.width * bmp.height / bmp.width.coerceAtLeast(1))
        val textPx = shown * size.frac
        val roomX = (box.width - block.width).coerceAtLeast(0)
        val roomY = (box.width * bmp.height / bmp.width.coerceAtLeast(1) - block.height).coerceAtLeast(0)
        Column(
            Modifier
                .offset { IntOffset((xFrac * roomX).toInt(), (yFrac * roomY).toInt()) }
                .onSizeChanged { block = it }
                .pointerInput(roomX, roomY) {
                    var x = 0f
                    var y = 0f
                    detectDragGestures(onDragStart = { x = curX; y = curY }) { change, drag ->
                        change.consume()
                        if (roomX > 0) x = (x + drag.x / roomX).coerceIn(0f, 1f)
                        if (roomY > 0) y = (y + drag.y / roomY).coerceIn(0f, 1f)
                        onMove(x, y)
                    }
                },
        ) {
            lines.forEach {
                Text(
                    it,
                    color = Color(color),
                    fontWeight = FontWeight.Bold,
                    fontSize = with(density) { textPx.coerceAtLeast(1f).toSp() },
                )
            }
        }
    }
}

/** A new file under files/photos, as a content URI the camera app may write to. */
private fun newPhotoUri(context: Context): Uri {
    val dir = File(context.filesDir, "photos").apply { mkdirs() }
    val file = File(dir, "proof_${System.currentTimeMillis()}.jpg")
    return FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
}

/** The newest last-known fix over the device's providers; null without a location grant. */
private fun lastFix(context: Context): Location? {
    val granted = listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        .any { context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }
    if (!granted) return null
    val manager = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return null
    return listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER)
        .mapNotNull { provider ->
            try { manager.getLastKnownLocation(provider) } catch (e: Exception) { null }
        }
        .maxByOrNull { it.time }
}

/** The street address at a point by the platform geocoder; null when there is none. */
private suspend fun addressAt(context: Context, lat: Double, lng: Double): String? =
    withContext(Dispatchers.IO) {
        if (!Geocoder.isPresent()) return@withContext null
        try {
            @Suppress("DEPRECATION")
            Geocoder(context, Locale.getDefault()).getFromLocation(lat, lng, 1)?.firstOrNull()?.getAddressLine(0)
        } catch (e: Exception) {
            null
        }
    }
