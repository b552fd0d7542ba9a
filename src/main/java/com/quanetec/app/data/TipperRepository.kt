package com.quanetec.app.data

import android.content.Context
import java.util.Collections
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.sync.Mutex
import kotlin.text.Regex
import kotlin.text.RegexOption

class TipperRepository(
    private val dao: TipperDao,
    context: Context,
) {
    private val geocoder = AddressGeocoder(context)
    /**
     * The application context is kept instead of the passed one, so the repository does not hold a
     * shorter-lived context alive.
     */
    private val appContext = context.applicationContext
    private val returnLock = Mutex()

 private fun crumb(message: String) = DiagnosticsLog.record(appContext, message)
 private var lastEarningsPassSig: String? = null

 // Bounded to the most recent EARNINGS_BLOCK_CRUMB_KEYS keys; the oldest is evicted first.
 private val earningsBlockCrumbed: MutableSet<String> =
  Collections.synchronizedSet(
   object : LinkedHashSet<String>() {
    override fun add(element: String): Boolean {
     val added = super.add(element)
     // The check runs after every insert, so the set never holds more than
     // EARNINGS_BLOCK_CRUMB_KEYS keys. The iteration order of LinkedHashSet is insertion order, so
     // first() is the oldest key. Re-adding a key that is already present does not move it.
     if (size > EARNINGS_BLOCK_CRUMB_KEYS) remove(first())
     return added
    }
   },
  )

 // Last drop-off seen: (key, epochMillis).
 @Volatile
 private var lastDropoffSeen: Pair<String, Long>? = null

 fun addresses(query: String): Flow<List<AddressWithStats>> = dao.addressesWithStats(query)

 fun addressWithStats(addressId: Long): Flow<AddressWithStats?> = dao.addressWithStats(addressId)
 fun entries(addressId: Long): Flow<List<TipEntry>> = dao.entriesForAddress(addressId)

 /** Stack-group id → entry count, observed reactively. */
 fun stackSizes(): Flow<Map<Long, Int>> = dao.stackGroupSizes().map { sizes ->
        sizes.associate { it.groupId to it.size }
    }

 /** Reactive entry count for one stack group. */
 fun stackSize(groupId: Long): Flow<Int?> = dao.groupSize(groupId)

 suspend fun recordOfferTipReading(
  offerGroupId: Long,
  depth: Int,
  legCount: Int,
  combinedTotalCents: Int? = null,
  doorDashPayCents: Int? = null,
  basePayCents: Int? = null,
  combinedTipCents: Int? = null,
  candidateCents: List<Int> = emptyList(),
  seenAt: Long = System.currentTimeMillis(),
 ) {
  dao.recordOfferTipReading(
   offerGroupId,
   depth,
   legCount,
   combinedTotalCents,
   doorDashPayCents,
   basePayCents,
   combinedTipCents,
   candidateCents,
   seenAt,
  )
 }

 suspend fun offerTipReading(offerGroupId: Long): OfferTipReading? = dao.offerTipReading(offerGroupId)

 fun offerTipCandidates(offerGroupId: Long): Flow<List<OfferTipCandidate>> = dao.offerTipCandidatesFlow(offerGroupId)

 suspend fun assignOfferTipCandidate(candidateId: Long, pendingId: Long?) {
  dao.assignOfferTipCandidate(candidateId, pendingId)
 }

 suspend fun recordWaitPosition(
  waitSampleId: Long,
  latitude: Double,
  longitude: Double,
  speedMps: Float? = null,
  observedAt: Long = System.currentTimeMillis(),
  positionSource: String? = null,
  accuracyM: Float? = null,
 ) {
  dao.insertWaitPosition(
   WaitPosition(
    observedAt = observedAt,
    waitSampleId = waitSampleId,
    latitude = latitude,
    longitude = longitude,
    speedMps = speedMps,
    accuracyM = accuracyM,
    positionSource = positionSource,
   ),
  )
 }

 /**
  * Positions are grouped by wait sample id. A sample with no positions since the given time has no
  * key in the map.
  */
 fun waitPositionsSince(since: Long): Flow<Map<Long, List<WaitPosition>>> =
  dao.waitPositionsSince(since).map { positions -> positions.groupBy { it.waitSampleId } }

 suspend fun waitPositions(waitSampleId: Long): List<WaitPosition> = dao.positionsForWaitSample(waitSampleId)
 /**
  * Positions are read fresh for this spell on each call and are not cached.
  */
 suspend fun attributedWait(spell: WaitSample): List<WaitAttribution.Leg> = WaitAttribution.attribute(spell, dao.positionsForWaitSample(spell.id))
 fun confirmedReimbursementCents(fromDate: String, toDate: String): Flow<Int> = dao.confirmedReimbursementCents(fromDate,toDate)
 fun unconfirmedReimbursements(): Flow<List<Reimbursement>> = dao.unconfirmedReimbursements()
 fun reimbursements(): Flow<List<Reimbursement>> = dao.allReimbursementsFlow()
 suspend fun confirmReimbursement(id: Long, at: Long = System.currentTimeMillis()) { dao.confirmReimbursement(id,at) }
 suspend fun unconfirmReimbursement(id: Long) { dao.unconfirmReimbursement(id) }

 suspend fun recordReimbursement(date: String, amountCents: Int, seenAt: Long = System.currentTimeMillis()) {
  dao.recordReimbursement(date,amountCents,seenAt)
 }

 suspend fun deleteEntry(id: Long) { dao.deleteEntry(id) }
 /**
  * The cast to Int? sends the call to the nullable overload. Without it, this overload would call
  * itself forever.
  */
 suspend fun updateEntryTip(id: Long, tipCents: Int) = updateEntryTip(id, tipCents as Int?)

 /**
  * The entered amount passes through TipRecord, so the stored amount and the tipped flag are
  * always derived together.
  */
 suspend fun updateEntryTip(id: Long, tipCents: Int?) { TipRecord.fromEnteredAmount(tipCents).let { dao.updateEntryTip(id,it.amountCents,it.tipped) } }
 suspend fun updateEntryPay(id: Long, baseCents: Int?, peakCents: Int?) { dao.updateEntryPay(id, baseCents, peakCents) }

 suspend fun updateEntryMoney(
  id: Long,
  tipCents: Int?,
  baseCents: Int?,
  peakCents: Int?,
 ) {
  // A null amount means "not entered" and is allowed. A negative amount is rejected before
  // anything is written.
  require(listOf(tipCents, baseCents, peakCents).all { it == null || it >= 0 })
  val tip = TipRecord.fromEnteredAmount(tipCents)
  // The update must touch exactly one row. An unknown id makes this throw rather than fail
  // silently.
  check(dao.updateEntryMoney(id,tip.amountCents,tip.tipped,baseCents,peakCents)==1)
 }

 /** Address suggestions from the geocoder. */
 suspend fun suggestAddresses(query: String): List<GeoResult> = geocoder.lookup(query)

 /** One-shot fetch of an address. */
 suspend fun getAddress(id: Long): Address? = dao.getAddress(id)

 /** Deletes an address card. */
 suspend fun deleteAddress(id: Long) { dao.deleteAddress(id) }

 /** Updates a card's note and tags. */
 suspend fun updateAddressMeta(id: Long, note: String?, tags: String?) { dao.updateAddressMeta(id, note, tags) }

 /** Renames an address card. If the new text matches another card, this
  *  card's entries move there and this card is deleted. */
 suspend fun updateAddressText(id: Long, newDisplay: String) {
  val display = newDisplay.trim()
  // Text that is blank after trimming leaves the card unchanged.
  if (display.isEmpty()) return
  val normalized = normalize(display)
  val existing = dao.findByNormalized(normalized)
  // A card whose normalized text already belongs to itself is only updated in place. This covers a
  // rename that changes only case or spacing.
  if (existing == null || existing.id == id) {
   dao.updateAddress(id, display, normalized)
  } else {
   // Entries are moved before the source card is deleted. If the delete ran first, those entries
   // could be lost with the card.
   dao.reassignEntries(fromAddressId = id, toAddressId = existing.id)
   dao.deleteAddress(id)
  }
 }

 companion object {
  /** Sentinel used when a capture carried no address. */
  const val ADDRESS_NOT_CAPTURED = "(address not captured)"

  /**
   * 12 * 60 * 60 * 1000 = 43,200,000 ms, which is 12 hours. The Long suffix keeps the product out
   * of Int overflow for the larger windows, for example 96 hours = 345,600,000 ms.
   */
  const val CAPTURE_DEDUPE_WINDOW_MS = 12 * 60 * 60 * 1000L

  const val COMPLETION_MATCH_WINDOW_MS = 6 * 60 * 60 * 1000L

  private const val EARNINGS_BLOCK_CRUMB_KEYS = 64

  const val GIVEUP_MERGE_MILES = 2.0

  const val GIVEUP_MERGE_WINDOW_MS = 50 * 60 * 1000L

  const val MILES_PER_DEGREE_LAT = 69.0

  const val OFFER_DEDUPE_WINDOW_MS = 10 * 60 * 1000L

  /** Max gap for two stored readings to be grouped as one stacked offer. */
  const val OFFER_GROUP_TOLERANCE_MS = 5_000L

  const val OFFER_MILES_WINDOW_MS = 3 * 60 * 60 * 1000L

  const val PARK_SAME_SHEET_MS = 30 * 60 * 1000L
  const val PRUNE_RECORDED_WINDOW_MS = 2 * 60 * 60 * 1000L
  const val STACK_CLUSTER_MS = 90 * 60 * 1000L

  const val TIP_MATCH_WINDOW_MS = 96 * 60 * 60 * 1000L

  /**
   * This matches a lowercase prefix of 2 to 6 letters followed by at least 4 digits, covering the
   * whole string.
   */
  private val MERCHANT_CODE = Regex("^[a-z]{2,6}\\d{4,}$")
  /**
   * This matches a unit marker and its identifier, such as "Apt 4B" or "suite #12-A". The match
   * ignores case.
   */
  private val UNIT_IN_ADDRESS = Regex("\\b(?:apt|unit|ste|suite)[ /:#]*[\\w-]+", RegexOption.IGNORE_CASE)

  // Street-type word or abbreviation → full street-type word.
  private val STREET_TYPES: Map<String, String> = buildMap {
   // Each abbreviation must appear only once. A later put would silently overwrite an earlier
   // mapping.
   for ((full, abbreviations) in listOf(
    "court" to listOf("ct"),
    "road" to listOf("rd"),
    "drive" to listOf("dr"),
    "lane" to listOf("ln"),
    "boulevard" to listOf("blvd"),
    "trail" to listOf("trl"),
    "parkway" to listOf("pkwy", "pky"),
    "highway" to listOf("hwy"),
    "terrace" to listOf("ter", "terr"),
    "circle" to listOf("cir"),
    "place" to listOf("pl"),
    "square" to listOf("sq"),
    "street" to listOf("st"),
    "avenue" to listOf("ave", "av"),
   )) {
    // The full word maps to itself, so a lookup works for both the full form and any abbreviation.
    put(full, full)
    for (abbreviation in abbreviations) put(abbreviation, full)
   }
  }
 }
}
