package com.quanetec.app.ui.log

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel

/** Log a delivery by hand; saving goes back. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LogScreen(onBack: () -> Unit, viewModel: LogViewModel = viewModel()) {
    val state = viewModel.state.collectAsStateWithLifecycle()
    val s = state.value
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Log delivery") },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back") }
                },
            )
        },
    ) { padding ->
        Column(
            Modifier.padding(padding).fillMaxSize().imePadding().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            OutlinedTextField(
                value = s.address,
                onValueChange = viewModel::onAddressChange,
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Address") },
                singleLine = true,
            )
            s.suggestions.forEach { result ->
                TextButton(onClick = { viewModel.pick(result) }) { Text(result.displayAddress) }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                listOf(true to "Tipped", false to "No tip", null to "Unknown").forEach { (value, label) ->
                    FilterChip(
                        selected = s.tipped == value,
                        onClick = { viewModel.update { it.copy(tipped = value) } },
                        label = { Text(label) },
                    )
                }
            }
            if (s.tipped == true) {
                MoneyField("Tip amount", s.tipText) { v -> viewModel.update { it.copy(tipText = v) } }
            }
            MoneyField("Base pay (optional)", s.baseText) { v -> viewModel.update { it.copy(baseText = v) } }
            MoneyField("Peak pay (optional)", s.peakText) { v -> viewModel.update { it.copy(peakText = v) } }
            OutlinedTextField(
                value = s.store,
                onValueChange = { v -> viewModel.update { it.copy(store = v) } },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Store (optional)") },
                singleLine = true,
            )
            OutlinedTextField(
                value = s.note,
                onValueChange = { v -> viewModel.update { it.copy(note = v) } },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Note (optional)") },
            )
            s.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            Button(
                onClick = { viewModel.save(onSaved = onBack) },
                enabled = !s.saving,
                modifier = Modifier.fillMaxWidth(),
                content = saveButtonLabel(state),
            )
        }
    }
}

/** A dollar amount field (the log form's and the review inbox's). */
@Composable
internal fun MoneyField(label: String, value: String, onChange: (String) -> Unit) {
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        modifier = Modifier.fillMaxWidth(),
        label = { Text(label) },
        leadingIcon = { Text("$") },
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
        singleLine = true,
    )
}
