/*
 * Shows one address's history: a header with delivery and tipped counts, tags, note and
 * offer-alert state, then one card per delivery, plus four dialogs for deleting a delivery,
 * correcting its amounts, renaming the address and editing its tags, note and alert switch.
 * HistoryScreen asks HistoryViewModel to load the given address id and collects the view model's
 * address, entries, stack-size, saving-flag and error flows. It also keeps four local state
 * holders that decide which dialog is open. Those holders and the view model are handed to small
 * handler classes and to the list content, so a row button and the dialog it opens work on the
 * same state. The set and get helpers near the end wrap reads and writes of those holders.
 */
package com.quanetec.app.ui.history

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.quanetec.app.capture.NoTipperAlert
import com.quanetec.app.data.ManualMoneyInput
import com.quanetec.app.data.Money
import com.quanetec.app.data.TipEntry
import com.quanetec.app.ui.capture.PROP22_COUNTS_LINE
import com.quanetec.app.ui.capture.alertStepOf
import com.quanetec.app.ui.capture.offerAlertPointer
import com.quanetec.app.ui.capture.rememberEstimateVisible
import com.quanetec.app.ui.capture.rememberSetupStatus
import com.quanetec.app.ui.common.displayCustomerName
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.quanetec.app.data.AddressWithStats

/** Preset tag chips. */
val PRESET_TAGS = listOf(
    "Tips well", "No-tipper", "Gated", "Hard to find", "Apartment", "Dogs", "Leave at door",
)

/**
 * One formatter is shared by every timestamp on this screen. Its locale is taken once, from the
 * default when this property is first initialised, so a later locale change does not reach it. The
 * pattern gives the abbreviated month, day and year, then 12-hour time with AM/PM after a middle
 * dot.
 */
private val dateFormat = SimpleDateFormat("MMM d, yyyy · h:mm a", Locale.getDefault())

