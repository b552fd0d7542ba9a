/*
 * Gathers the app's stored records into one value that a backup can carry as a whole: one list per
 * record type, plus settings held as a map of maps from string keys to AppSettings.Entry.
 */
package com.quanetec.app.data

/**
 * As a data class, two backups compare equal only when every list holds equal elements in the same
 * order and the settings maps match; the first seven lists have no default and must always be
 * given.
 */
data class BackupData(
    val addresses: List<Address>,
    val entries: List<TipEntry>,
    val pendings: List<PendingCapture>,
    val offers: List<OfferCapture>,
    val zoneSamples: List<ZoneSample>,
    val waitSamples: List<WaitSample>,
    val vertices: List<ZoneVertex>,
    // Everything from here on defaults to empty, so a backup without
    // these lists still decodes.
    val zones: List<Zone> = emptyList(),
    val engagedSegments: List<EngagedSegment> = emptyList(),
    val reimbursements: List<Reimbursement> = emptyList(),
    val waitPositions: List<WaitPosition> = emptyList(),
    val offerTipReadings: List<OfferTipReading> = emptyList(),
    val offerTipCandidates: List<OfferTipCandidate> = emptyList(),
    val dashSessions: List<DashSession> = emptyList(),
    val tipUpdateProposals: List<TipUpdateProposal> = emptyList(),
    val storeLocations: List<StoreLocation> = emptyList(),
    val seenOffers: List<SeenOffer> = emptyList(),
    val waitGaps: List<WaitGap> = emptyList(),
    val weekPayLines: List<WeekPayLine> = emptyList(),
    val weekSummaryRows: List<WeekSummaryRow> = emptyList(),
    val settings: Map<String, Map<String, AppSettings.Entry>> = emptyMap()
)
