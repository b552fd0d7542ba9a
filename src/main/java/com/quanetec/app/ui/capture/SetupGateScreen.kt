package com.quanetec.app.ui.capture

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.quanetec.app.ui.common.SectionCard

/** The permission steps, each with its live state and the action that grants it. */
internal fun permissionRows(s: SetupStatus, run: (SwitchStep) -> Unit): List<Pair<SwitchStep, SetupRow>> = listOf(
    SwitchStep.CAPTURE to SetupRow(
        "Read the Dasher screen",
        "Tipper records offers, deliveries and tips from what the Dasher app shows.",
        s.accessibility, Need.REQUIRED, { run(SwitchStep.CAPTURE) },
    ),
    SwitchStep.APPEAR_ON_TOP to SetupRow(
        "Appear on top", "Lets Pop-up info show alerts over the Dasher app.",
        s.overlay, Need.RECOMMENDED, { run(SwitchStep.APPEAR_ON_TOP) },
    ),
    SwitchStep.LOCATION to SetupRow(
        "Location", "Times each delivery and counts your miles.",
        s.foregroundLocation, Need.OPTIONAL, { run(SwitchStep.LOCATION) },
    ),
    SwitchStep.PRECISE to SetupRow(
        "Precise location", "Tells the places you wait apart.",
        s.preciseLocation, Need.OPTIONAL, { run(SwitchStep.PRECISE) },
    ),
    SwitchStep.ALL_THE_TIME to SetupRow(
        "Location all the time", "Keeps counting miles while the Dasher app is in front.",
        s.backgroundLocation, Need.OPTIONAL, { run(SwitchStep.ALL_THE_TIME) },
    ),
    SwitchStep.ACTIVITY to SetupRow(
        "Physical activity", "Tells driving from waiting.",
        s.activityRecognition, Need.OPTIONAL, { run(SwitchStep.ACTIVITY) },
    ),
)

/** One setup row: title, why, its state, the button for its next step, and its switch if it has one. */
@Composable
internal fun SetupRowView(row: SetupRow, buttonLabel: String?) {
    SectionCard {
        val switch = row.switch
        Row(
            modifier = if (switch != null) Modifier.toggleable(switch.on, onValueChange = switch.onToggle) else Modifier,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                Text(row.title, style = MaterialTheme.typography.titleMedium)
                Text(row.why, style = MaterialTheme.typography.bodyMedium)
            }
            if (switch != null) {
                Switch(checked = switch.on, onCheckedChange = null)
            } else {
                Text(
                    if (row.granted) "Done" else row.need.name.lowercase().replaceFirstChar { it.uppercase() },
                    style = MaterialTheme.typography.labelMedium,
                    color = if (row.granted) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.error,
                )
            }
        }
        row.switch?.stateLines?.forEach {
            Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        if (!row.granted && buttonLabel != null) {
            OutlinedButton(onClick = row.onOpen) { Text(buttonLabel) }
        }
    }
}

/** The first screen while capture is off: what Tipper does, the steps, and Continue once capture is on. */
@Composable
fun SetupGateScreen(onContinue: () -> Unit) {
    val status by rememberSetupStatus()
    val run = rememberStepRunner()
    Column(
        modifier = Modifier.fillMaxSize().systemBarsPadding().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("Set up Tipper", style = MaterialTheme.typography.headlineSmall)
        Text(
            "Tipper keeps a record of your deliveries, tips, offers, waits and miles. It reads the Dasher " +
                "screen to do it, so Android has to let it.",
            style = MaterialTheme.typography.bodyLarge,
        )
        permissionRows(status, run).forEach { (step, row) -> SetupRowView(row, stepButtonLabel(step)) }
        Button(onClick = onContinue, enabled = status.accessibility, modifier = Modifier.fillMaxWidth()) {
            Text("Continue")
        }
    }
}
