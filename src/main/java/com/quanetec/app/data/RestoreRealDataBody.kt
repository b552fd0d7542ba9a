package com.quanetec.app.data

import android.content.Context

/**
 * Restores the data saved before demo data was loaded. Returns null when no
 * such backup exists.
 */
internal suspend fun TipperRepository.restoreRealDataBody(context: Context): TipperRepository.RestoreSummary? {
    // Without a before-demo backup nothing is saved or replaced.
    val file = AutoBackup.beforeDemoBackup(context) ?: return null
    val data = BackupCodec.parse(file.readText())
    // Save the current (demo) data before it is replaced.
    saveBeforeReplace(context)
    val summary = restoreFrom(context, data)
    // The restore is kept even if settling fails; demoUnsettled reports it.
    val settled = AutoBackup.settleDemo(context)
    return summary.copy(demoUnsettled = !settled)
}
