package com.quanetec.app.ui.capture

import android.content.Intent
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import com.quanetec.app.capture.DeliveryNotifier
import com.quanetec.app.capture.NoTipperAlert
import com.quanetec.app.capture.WaitNotifier
import com.quanetec.app.data.AutoBackup
import com.quanetec.app.data.BackupSafety
import com.quanetec.app.data.DiagnosticsLog
import com.quanetec.app.data.License
import com.quanetec.app.data.Money
import com.quanetec.app.data.Prop22Settings
import com.quanetec.app.data.ServiceLocator
import com.quanetec.app.data.TipperRepository
import com.quanetec.app.data.UpdateChecker
import com.quanetec.app.ui.common.LocalUpdateNoticeHeight
import com.quanetec.app.ui.common.ManualCheckUi
import com.quanetec.app.ui.common.SectionCard
import com.quanetec.app.ui.common.UPDATE_CHECK_NOTE
import com.quanetec.app.ui.common.manualCheckLine
import com.quanetec.app.ui.common.settingsNoticeGapDp
import com.quanetec.app.ui.insights.Prop22Market
import java.io.File
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** A plain on/off line. */
@Composable
private fun SwitchLine(label: String, on: Boolean, onToggle: (Boolean) -> Unit) {
    Row(Modifier.toggleable(on, onValueChange = onToggle), verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge)
        Switch(checked = on, onCheckedChange = null)
    }
}

@Composable
internal fun Heading(text: String) = Text(text, style = MaterialTheme.typography.titleMedium)

