package com.quanetec.app.ui.upgrade

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.quanetec.app.data.Entitlements
import com.quanetec.app.data.PaidFeature

/** The upsell shown in place of a locked paid screen: what the feature needs, and the way to a key. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun UpgradeScreen(
    feature: PaidFeature,
    access: Entitlements.Access,
    onUpgrade: () -> Unit,
    onBack: (() -> Unit)?,
    onMenu: (() -> Unit)?,
) {
    val context = LocalContext.current
    val copy = upgradeCopy(feature, access)
    val openWebsite = remember(context) { OpenWebsiteAction(context) }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(copy.title) },
                navigationIcon = {
                    when {
                        onBack != null -> IconButton(onClick = onBack, content = ComposableSingletonsUpgradeScreenKt.lambda1)
                        onMenu != null -> IconButton(onClick = onMenu, content = ComposableSingletonsUpgradeScreenKt.lambda2)
                    }
                },
            )
        },
    ) { padding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Text(copy.headline, style = MaterialTheme.typography.headlineSmall)
            Text(copy.body, style = MaterialTheme.typography.bodyLarge)
            if (copy.offersPurchase) {
                Button(onClick = openWebsite, modifier = Modifier.fillMaxWidth(), content = ComposableSingletonsUpgradeScreenKt.lambda3)
            }
            if (copy.offersKeyEntry) {
                OutlinedButton(onClick = onUpgrade, modifier = Modifier.fillMaxWidth(), content = ComposableSingletonsUpgradeScreenKt.lambda4)
            }
            Surface(
                color = MaterialTheme.colorScheme.tertiaryContainer,
                shape = MaterialTheme.shapes.medium,
                content = ComposableSingletonsUpgradeScreenKt.lambda5,
            )
        }
    }
}
