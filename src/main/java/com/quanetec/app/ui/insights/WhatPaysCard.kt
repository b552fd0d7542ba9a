package com.quanetec.app.ui.insights

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** The compact "what pays" lead: one row per line, tappable when the line points to where or when. */
@Composable
fun WhatPaysCard(lead: WhatPaysLead, onWhere: () -> Unit, onWhen: () -> Unit) {
    SectionCard("What pays in your market", whatPaysInfo(lead)) {
        Column(
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // While loading, only the qualifier shows: no lines, no footer and no tap targets, so
            // stale lines never stay clickable.
            if (lead.loading) {
                Qualifier("Reading your record…")
            } else {
                lead.lines.forEach { line ->
                    val onTap = when (line.tap) {
                        LeadTap.WHERE -> onWhere
                        LeadTap.WHEN -> onWhen
                        // A line with no tap target gets no clickable modifier, so it neither
                        // takes touches nor shows a ripple.
                        null -> null
                    }
                    // The clickable modifier goes on the whole line column, so both the label and
                    // the claim text respond to a tap.
                    Column(
                        modifier = (if (onTap != null) Modifier.clickable(onClick = onTap) else Modifier)
                            .fillMaxWidth(),
                        verticalArrangement = Arrangement.spacedBy(2.dp),
                        horizontalAlignment = Alignment.Start,
                    ) {
                        // Tappability comes from the resolved handler rather than line.tap, so the
                        // chevron only appears when a tap will do something.
                        LeadLabelRow(line.label, tappable = onTap != null, signal = line.signal, need = line.need)
                        CardClaim(line.text)
                    }
                }
                Text(
                    lead.footer,
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}

@Composable
private fun LeadLabelRow(label: String, tappable: Boolean, signal: Boolean, need: String?) {
    InsightsExtras.SignalTitleRow(signal, need, Modifier.fillMaxWidth()) {
        Text(
            if (tappable) "$label  ›" else label,
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.padding(start = 8.dp),
        )
    }
}