/**
 * Per-address stats, delivery log and tags/notes for one address.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
fun HistoryScreen(addressId: Long, onBack: () -> Unit, viewModel: HistoryViewModel = viewModel()) {
    // Keyed on addressId, so the load runs on first composition and again only when the id
    // changes, not on every recomposition.
    LaunchedEffect(addressId) { viewModel.load(addressId) }
    // The State object is kept alongside the delegated value because the list content below takes
    // the State itself.
    val addressState = viewModel.address.collectAsStateWithLifecycle()
    val address by addressState
    val entriesState = viewModel.entries.collectAsStateWithLifecycle()
    // True while a delivery edit is being saved. It disables both edit-dialog buttons and blocks
    // dismissing that dialog.
    val savingDelivery by viewModel.savingDelivery.collectAsStateWithLifecycle()
    // Error from the view model's delivery save. The edit dialog shows it only when the typed
    // amounts have no error of their own.
    val deliveryError by viewModel.deliveryError.collectAsStateWithLifecycle()
    // A map from Long keys to stack sizes, passed on as State to the list content and to
    // DeliveryItem.
    val stackSizes = viewModel.stackSizes.collectAsStateWithLifecycle()
    // Non-null while the delete confirmation for that entry is open. remember keeps it across
    // recompositions but not across a configuration change.
    val pendingDeleteState = remember { mutableStateOf<TipEntry?>(null) }
    val pendingDelete by pendingDeleteState
    // Non-null while the edit dialog for that entry is open. It is shared with the list content,
    // whose rows set it.
    val pendingEditState = remember { mutableStateOf<TipEntry?>(null) }
    val pendingEdit by pendingEditState
    // These flags open the address dialog and the tags/note dialog. Each dialog also needs a
    // loaded address, so a true flag with a null address shows nothing.
    val editingAddressState = remember { mutableStateOf(false) }
    val editingAddress by editingAddressState
    val editingMetaState = remember { mutableStateOf(false) }
    val editingMeta by editingMetaState

    // Pointer toward turning on the offer alert, shown in the tags/notes editor.
    val context = LocalContext.current
    val setupStatus by rememberSetupStatus()
    // The pointer depends on whether the no-tipper alert is enabled and on the setup status. It
    // may be null, and both the header and the tags editor append it only when it is present.
    val alertPointer = offerAlertPointer(alertStepOf(NoTipperAlert.isEnabled(context), setupStatus))
    // A null result from rememberEstimateVisible counts as not visible.
    val estimateVisible = rememberEstimateVisible() == true

    // The list content receives the state holders and the view model rather than their current
    // values. Its row buttons therefore write the same pendingEdit, pendingDelete and editing
    // flags that open the dialogs below.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("History") },
                navigationIcon = { HistoryNavigationIcon(onBack = onBack) },
            )
        },
    ) { padding ->
        LazyColumn(
            modifier = Modifier.padding(padding).fillMaxSize().padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            content = HistoryLazyColumnContent(
                addressState, editingAddressState, alertPointer, editingMetaState, entriesState, stackSizes,
                viewModel, pendingEditState, pendingDeleteState,
            ),
        )
    }

    // In the delete confirmation, the parenthesised tip uses the stored amount whenever there is
    // one and falls back to the tipped flag only without it. With no amount, tipped false reads
    // "(no tip)" and tipped null reads "(tip unknown)". Both dismissing and Cancel go through
    // ClearPendingDeleteAction.
    pendingDelete?.let { entry ->
        AlertDialog(
            onDismissRequest = ClearPendingDeleteAction(pendingDeleteState),
            title = { Text("Delete this delivery?") },
            text = {
                Text(
                    "Remove the delivery on ${formatTimestamp(entry.timestamp)} " +
                        "(${entry.tipAmountCents?.let { Money.formatCents(it) } ?: when (entry.tipped) {
                            true -> "tip amount unknown"
                            false -> "no tip"
                            null -> "tip unknown"
                        }}" +
                        ")? This can't be undone.",
                )
            },
            confirmButton = {
                TextButton(onClick = DeleteEntryAction(viewModel, entry, pendingDeleteState)) {
                    Text("Delete")
                }
            },
            dismissButton = { TextButton(onClick = ClearPendingDeleteAction(pendingDeleteState)) { Text("Cancel") } },
        )
    }

    // Manual correction of a captured delivery. The fields are keyed on the entry
    // id so another row's edits don't carry over, and the dialog can't be
    // dismissed while a save is in flight.
    pendingEdit?.let { entry ->
        val centsTextState = remember(entry.id) { mutableStateOf(centsField(entry.tipAmountCents)) }
        val centsText by centsTextState
        val baseTextState = remember(entry.id) { mutableStateOf(centsField(entry.baseCents)) }
        val baseText by baseTextState
        val peakTextState = remember(entry.id) { mutableStateOf(centsField(entry.peakCents)) }
        val peakText by peakTextState
        // The first non-null error is shown, checked in the order tip, base, peak; the others wait
        // until it is cleared. Null means ManualMoneyInput accepts all three texts, and only then,
        // with no save running, is Save enabled.
        val amountError = listOf(centsText, baseText, peakText)
            .firstNotNullOfOrNull { ManualMoneyInput.entryError(it) }
        // imePadding lifts the dialog above the soft keyboard that its text fields open.
        AlertDialog(
            onDismissRequest = { if (!savingDelivery) CancelPendingEditAction(pendingEditState)() },
            modifier = Modifier.imePadding(),
            title = { Text("Edit delivery") },
            text = {
                Column(Modifier.verticalScroll(rememberScrollState())) {
                    // Below the date, an error in the typed amounts wins over the view model's
                    // save error, so the save error is hidden while the fields are invalid.
                    Text("Delivery on ${formatTimestamp(entry.timestamp)}")
                    (amountError ?: deliveryError)?.let { error ->
                        Text(error, color = MaterialTheme.colorScheme.error)
                    }
                    Spacer(Modifier.height(12.dp))
                    // The tip field is seeded by centsField, so an entry with no tip amount starts
                    // empty, which matches the hint below that empty means unknown.
                    OutlinedTextField(
                        value = centsText,
                        onValueChange = EditTextChangedHandler(centsTextState),
                        label = { Text("Tip amount") },
                        leadingIcon = { Text("$") },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                        singleLine = true,
                    )
                    Spacer(Modifier.height(4.dp))
                    Text(
                        "Leave empty if you don't know the tip; enter 0 for no tip.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelSmall,
                    )
                    Spacer(Modifier.height(12.dp))
                    // Base and peak start from the entry's stored base and peak cents through the
                    // same centsField conversion, so a null value shows as an empty field.
                    OutlinedTextField(
                        value = baseText,
                        onValueChange = EditBaseTextChangedHandler(baseTextState),
                        label = { Text("Base pay") },
                        leadingIcon = { Text("$") },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                        singleLine = true,
                    )
                    Spacer(Modifier.height(8.dp))
                    // Peak has its own handler and holder, so typing here never changes the base
                    // text.
                    OutlinedTextField(
                        value = peakText,
                        onValueChange = EditPeakTextChangedHandler(peakTextState),
                        label = { Text("Peak pay") },
                        leadingIcon = { Text("$") },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                        singleLine = true,
                    )
                    Spacer(Modifier.height(4.dp))
                    // The PROP22_COUNTS_LINE sentence is appended after a space only when
                    // estimateVisible is true.
                    Text(
                        "DoorDash base + peak, not the tip." +
                            if (estimateVisible) " $PROP22_COUNTS_LINE" else "",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            },
            confirmButton = {
                TextButton(
                    enabled = !savingDelivery && amountError == null,
                    onClick = SaveDeliveryEditAction(viewModel, entry, centsTextState, baseTextState, peakTextState, pendingEditState),
                ) { Text("Save") }
            },
            dismissButton = {
                TextButton(
                    enabled = !savingDelivery,
                    onClick = CancelPendingEditAction(pendingEditState),
                ) { Text("Cancel") }
            },
        )
    }

    // The address dialog needs both the flag and a loaded address. If the address is still null,
    // the flag stays true and the dialog appears once the address arrives.
    if (editingAddress) {
        address?.let { current ->
            val addressTextState = remember(current.id) { mutableStateOf(current.displayAddress) }
            val addressText by addressTextState
            // The text is seeded from displayAddress and re-seeded only when the address id
            // changes, so recompositions from new address data do not overwrite what the user
            // typed. SaveAddressAction also receives onBack.
            AlertDialog(
                onDismissRequest = DismissAddressEditAction(editingAddressState),
                modifier = Modifier.imePadding(),
                title = { Text("Edit address") },
                text = {
                    OutlinedTextField(
                        value = addressText,
                        onValueChange = AddressTextChangedHandler(addressTextState),
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Address") },
                    )
                },
                confirmButton = {
                    TextButton(
                        onClick = SaveAddressAction(viewModel, onBack, addressTextState, editingAddressState),
                    ) { Text("Save") }
                },
                dismissButton = { TextButton(onClick = DismissAddressEditAction(editingAddressState)) { Text("Cancel") } },
            )
        }
    }

    // The tags and note editor is gated like the address dialog, on both the flag and a loaded
    // address. Its three fields are keyed on the address id and seeded from the stored tags, the
    // note (null becomes empty text) and warnOnOffer.
    if (editingMeta) {
        address?.let { current ->
            val selectedState = remember(current.id) { mutableStateOf(current.tags.parseTags().toSet()) }
            val noteTextState = remember(current.id) { mutableStateOf(current.note.orEmpty()) }
            val noteText by noteTextState
            val warnState = remember(current.id) { mutableStateOf(current.warnOnOffer) }
            val warn by warnState
            AlertDialog(
                onDismissRequest = DismissMetaEditAction(editingMetaState),
                title = { Text("Tags & note") },
                text = {
                    Column(Modifier.verticalScroll(rememberScrollState())) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(
                                "Offer alert for this address",
                                modifier = Modifier.weight(1f),
                                style = MaterialTheme.typography.bodyMedium,
                            )
                            // Toggling changes only the local warnState. The dismiss paths get
                            // only editingMetaState and never see warnState, so a toggle followed
                            // by Cancel or an outside tap is not passed on.
                            Switch(checked = warn, onCheckedChange = WarnOnOfferChangedHandler(warnState))
                        }
                        // When the alert pointer is present, it is appended after a space.
                        Text(
                            "When you take an order to this address, Tipper shows your " +
                                "tags and note below over the Dasher app — whether or not " +
                                "this address has left you no tip before." +
                                (alertPointer?.let { " $it" } ?: ""),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.labelSmall,
                        )
                        Spacer(Modifier.height(12.dp))
                        // FlowRow wraps the chips onto further lines when they do not fit on one
                        // row.
                        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            // Only preset tags can be toggled here. A stored tag that is not in
                            // PRESET_TAGS stays in selected and is saved unchanged.
                            PresetTagChips(selectedState)
                        }
                        Spacer(Modifier.height(12.dp))
                        // The note field is not singleLine, so the note can span several lines. It
                        // starts as an empty string when the address has no note.
                        OutlinedTextField(
                            value = noteText,
                            onValueChange = NoteTextChange(noteTextState),
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text("Note") },
                        )
                    }
                },
                confirmButton = {
                    TextButton(
                        onClick = SaveMetaAction(viewModel, noteTextState, selectedState, warnState, editingMetaState),
                    ) { Text("Save") }
                },
                dismissButton = { TextButton(onClick = DismissMetaEditAction(editingMetaState)) { Text("Cancel") } },
            )
        }
    }
}

/**
 * Shows the value above its label, with the value in the larger title style.
 */
