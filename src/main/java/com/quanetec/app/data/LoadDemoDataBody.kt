package com.quanetec.app.data

import android.content.Context

import java.util.concurrent.CancellationException

// region Demo mode
internal suspend fun TipperRepository.loadDemoDataBody(context: Context): BackupSafety.DemoLoad {
    // Whether demo data was already marked as loaded before this attempt.
    val wasAlreadyMarked = AutoBackup.isDemoLoaded(context)
    // This export is what guardedDemoLoad hands to writeBundle, so the snapshot holds the data
    // from before the demo.
    val data = exportData(context)
    // The current data is snapshotted first; the demo data only replaces it
    // through the guarded load.
    return BackupSafety.guardedDemoLoad(
        data = data,
        writeBundle = { snapshot ->
            AutoBackup.snapshotBeforeDemo(context, BackupCodec.toJson(snapshot), snapshot)
        },
        replaceAllDemo = {
            val demo = DemoData.build()
            // On failure, drop the demo marker again unless it was already
            // set before this attempt.
            try {
                // The marker is written before the data is replaced.
                if (!AutoBackup.markDemoLoaded(context)) error("demo marker not written")
                // The three trailing empty lists fill the wait gap, week pay line and week summary
                // arguments, so those tables end up empty.
                dao.replaceAll(
                    demo.addresses, demo.entries, demo.pendings, demo.offers,
                    demo.zoneSamples, demo.waitSamples, demo.vertices, demo.zones,
                    demo.engagedSegments, demo.reimbursements, demo.waitPositions,
                    demo.offerTipReadings, demo.offerTipCandidates,
                    demo.dashSessions,
                    demo.tipUpdateProposals,
                    demo.storeLocations,
                    demo.seenOffers,
                    // No wait gaps, week pay lines or week summary rows in
                    // the demo data.
                    emptyList(),
                    emptyList(),
                    emptyList(),
                )
            } catch (e: Exception) {
                // Cancellation leaves the marker in place; any other failure removes it only when
                // this attempt set it, so a marker from an earlier load survives.
                if (!wasAlreadyMarked && e !is CancellationException) {
                    AutoBackup.abandonDemoLoad(context)
                }
                // Rethrown so guardedDemoLoad still sees the failure after the marker is handled.
                throw e
            }
        },
    )
}
// endregion Demo mode