/**
 * Settings: the setup steps, the Pop-up info and Pay per hour switches, the Prop 22 estimate, the
 * notifications, backup and restore, demo data, diagnostics, the update check, zones and the license.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CaptureSetupScreen(onBack: () -> Unit, onEditZones: () -> Unit, onUnlock: () -> Unit) {
    val context = LocalContext.current
    val repo = ServiceLocator.repository
    val scope = rememberCoroutineScope()
    val status by rememberSetupStatus()
    val run = rememberStepRunner()
    val counts = rememberSwitchCounts()
    val market = rememberProp22Market()
    // Settings live in SharedPreferences; bumping this re-reads them after a toggle or a restore.
    var tick by remember { mutableIntStateOf(0) }
    var backupLine by remember { mutableStateOf<String?>(null) }
    var stepNote by remember { mutableStateOf<String?>(null) }
    var check by remember { mutableStateOf(ManualCheckUi()) }

    val popupOn = remember(tick) { NoTipperAlert.isEnabled(context) }
    val payOn = remember(tick) { Prop22Settings.isEnabled(context) }
    val estimateStored = remember(tick) { Prop22Settings.estimateChoice(context) }
    val waitOn = remember(tick) { WaitNotifier.isEnabled(context) }
    val moveOnOn = remember(tick) { WaitNotifier.isMoveOnEnabled(context) }
    val deliveryOn = remember(tick) { DeliveryNotifier.isEnabled(context) }
    val diagnosticsOn = remember(tick) { DiagnosticsLog.isEnabled(context) }
    val diagnosticsKb = remember(tick) { DiagnosticsLog.sizeBytes(context) / 1024 }
    val lastBackup = remember(tick) { AutoBackup.lastBackupTime(context) }
    val kept = remember(tick) { AutoBackup.listKept(context) }
    val hasRealData = remember(tick) { repo.hasRealDataSnapshot(context) }
    val popupStep = alertStepOf(popupOn, status)
    val payStep = timeMilesStepOf(payOn, status)

    fun replaceData(work: suspend () -> TipperRepository.RestoreSummary?) {
        scope.launch {
            backupLine = try {
                val summary = work()
                if (summary == null) {
                    "That isn't a Tipper backup. Nothing changed."
                } else {
                    stepNote = restoreStepNote(
                        alertStepOf(NoTipperAlert.isEnabled(context), status),
                        timeMilesStepOf(Prop22Settings.isEnabled(context), status),
                    )
                    (listOf("Restored ${summary.entries} deliveries.") + summary.settingsRestored).joinToString("\n")
                }
            } catch (e: Exception) {
                "Nothing changed: ${e.message}"
            }
            tick++
        }
    }
    val exportLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/json")) { uri: Uri? ->
        if (uri != null) scope.launch {
            backupLine = try {
                val json = repo.exportJson(context)
                withContext(Dispatchers.IO) {
                    context.contentResolver.openOutputStream(uri)!!.use { it.write(json.toByteArray(Charsets.UTF_8)) }
                }
                "Backup saved."
            } catch (e: Exception) {
                "Couldn't save the backup: ${e.message}"
            }
        }
    }
    val importLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri: Uri? ->
        if (uri != null) replaceData {
            val json = withContext(Dispatchers.IO) {
                context.contentResolver.openInputStream(uri)!!.use { String(it.readBytes(), Charsets.UTF_8) }
            }
            repo.importJson(context, json)
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Settings") },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back") }
                },
            )
        },
    ) { padding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            permissionRows(status, run).forEach { (step, row) -> SetupRowView(row, stepButtonLabel(step)) }

            val popup = RowSwitch(
                on = popupOn, step = popupStep, kind = SwitchKind.POPUP_INFO,
                stateLines = listOfNotNull(nextStepLine(SwitchKind.POPUP_INFO, popupStep), offerPayWarmupLine(popupStep, counts.offers)),
                onToggle = { NoTipperAlert.setEnabled(context, it); tick++ },
            )
            SetupRowView(
                SetupRow("Pop-up info", POPUP_BODY, popupStep == SwitchStep.READY, Need.RECOMMENDED, { run(popupStep) }, popup),
                stepButtonLabel(popupStep),
            )
            if (popupStep == SwitchStep.READY) {
                OutlinedButton(onClick = {
                    NoTipperAlert.show(
                        context = context,
                        title = TEST_ALERT_LABEL,
                        text = "This address didn't tip last time.",
                        position = NoTipperAlert.Position.TOP,
                        urgencyOrdinal = 0,
                        onPosted = {},
                        onSuppressed = {},
                    )
                }) { Text(TEST_ALERT_LABEL) }
            }
            val pay = RowSwitch(
                on = payOn, step = payStep, kind = SwitchKind.PAY_PER_HOUR,
                stateLines = listOfNotNull(nextStepLine(SwitchKind.PAY_PER_HOUR, payStep)) +
                    payPerHourStateLines(payStep, popupStep, counts.measured),
                onToggle = { Prop22Settings.setEnabled(context, it); tick++ },
            )
            SetupRowView(
                SetupRow(Prop22Settings.TITLE, PAY_PER_HOUR_LINE, payStep == SwitchStep.READY, Need.OPTIONAL, { run(payStep) }, pay),
                stepButtonLabel(payStep),
            )
            stepNote?.let { Text(it, color = MaterialTheme.colorScheme.error) }

            SectionCard {
                var turnedOnPay by remember { mutableStateOf(false) }
                SwitchLine(Prop22Settings.ESTIMATE_TITLE, estimateShown(estimateStored, payOn, market) == true) { on ->
                    Prop22Settings.setEstimateEnabled(context, on)
                    // The estimate needs pay per hour, so turning it on turns that on too.
                    turnedOnPay = on && !payOn
                    if (turnedOnPay) Prop22Settings.setEnabled(context, true)
                    tick++
                }
                Text(if (market == Prop22Market.CALIFORNIA || market == null) ESTIMATE_LINE else ESTIMATE_NOT_CALIFORNIA_LINE)
                if (!payOn) Text(ESTIMATE_OFF_TOO_LINE)
                if (turnedOnPay) Text(ESTIMATE_TURNED_ON_PAY_LINE)
                Text(ESTIMATE_DEFAULTS_LINE, style = MaterialTheme.typography.bodySmall)
                var wage by remember { mutableStateOf(Money.formatCents(Prop22Settings.minWageCents(context))) }
                OutlinedTextField(
                    value = wage,
                    onValueChange = { wage = it; Money.parseToCents(it)?.let { c -> Prop22Settings.setMinWageCents(context, c) } },
                    label = { Text("Minimum wage per hour") },
                    singleLine = true,
                )
                var perMile by remember { mutableStateOf(Money.formatCents(Prop22Settings.perMileCents(context))) }
                OutlinedTextField(
                    value = perMile,
                    onValueChange = { perMile = it; Money.parseToCents(it)?.let { c -> Prop22Settings.setPerMileCents(context, c) } },
                    label = { Text("Per mile") },
                    singleLine = true,
                )
            }

            SectionCard {
                Heading("Notifications")
                SwitchLine("Waiting timer", waitOn) { WaitNotifier.setEnabled(context, it); tick++ }
                SwitchLine("Move-on suggestion", moveOnOn) { WaitNotifier.setMoveOnEnabled(context, it); tick++ }
                SwitchLine("Delivery timer", deliveryOn) { DeliveryNotifier.setEnabled(context, it); tick++ }
            }

            SectionCard {
                Heading("Dash zones")
                OutlinedButton(onClick = onEditZones) { Text("Edit zones") }
            }

            SectionCard {
                Heading("License")
                Text(License.statusLine(context))
                OutlinedButton(onClick = onUnlock) { Text("Enter license key") }
            }

            SectionCard {
                Heading("Backup")
                Text(
                    if (lastBackup == null) "No automatic backup yet."
                    else "Last automatic backup: " + DateFormat.getDateTimeInstance().format(Date(lastBackup)),
                )
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedButton(onClick = { exportLauncher.launch("tipper-backup-${AutoBackup.stamp()}.json") }) { Text("Export") }
                    OutlinedButton(onClick = { importLauncher.launch(arrayOf("application/json")) }) { Text("Import") }
                }
                kept.forEach { file: File ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            AutoBackup.keptLabel(file) + ", " + DateFormat.getDateTimeInstance().format(Date(file.lastModified())),
                            Modifier.weight(1f),
                            style = MaterialTheme.typography.bodySmall,
                        )
                        TextButton(onClick = {
                            replaceData {
                                repo.importJson(context, withContext(Dispatchers.IO) { file.readText() }, restoringKeptCopy = true)
                            }
                        }) { Text("Restore") }
                    }
                }
                backupLine?.let { Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant) }
            }

            SectionCard {
                Heading("Demo data")
                OutlinedButton(onClick = {
                    scope.launch {
                        backupLine = when (repo.loadDemoData(context)) {
                            BackupSafety.DemoLoad.LOADED -> "Demo data loaded. Your real data is saved."
                            BackupSafety.DemoLoad.SAVE_FAILED -> "Couldn't save your real data first. Nothing changed."
                            BackupSafety.DemoLoad.LOAD_FAILED -> "Couldn't load the demo data."
                        }
                        tick++
                    }
                }) { Text("Load demo data") }
                if (hasRealData) {
                    OutlinedButton(onClick = { replaceData { repo.restoreRealData(context) } }) { Text("Restore my real data") }
                }
            }

            SectionCard {
                Heading("Diagnostics")
                SwitchLine("Keep a diagnostics log", diagnosticsOn) { DiagnosticsLog.setEnabled(context, it); tick++ }
                Text("$diagnosticsKb KB logged", style = MaterialTheme.typography.bodySmall)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedButton(onClick = {
                        val send = Intent(Intent.ACTION_SEND).setType("text/plain")
                            .putExtra(Intent.EXTRA_TEXT, DiagnosticsLog.buildReport(context))
                        context.startActivity(Intent.createChooser(send, "Send diagnostics"))
                    }) { Text("Send report") }
                    OutlinedButton(onClick = { DiagnosticsLog.clear(context); tick++ }) { Text("Clear") }
                }
            }

            SectionCard {
                Heading("Updates")
                OutlinedButton(onClick = {
                    check.tap()?.let { running ->
                        check = running
                        scope.launch { check = running.done(UpdateChecker.checkNow(context)) }
                    }
                }) { Text(check.buttonLabel) }
                check.result?.let { Text(manualCheckLine(it)) }
                Text(UPDATE_CHECK_NOTE, style = MaterialTheme.typography.bodySmall)
            }

            val noticePx = LocalUpdateNoticeHeight.current?.intValue ?: 0
            val noticeDp = with(LocalDensity.current) { noticePx.toDp().value }
            Spacer(Modifier.fillMaxWidth().height(settingsNoticeGapDp(noticeDp).dp))
        }
    }
}