@Composable
internal fun Stat(label: String, value: String) {
    Column {
        Text(value, style = MaterialTheme.typography.titleLarge)
        Text(
            label,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelMedium,
        )
    }
}

/**
 * Draws one delivery card: timestamp, optional stacked-order line, customer name and note on the
 * left, then the tip status and the edit and delete buttons. A null groupSize leaves out the
 * stacked-order line.
 */
@Composable
internal fun EntryRow(
    entry: TipEntry,
    groupSize: Int?,
    onEditDelivery: () -> Unit,
    onDelete: () -> Unit,
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.large,
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surfaceContainerHigh,
        ),
    ) {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(start = 16.dp, top = 8.dp, end = 4.dp, bottom = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                Text(formatTimestamp(entry.timestamp), style = MaterialTheme.typography.bodyMedium)
                // Flag rows that belong to a stacked order.
                groupSize?.let {
                    Text(
                        "Part of a stacked order · $it deliveries",
                        color = MaterialTheme.colorScheme.tertiary,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
                // Customer name, when one can be shown.
                displayCustomerName(entry.customerName)?.let {
                    Text(
                        "For $it",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // A blank note is hidden, the same as a missing one.
                entry.note?.takeIf { it.isNotBlank() }?.let {
                    Text(
                        it,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
            // Tip status: unknown, tipped without a known amount, the amount, or no tip.
            val tipAmountCents = entry.tipAmountCents
            // The tipped flag is checked before the amount. A null flag shows "Tip unknown" even
            // when an amount is stored, and the else branch covers tipped false, which shows "No
            // tip" whatever the amount. Example: tipped true with 250 cents shows the formatted
            // amount in semi-bold.
            when {
                entry.tipped == null -> Text(
                    "Tip unknown",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
                entry.tipped == true && tipAmountCents == null -> Text(
                    "Tipped · amount unknown",
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.bodyMedium,
                )
                entry.tipped == true && tipAmountCents != null -> Text(
                    Money.formatCents(tipAmountCents),
                    color = MaterialTheme.colorScheme.primary,
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.titleMedium,
                )
                else -> Text(
                    "No tip",
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.titleMedium,
                )
            }
            // The buttons only call the row's callbacks; opening the dialogs is left to the
            // caller.
            IconButton(onClick = onEditDelivery) { EditIcon() }
            IconButton(onClick = onDelete) { DeleteIcon() }
        }
    }
}

/**
 * A read-only tag label on a small secondary-container surface, with no click handling.
 */
@Composable
internal fun TagChip(label: String) {
    Surface(
        shape = MaterialTheme.shapes.small,
        color = MaterialTheme.colorScheme.secondaryContainer,
        contentColor = MaterialTheme.colorScheme.onSecondaryContainer,
    ) {
        Text(
            label,
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
            style = MaterialTheme.typography.labelMedium,
        )
    }
}

/**
 * Splits the stored tags on commas, trims each one and drops empty ones; null gives an empty list.
 * Example: " Dogs, ,Gated" gives ["Dogs", "Gated"].
 */
internal fun String?.parseTags(): List<String> =
    this?.split(",")?.map { it.trim() }?.filter { it.isNotEmpty() }.orEmpty()

/**
 * The timestamp is milliseconds since the epoch and is formatted with the shared dateFormat.
 */
private fun formatTimestamp(ts: Long): String = dateFormat.format(Date(ts))

/** Cents as editable decimal text without the leading "$"; null cents give an empty field. */
internal fun centsField(cents: Int?): String =
    cents?.let { Money.formatCents(it).removePrefix("$") }.orEmpty()

// The history screen's state holders, read and written by its handler classes.
internal fun setAddressText(state: MutableState<String>, value: String) { state.value = value }
/**
 * Like setAddressText, each setter only writes the given value into the holder passed in. Which
 * field changes depends only on the holder the caller hands over.
 */
internal fun setEditText(state: MutableState<String>, value: String) { state.value = value }
internal fun setEditBaseText(state: MutableState<String>, value: String) { state.value = value }
internal fun setEditPeakText(state: MutableState<String>, value: String) { state.value = value }
internal fun setNoteText(state: MutableState<String>, value: String) { state.value = value }
internal fun setPendingEdit(state: MutableState<TipEntry?>, value: TipEntry?) { state.value = value }
internal fun setPendingDelete(state: MutableState<TipEntry?>, value: TipEntry?) { state.value = value }
internal fun setEditingAddress(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun setEditingMeta(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun setWarnOnOffer(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun setSelectedTags(state: MutableState<Set<String>>, value: Set<String>) { state.value = value }
/**
 * Each reader returns the holder's current value. selectedTagsOf and selectedTags have the same
 * body.
 */
internal fun addressTextOf(state: MutableState<String>): String = state.value
internal fun editTextOf(state: MutableState<String>): String = state.value
internal fun editBaseTextOf(state: MutableState<String>): String = state.value
internal fun editPeakTextOf(state: MutableState<String>): String = state.value
internal fun noteTextOf(state: MutableState<String>): String = state.value
internal fun warnOnOfferOf(state: MutableState<Boolean>): Boolean = state.value
internal fun selectedTagsOf(state: MutableState<Set<String>>): Set<String> = state.value
internal fun selectedTags(state: MutableState<Set<String>>): Set<String> = state.value
/**
 * Builds a ToggleTagAction for the tag and runs it at once, instead of keeping it as a click
 * handler.
 */
internal fun toggleTag(tag: String, selected: MutableState<Set<String>>) = ToggleTagAction(tag, selected)()

/** Opens the address editor. */
internal class EditAddressAction(private val editingAddress: MutableState<Boolean>) : () -> Unit {
    // Setting the flag to true opens the address dialog on the next recomposition of
    // HistoryScreen, provided an address is loaded.
    override fun invoke() = setEditingAddress(editingAddress, true)
}

/**
 * Builds the AddressHeaderItem content and runs it right away in this item scope.
 */
@Composable
internal fun LazyItemScope.AddressSummaryContent(
    address: State<AddressWithStats?>,
    editingAddress: MutableState<Boolean>,
    alertPointer: String?,
    editingMeta: MutableState<Boolean>,
) = AddressHeaderItem(address, editingAddress, alertPointer, editingMeta)(this)

/**
 * Wraps the single entry in a one-item list and renders index 0 through EntryItemContent, so one
 * delivery reuses the list-based row content.
 */
@Composable
internal fun LazyItemScope.DeliveryItem(
    entry: TipEntry,
    stackSizes: State<Map<Long, Int>>,
    viewModel: HistoryViewModel,
    pendingEdit: MutableState<TipEntry?>,
    pendingDelete: MutableState<TipEntry?>,
) = EntryItemContent(listOf(entry), stackSizes, viewModel, pendingEdit, pendingDelete)(this, 0)

/** Deliveries and tipped counts of the address. */
internal fun AddressStatsSection(stats: AddressWithStats): @Composable ColumnScope.() -> Unit = {
    Row(horizontalArrangement = Arrangement.spacedBy(24.dp)) {
        // The counts are shown as plain integers, deliveries first and then the tipped count.
        Stat("Deliveries", stats.deliveries.toString())
        Stat("Tipped", stats.tippedCount.toString())
    }
}

/** Tags, note and offer alert of the address, with the button that opens their editor. */
internal fun EditMetaSection(
    stats: AddressWithStats,
    alertPointer: String?,
    editingMeta: MutableState<Boolean>,
): @Composable ColumnScope.() -> Unit = {
    val tags = stats.tags.parseTags()
    if (tags.isNotEmpty()) {
        // Stored tags are shown read-only in a single Row, in their stored order.
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) { tags.forEach { TagChip(it) } }
    }
    stats.note?.takeIf { it.isNotBlank() }?.let { Text(it, style = MaterialTheme.typography.bodyMedium) }
    if (stats.warnOnOffer) {
        // Shown only when warnOnOffer is set. Example: pointer text P gives "Offer alert on · P",
        // and a null pointer gives just "Offer alert on".
        Text(
            "Offer alert on" + (alertPointer?.let { " · $it" } ?: ""),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelSmall,
        )
    }
    TextButton(onClick = { setEditingMeta(editingMeta, true) }) { Text("Edit tags & note") }
}

@Composable
internal fun HistoryNavigationIcon(onBack: () -> Unit) {
    // The auto-mirrored arrow flips in right-to-left layouts, and the "Back" description labels it
    // for screen readers.
    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back") }
}

/**
 * The content descriptions let screen readers tell the edit and delete buttons on each row apart.
 */
@Composable
internal fun EditIcon() = Icon(Icons.Filled.Edit, contentDescription = "Edit delivery")

@Composable
internal fun DeleteIcon() = Icon(Icons.Filled.Delete, contentDescription = "Delete delivery")
