package com.quanetec.app.data

import android.content.Context

/**
 * Restore a backup given as JSON: parse it to a [BackupData] snapshot, save
 * the current data first, then replace it via [restoreFrom]. The returned
 * summary also reports whether the demo state could be settled.
 */
internal suspend fun TipperRepository.importJsonBody(
    json: String,
    context: Context,
    restoringKeptCopy: Boolean,
): TipperRepository.RestoreSummary {
    // Parse before the pre-restore write, so a file that fails to parse
    // leaves the current data untouched.
    val data = BackupCodec.parse(json)
    // Runs only after a successful parse, so the current data is saved before restoreFrom
    // overwrites it.
    saveBeforeReplace(context, restoringKeptCopy)
    val imported = restoreFrom(context, data)
    // Settling runs after the restore; a failed settle still returns the import summary, only
    // flagged demoUnsettled.
    val settled = AutoBackup.settleDemo(context)
    return imported.copy(demoUnsettled = !settled)
}
