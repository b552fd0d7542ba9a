package com.quanetec.app.ui.insights

import android.provider.Settings
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.InfiniteTransition
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

/*
 * Decorative motion: a "live" breathing dot that signals activity, and a one-shot gradient
 * sweep that draws the eye to a freshly-arrived record.
 *
 * Both are static when motion is off (e.g. the system animator scale is 0): the dot holds a
 * fixed alpha and a changed record shows no sweep.
 */

/** True when the system animations are enabled (animator scale > 0). */
@Composable
internal fun motionEnabled(): Boolean {
    val context = LocalContext.current
    // The scale is read once per content resolver, so a change to the setting while this stays
    // composed is not picked up.
    return remember(context.contentResolver) {
        Settings.Global.getFloat(
            context.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f,
        ) > 0f
    }
}

/**
 * A small round dot that gently breathes (alpha ~0.3↔1.0) while [alive] and [motion], holds a
 * fixed alpha when [motion] is false, and is flat-dim when not [alive].
 */
@Composable
internal fun BreathingDot(alive: Boolean, motion: Boolean) {
    val accent = livenessAccent()
    val idle = accent.copy(alpha = 0.22f)
    val animating = alive && motion
    // Which branch runs can change between recompositions, so the transition and the fixed state
    // are each remembered only while their branch is active.
    val alpha = if (animating) {
        animateFloatCompat(
            rememberInfiniteTransition(label = "breathe"),
            initial = 0.3f, target = 1f, durationMillis = 2600, label = "breathe-alpha",
        )
    } else {
        // 0.85 is the steady alpha for a live dot when motion is off; the 0.22 value is never
        // drawn, because a dot that is not alive uses the idle color.
        remember(alive) { mutableStateOf(if (alive) 0.85f else 0.22f) }
    }
    Canvas(
        modifier = Modifier.size(10.dp),
        onDraw = { drawCircle(if (alive) accent.copy(alpha = alpha.value) else idle) },
    )
}

/** Whether the new-record sweep should run: only with [motion] on, and only for a non-zero
 *  [incoming] that differs from [seen]. */
internal fun shouldPulse(seen: Long, incoming: Long, motion: Boolean): Boolean =
    motion && incoming != 0L && incoming != seen

/**
 * A one-shot gradient sweep that draws the eye when [latest] changes to a new record. It fires
 * only for a non-zero value that differs from the last one seen — the initial value never
 * sweeps — and it no-ops when [motion] is false.
 */
@Composable
internal fun Modifier.newRecordPulse(latest: Long, motion: Boolean): Modifier {
    val progress = remember { Animatable(0f) }
    // Starts equal to the first value, so the initial composition never sweeps.
    var seenLatest by remember { mutableStateOf(latest) }
    val latestState = rememberUpdatedState(latest)
    val accent = livenessAccent()

    // Keyed on the latest value, so each distinct record restarts this effect and cancels any
    // sweep still running; repeating the same value does not relaunch it.
    LaunchedEffect(latestState.value) {
        val shouldPulse = shouldPulse(seenLatest, latestState.value, motion)
        // Recorded before the early return, so a change that arrives while motion is off is still
        // counted as seen and will not sweep later when motion turns on.
        seenLatest = latestState.value
        if (!shouldPulse) return@LaunchedEffect
        progress.snapTo(0f)
        progress.animateTo(1f, animationSpec = tween(durationMillis = 950, easing = LinearEasing))
    }

    val p = progress.value
    return this.drawWithContent {
        // Nothing is drawn at rest (0) or once the sweep completes (1), so the modifier is
        // invisible between pulses.
        if (p > 0f && p < 1f) {
            val band = size.width * 0.35f
            // The band's center travels from -band to width + band, so the gradient starts and
            // ends fully off the edges. With width 200: band is 70 and the center goes from -70 at
            // p = 0 to 270 at p = 1.
            val center = -band + p * (size.width + 2 * band)
            drawRect(
                brush = Brush.horizontalGradient(
                    colors = listOf(Color.Transparent, accent.copy(alpha = 0.28f), Color.Transparent),
                    startX = center - band, endX = center + band,
                ),
                topLeft = Offset.Zero, size = size,
            )
        }
        // Content is drawn after the sweep, so the sweep sits behind it.
        drawContent()
    }
}

@Composable
private fun livenessAccent(): Color = MaterialTheme.colorScheme.primary

/**
 * `InfiniteTransition.animateFloat` that reverses between [initial] and [target] with a
 * fast-out-slow-in tween of [durationMillis].
 */
@Composable
private fun animateFloatCompat(
    transition: InfiniteTransition,
    initial: Float,
    target: Float,
    durationMillis: Int,
    label: String,
): State<Float> = transition.animateFloat(
    initialValue = initial,
    targetValue = target,
    animationSpec = infiniteRepeatable(
        animation = tween(durationMillis, easing = FastOutSlowInEasing),
        repeatMode = RepeatMode.Reverse,
    ),
    label = label,
)
