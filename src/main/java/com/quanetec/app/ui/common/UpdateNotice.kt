package com.quanetec.app.ui.common

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.navigation.NavHostController
import androidx.navigation.compose.currentBackStackEntryAsState
import com.quanetec.app.data.UpdateChecker
import com.quanetec.app.ui.NavExtras
import kotlinx.coroutines.launch

/**
 * "Update available" prompt, floated at the bottom of the screen except on
 * the routes in [HIDDEN_ROUTES]. Tapping the button opens the release's URL;
 * the close button hides the prompt until the version or the reveal count
 * changes.
 */
@Composable
fun UpdateNoticeOverlay(navController: NavHostController) {
    val context = LocalContext.current
    val route = navController.currentBackStackEntryAsState().value?.destination?.route
    val update by UpdateChecker.available.collectAsState()
    val revealed by UpdateChecker.revealed.collectAsState()
    // Keyed on the reveal count and the version, so a dismissal lasts only until either changes; a
    // newer release or a fresh reveal brings the notice back.
    var dismissed by remember(revealed, update?.version) { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // On every entry into the foreground, including launch, check for new releases.
    LifecycleEventEffect(Lifecycle.Event.ON_START) {
        // Launched in the composition's scope, so a check still running is cancelled when the
        // overlay leaves composition.
        scope.launch { UpdateChecker.check(context) }
    }

    val u = update
    val visible = u != null && !dismissed && updateNoticeShowsOn(route)

    // Screens pad their content by this notice's height; zero whenever it isn't shown.
    val noticeHeight = LocalUpdateNoticeHeight.current
    // Runs after every composition while hidden, so screens drop their padding once the notice
    // goes away; the height is otherwise only written by onSizeChanged, which stops firing when
    // the Surface leaves.
    SideEffect { if (!visible) noticeHeight?.intValue = 0 }

    // The null test repeats what visible already covers so that u is smart-cast to non-null below.
    if (!visible || u == null) return
    val uriHandler = LocalUriHandler.current
    // Fills the whole screen only to pin the Surface to the bottom centre.
    Box(
        Modifier.fillMaxSize(),
        contentAlignment = Alignment.BottomCenter
    ) {
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .systemBarsPadding()
            // Measured so the hosting screens can pad their content to clear the notice.
            .onSizeChanged { noticeHeight?.intValue = it.height }
            .padding(horizontal = 16.dp, vertical = 12.dp),
        shape = MaterialTheme.shapes.medium,
        color = MaterialTheme.colorScheme.tertiaryContainer,
        tonalElevation = 3.dp,
        shadowElevation = 3.dp
    ) {
        Row(
            Modifier.padding(start = 16.dp, top = 6.dp, end = 4.dp, bottom = 6.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(Modifier.weight(1f)) {
                Text(
                    "Update available",
                    style = MaterialTheme.typography.titleSmall,
                    fontWeight = FontWeight.SemiBold
                )
                Text(
                    updateNoticeLine(u.version),
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            Button(onClick = { uriHandler.openUri(u.url) }) { Text("Download") }
            IconButton(onClick = { dismissed = true }) {
                Icon(Icons.Filled.Close, contentDescription = "Dismiss for now")
            }
        }
    }
    }
}

/** Where the notice shows: any known route that isn't hidden. */
fun updateNoticeShowsOn(route: String?): Boolean {
    // A null route means no destination yet, and the notice stays hidden until one is known.
    if (route == null) return false
    return route !in HIDDEN_ROUTES
}

/**
 * setOfNotNull drops the lead target when NavExtras.leadTarget() returns null, so no null entry is
 * stored.
 */
private val HIDDEN_ROUTES = setOfNotNull(
    "map",
    "offer_speed",
    "zone_editor",
    "camera",
    "setup_gate",
    NavExtras.leadTarget()
)

/** The notice's explainer line. */
fun updateNoticeLine(version: String): String =
    "Tipper v$version installs over this one and your data stays. Update between " +
        "dashes: a wait that's running when you update isn't kept."

/**
 * Height in pixels of the update notice; zero when no notice is showing.
 * Null unless a screen provides it.
 */
val LocalUpdateNoticeHeight = staticCompositionLocalOf<MutableIntState?> { null }

/** Note on the automatic update checks. */
const val UPDATE_CHECK_NOTE =
    "Tipper also checks on its own once a day, when you open it."

/** Label while a manual check runs. */
const val CHECKING_UPDATES_LABEL = "Checking…"

/** Idle label of the manual check button. */
const val CHECK_UPDATES_LABEL = "Check for updates"

/** Bottom room already present in Settings, subtracted from the notice gap. */
const val SETTINGS_BOTTOM_ROOM_DP = 28f

/**
 * Extra bottom padding for Settings while the update notice shows; zero
 * when no notice shows.
 */
fun settingsNoticeGapDp(noticeDp: Float): Float {
    // Zero or negative means no notice is measured, so Settings gets no extra room even though the
    // clearance alone would be positive.
    if (noticeDp <= 0f) return 0f
    // Clearance is added and the room Settings already has is taken off, floored at zero: a 60 dp
    // notice gives 60 + 8 - 28 = 40 dp; a 15 dp notice would give -5, kept at 0.
    return (noticeDp + NOTICE_CLEARANCE_DP - SETTINGS_BOTTOM_ROOM_DP).coerceAtLeast(0f)
}

/** Breathing room kept between the content's end and the floating prompt. */
const val NOTICE_CLEARANCE_DP = 8f

/** Manual check outcome, phrased for display. */
fun manualCheckLine(r: UpdateChecker.ManualResult): String = when (r) {
    is UpdateChecker.ManualResult.UpToDate -> "You have the latest version (v${r.installed})"
    is UpdateChecker.ManualResult.Available -> "Tipper v${r.update.version} is available"
    UpdateChecker.ManualResult.Unreachable -> "Couldn't reach the website. Try again later."
}
