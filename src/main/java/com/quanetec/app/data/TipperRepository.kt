package com.quanetec.app.data

import android.content.Context
import com.quanetec.app.capture.DeliveryCapture
import com.quanetec.app.capture.EarningsOffer
import com.quanetec.app.capture.OfferGroupTracker
import com.quanetec.app.capture.OfferParse
import com.quanetec.app.capture.OfferPay
import com.quanetec.app.capture.StoreName
import com.quanetec.app.capture.StoreTip
import com.quanetec.app.capture.SumMismatch
import com.quanetec.app.capture.ZoneReading
import java.util.Collections
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlin.text.Regex
import kotlin.text.RegexOption
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Repository over TipperDao; an address row is shared by every delivery logged with the same
 * normalized text, while each call adds its own entry.
 */
class TipperRepository(
    internal val dao: TipperDao,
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
        sizes.associate { it.groupId to it.deliveries }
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

    /**
     * Logs a delivery. Creates/links an Address by normalized text key, and always drops a
     * new timestamped TipEntry (visits accumulate per address).
     */
    suspend fun logDelivery(
        displayAddress: String,
        latitude: Double?,
        longitude: Double?,
        tipped: Boolean?,
        tipAmountCents: Int?,
        note: String?,
        timestamp: Long,
        miles: Double? = null,
        baseCents: Int? = null,
        peakCents: Int? = null,
        storeName: String? = null,
        offerGroupId: Long? = null,
        customerName: String? = null,
        platform: String? = null
    ): Long {
        // Trimming before normalizing keeps the stored display text and the lookup key built from
        // the same string.
        val display = displayAddress.trim()
        val normalized = normalize(display)
        // A lookup first avoids an insert attempt for addresses already known; coordinates of an
        // existing address are never updated here.
        val existing = dao.findByNormalized(normalized)
        val addressId = if (existing != null) {
            existing.id
        } else {
            val inserted = dao.insertAddressIgnore(
                Address(displayAddress = display, normalizedAddress = normalized, latitude = latitude, longitude = longitude)
            )
            if (inserted == -1L) {
                // The insert was ignored because the normalized address already exists; reuse it.
                dao.findByNormalized(normalized)?.id
                    ?: error("Failed to resolve address")
            } else {
                inserted
            }
        }

        // A declined tip is stored as zero cents; an unknown answer keeps a null amount.
        val resolvedTip = when (tipped) {
            true -> tipAmountCents
            // A false answer discards any amount passed in.
            false -> 0
            null -> null
        }

        dao.insertEntry(
            TipEntry(
                addressId = addressId,
                timestamp = timestamp,
                tipped = tipped,
                tipAmountCents = resolvedTip,
                note = note?.trim()?.ifEmpty { null },
                miles = miles,
                baseCents = baseCents,
                peakCents = peakCents,
                storeName = storeName?.trim()?.ifEmpty { null },
                offerGroupId = offerGroupId,
                customerName = tidyName(customerName),
                platform = platform ?: Platform.DOORDASH
            )
        )
        // Returns the address id, not the new entry id, so callers can link further data to the
        // address.
        return addressId
    }

    fun pendingCaptures(): Flow<List<PendingCapture>> = dao.pendingCaptures()

    fun readyCaptureCount(): Flow<Int> = dao.readyCaptureCount()

    fun pendingCount(): Flow<Int> = dao.pendingCount()

    // Records a captured delivery: merges it into a matching pending row when it
    // is the same delivery, otherwise inserts a new pending row.
    suspend fun recordCapture(raw: DeliveryCapture) {
        // The name is tidied first so every later customer comparison and stored name uses the
        // cleaned form.
        val capture = raw.copy(customerName = tidyName(raw.customerName))

        val displayAddress = capture.displayAddress.trim()
        val addressLine1 = capture.addressLine1.trim()
        // Without both address parts there is nothing to match on, so the capture is dropped
        // without any row written.
        if (displayAddress.isBlank() || addressLine1.isBlank()) return

        // Set before any dedup decision, so even captures skipped as duplicates still count as the
        // most recent drop-off seen.
        lastDropoffSeen = addressKeyOf(displayAddress) to System.currentTimeMillis()

        // Only captures from the last twelve hours are considered.
        val recentMillis = System.currentTimeMillis() - 43_200_000L
        // Only the first whitespace-separated token plus a space is used as a coarse database
        // filter, e.g. "123 Main St" gives "123 "; streetMatches then narrows the rows to the
        // actual street.
        val streetPrefix = addressLine1.split(Regex("\\s+")).first() + " "
        // Recent captures on the same street for the same customer.
        val candidates = dao.findRecentCapturesByAddress(streetPrefix, recentMillis, "doordash")
            .filter { streetMatches(it.displayAddress, addressLine1) }
            .filter { sameCustomer(it.customerName, capture.customerName) }

        if (capture.storeName.isNotBlank()) {
            // A pending row still awaiting its tip but with no store yet gets
            // this capture's store filled in.
            val withApt = candidates.firstOrNull {
                // Only a row with a blank store key that is still awaiting its tip takes this
                // store; the row's existing group and count win over the capture's, which only
                // fill gaps.
                it.storeKey.isBlank() && it.status == "awaiting_tip"
            }
            if (withApt != null) {
                dao.updatePending(
                    withApt.copy(
                        storeLabel = capture.storeName,
                        storeKey = capture.storeName,
                        offerGroupId = withApt.offerGroupId ?: capture.offerGroupId,
                        offerOrderCount = withApt.offerOrderCount ?: capture.offerOrderCount,
                    )
                )
                crumb("capture: store filled into blank pending row (group=" +
                    OfferGroupTracker.tag(withApt.offerGroupId ?: capture.offerGroupId) + ")")
                // This branch returns early, so siblings have to be backfilled here as well as
                // after the insert.
                backfillGroupSize(capture.offerGroupId, capture.offerOrderCount, recentMillis)
                return
            }
            val sameStoreAndAddress = candidates.filter {
                StoreName.matches(it.storeKey, capture.storeName)
            }
            // Same store + same address: a duplicate only when the offer batch agrees.
            if (sameStoreAndAddress.isNotEmpty()) {
                // A store and address match alone is not enough, because the same store can send
                // two orders to one address in separate offers; such captures drop through and may
                // still merge or insert.
                if (sameDeliveryByOffer(
                        sameStoreAndAddress.map { it.offerGroupId }, capture.offerGroupId)) {
                    // Refresh the stored rows from this frame (name, group, order count).
                    val update = duplicateFrameUpdate(
                        sameStoreAndAddress,
                        capture.customerName,
                        incomingGroup = capture.offerGroupId,
                        incomingOrderCount = capture.offerOrderCount,
                    )
                    for (row in update.rows) {
                        dao.updatePending(row)
                    }
                    // One crumb is logged per row whose placeholder name was replaced, so the log
                    // count matches the rows changed.
                    repeat(update.namesUpgraded) {
                        crumb("capture: customer name upgraded from placeholder")
                    }
                    if (update.groupFilled) {
                        crumb("capture: group filled into pending row (group=" +
                            OfferGroupTracker.tag(capture.offerGroupId) + ")")
                        backfillGroupSize(
                            capture.offerGroupId, capture.offerOrderCount, recentMillis)
                    }
                    crumb("capture: duplicate skipped (store+address match)")
                    return
                }
                crumb("capture: same store+address kept apart (different offer)")
            }
            // The same delivery seen again under a different label is merged
            // into the existing row.
            val sameDelivery = candidates.firstOrNull {
                sameDeliveryDespiteLabel(it, capture)
            }
            if (sameDelivery != null) {
                dao.updatePending(
                    sameDelivery.copy(
                        storeLabel = capture.storeName,
                        storeKey = capture.storeName,
                        customerName = betterName(sameDelivery.customerName, capture.customerName),
                        offerGroupId = sameDelivery.offerGroupId ?: capture.offerGroupId,
                        offerOrderCount = sameDelivery.offerOrderCount ?: capture.offerOrderCount,
                    )
                )
                crumb("capture: relabelled duplicate merged (same customer+address)")
                return
            }
        } else if (candidates.isNotEmpty()) {
            crumb("capture: duplicate skipped (blank store, address match)")
            return
        }

        val storeNote = if (capture.storeName.isBlank()) "blank" else "yes"
        val groupTag = OfferGroupTracker.tag(capture.offerGroupId)
        crumb("capture: pending inserted (store=$storeNote, group=$groupTag, orders=${capture.offerOrderCount ?: "?"})")
        dao.insertPending(
            PendingCapture(
                capturedAt = System.currentTimeMillis(),
                storeLabel = capture.storeName,
                storeKey = capture.storeName,
                customerName = capture.customerName,
                displayAddress = displayAddress,
                offerGroupId = capture.offerGroupId,
                offerOrderCount = capture.offerOrderCount,
            )
        )
        // Siblings in the same offer batch may still carry a smaller order count.
        backfillGroupSize(capture.offerGroupId, capture.offerOrderCount, recentMillis)
    }

    // Raises the order count of awaiting rows in this offer batch to the
    // group's known order count.
    private suspend fun backfillGroupSize(groupId: Long?, orderCount: Int?, recentMillis: Long) {
        // Counts below 2 say nothing about a stacked batch, so a single-order or unknown group
        // never rewrites its siblings.
        if (groupId == null || orderCount == null || orderCount < 2) return
        val awaiting = dao.findAllAwaiting(recentMillis, "doordash")
        var raised = 0
        for (row in awaiting) {
            // A null stored count is treated as 0, so a row with no count is always raised; rows
            // already at or above the group count are left as they are.
            if (row.offerGroupId == groupId && (row.offerOrderCount ?: 0) < orderCount) {
                dao.updatePending(row.copy(offerOrderCount = orderCount))
                raised++
            }
        }
        if (raised > 0) {
            crumb("capture: STACK confirmed (group=${OfferGroupTracker.tag(groupId)}, orders=$orderCount, siblings raised=$raised)")
        }
    }

    /**
     * Earnings passes carry the customer tip per order line, so a recorded row from the
     * last four days whose tip disagrees gets a tip update proposal. Combined-order
     * headers and lines without a tip are left out, as are lines blocked by a pending
     * capture for the same store.
     *
     * @return the differing rows, one compact description each ("row=12, direction=higher")
     */
    private suspend fun detectRecordedTipChanges(offers: List<EarningsOffer>): List<String> {
        val tipped = offers.filter { !isCombinedHeader(it.storeTitle) && it.customerTipCents != null }
        if (tipped.isEmpty()) return emptyList()
        // 345,600,000 ms is four days (4 × 24 × 3,600,000).
        val since = System.currentTimeMillis() - 345_600_000L
        val history = dao.entriesSince(since, "doordash")
        if (history.isEmpty()) return emptyList()
        // Read once before the loop, so every offer in this pass is checked against the same
        // pending list.
        val pendingNow = dao.pendingFor("doordash")
            .filter { it.capturedAt >= since }
        val now = System.currentTimeMillis()
        val diffs = mutableListOf<String>()
        for (offer in tipped) {
            val cents = offer.customerTipCents ?: continue // guarded by the filter above; smart-cast hedge
            val store = StoreName.normalize(offer.storeTitle)
            if (proposalBlockedByPending(store, pendingNow)) {
                crumb("earnings: proposal none (reason=pending_same_store)")
                continue
            }
            val look = recordedTipChange(store, cents, history)
            when (look) {
                is RecordedTipLook.NoMatch, is RecordedTipLook.Agrees -> { /* nothing to say */ }
                is RecordedTipLook.UnknownTip -> {
                    crumb("earnings: proposal none (reason=recorded_tip_unknown)")
                }
                is RecordedTipLook.Ambiguous -> {
                    crumb("earnings: proposal none (reason=ambiguous_store, rows=${look.count})")
                }
                is RecordedTipLook.Differs -> {
                    // The block check gets every non-header line, tipped or not, so it can weigh
                    // the offer against its neighbours in this pass.
                    val block = tipChangeBlock(
                        offer, look.row,
                        offers.filter { !isCombinedHeader(it.storeTitle) }
                    )
                    if (block != null) {
                        crumb("earnings: proposal none (row=${look.row.id}, reason=$block)")
                        continue
                    }
                    // Equal tips never reach here, since they come back as Agrees.
                    val direction = if (cents > look.recordedCents) "higher" else "lower"
                    // The row is listed as differing even when the proposal is not offered.
                    diffs += "row=${look.row.id}, direction=$direction"
                    val outcome = proposeTipUpdate(look.row.id, cents, now)
                    if (outcome == TipUpdateProposalOutcome.OFFERED) {
                        crumb("earnings: proposal offered (row=${look.row.id}, direction=$direction)")
                    } else {
                        crumb("earnings: proposal none (row=${look.row.id}, reason=${outcome.name.lowercase()})")
                    }
                }
            }
        }
        return diffs
    }

    /** Match the tips of the given offers and return how many matched; logs a pass summary when it changes. */
    suspend fun matchTips(offers: List<EarningsOffer>): Int {
        var resolved = 0
        var combinedSkipped = 0
        val blockedLines = linesBlockedByElimination(offers)
        offers.forEachIndexed { index, offer ->
            if (isCombinedHeader(offer.storeTitle)) {
                // Combined-orders header: record the same-store reading, then only a header
                // with at least two store tips is matched by [matchCombined].
                recordSameStoreReading(offer)
                // A header with fewer than two store tips is counted as skipped and marked
                // unmatched instead.
                if (offer.storeTips.size >= 2) resolved += matchCombined(offer)
                else { combinedSkipped++; markCombinedHeaderUnmatched(offer.storeTitle) }
                return@forEachIndexed
            }
            // Lines flagged by linesBlockedByElimination are skipped by index, so the offers list
            // must keep its order.
            if (index in blockedLines) return@forEachIndexed
            val cents = offer.customerTipCents ?: return@forEachIndexed
            reconcileOffer(offer)
            val store = StoreName.normalize(offer.storeTitle)
            // Passes never confirm on their own; autoConfirm is always false here.
            if (matchOneTip(store, cents, offer.basePayCents, offer.peakPayCents, offer.totalCents, autoConfirm = false)) {
                resolved++
            }
        }
        // Runs after the matching loop, so it reads rows as they stand once this pass's own
        // matches have been recorded.
        val recordedDiffs = detectRecordedTipChanges(offers)
        // The signature covers the offer count, match count, skipped headers and each differing
        // row, so a repeat pass with the same result writes no crumbs.
        val sig = "${offers.size}|$resolved|$combinedSkipped|${recordedDiffs.joinToString(",")}"
        if (sig != lastEarningsPassSig) {
            lastEarningsPassSig = sig
            crumb("earnings: pass (offers=${offers.size}, matched=$resolved, combinedSkipped=$combinedSkipped, recordedDiffs=${recordedDiffs.size})")
            recordedDiffs.forEach { crumb("earnings: recorded row differs ($it)") }
        }
        return resolved
    }

    /** Marks awaiting rows of the last four days whose store is one of the combined header's
     *  stores with the unmatched reason `combined_header`, so reports carry an explicit reason. */
    private suspend fun markCombinedHeaderUnmatched(header: String) {
        val stores = combinedHeaderStores(header)
        if (stores.isEmpty()) return
        // 345_600_000 ms is four days (4 × 86,400,000), so only awaiting rows from that window are
        // considered.
        val cutoff = System.currentTimeMillis() - 345_600_000L
        var marked = 0
        dao.findAllAwaiting(cutoff, "doordash").forEach { row ->
            if (row.unmatchedReason != null) return@forEach
            if (stores.none { storeMatches(row.storeKey, it) }) return@forEach
            dao.updatePending(row.copy(unmatchedReason = "combined_header"))
            marked++
        }
        if (marked > 0) crumb("earnings: combined header unfilled — reason recorded on $marked row(s)")
    }

    /** Logs a crumb when base + peak + tip doesn't add up to the offer total. Offers missing
     *  any of these components are skipped. */
    private fun reconcileOffer(offer: EarningsOffer) {
        val total = offer.totalCents ?: return
        val base = offer.basePayCents ?: return
        val tip = offer.customerTipCents ?: return
        val peak = offer.peakPayCents ?: return
        // For example, base 300 + peak 100 + tip 450 = 850 against a total of 900 logs a mismatch
        // of 50.
        val sum = base + peak + tip
        if (sum == total) return
        val mismatch = SumMismatch.of(total, sum, base, peak, listOf(tip))
        crumb("earnings: SUM MISMATCH ($mismatch)")
    }

    /** Indices (into [offers]) of same-store lines that elimination did not pick for an awaiting
     *  row. When elimination can't resolve, every line of that stack is returned and the row is
     *  marked unmatched. */
    private suspend fun linesBlockedByElimination(offers: List<EarningsOffer>): Set<Int> {
        val same = offers.withIndex().filter { !isCombinedHeader(it.value.storeTitle) }
        // With fewer than two non-combined lines there is nothing to disambiguate, so nothing is
        // blocked.
        if (same.size < 2) return emptySet()
        val cutoff = System.currentTimeMillis() - 345_600_000L
        val awaiting = dao.findAllAwaiting(cutoff, "doordash")
        if (awaiting.isEmpty()) return emptySet()
        val blocked = HashSet<Int>()
        awaiting.forEach { row ->
            val lines = same.filter { offer ->
                storeMatches(row.storeKey, StoreName.normalize(offer.value.storeTitle))
            }
            // A row matching zero or one line is not ambiguous and blocks nothing.
            if (lines.size < 2) return@forEach
            // Several awaiting rows for the same store: leave these lines alone.
            if (awaiting.count { storeMatches(it.storeKey, row.storeKey) } > 1) return@forEach
            val groupId = row.offerGroupId
            val siblings = groupId
                ?.let { dao.entriesForGroup(it) }
                ?: emptyList()
            val recent = dao.entriesSince(cutoff, "doordash")
            val history = eliminationHistory(row.storeKey, siblings, recent)
            val chosen = resolveByElimination(lines.map { (index, offer) ->
                PayLine(
                    index,
                    offer.customerTipCents ?: -1,
                    // Non-tip earnings: total minus tip.
                    offer.totalCents?.let { it - (offer.customerTipCents ?: 0) },
                )
            }, history)
            // Every line except the chosen one is blocked; with no choice, all of them are.
            blocked += lines.map { it.index }.filter { it != chosen }
            if (chosen == null) {
                // Only this row is parked, so other awaiting rows are left for their own pass.
                markSameStoreStackUnmatched(listOf(row))
                crumb("earnings: same-store lines=${lines.size} unresolved — parked, not guessed")
            } else crumb("earnings: same-store resolved by elimination (${lines.size} lines, ${siblings.size} in history)")
        }
        // Blocked indices are the union across all rows, so a line chosen for one row may still be
        // blocked by another row.
        return blocked
    }

    /** Records a tip reading for a same-store header offer, provided the matching awaiting rows
     *  share exactly one offer group. */
    private suspend fun recordSameStoreReading(offer: EarningsOffer) {
        if (!isSameStoreHeader(offer.storeTitle)) return
        val stores = combinedHeaderStores(offer.storeTitle)
        val cutoff = System.currentTimeMillis() - 345_600_000L
        val groups = dao.findAllAwaiting(cutoff, "doordash")
            .filter { storeMatches(it.storeKey, stores.first()) }
            .mapNotNull { it.offerGroupId }.distinct()
        // singleOrNull gives null for both zero and several groups, and the log below tells these
        // cases apart.
        val group = groups.singleOrNull()
        if (group == null) {
            crumb("earnings: same-store reading skipped (offer group ${if (groups.isEmpty()) "unknown" else "ambiguous"})")
            return
        }
        // A single store tip is not treated as a candidate list, so fewer than two tips record no
        // candidates.
        val tips = if (offer.storeTips.size >= 2) offer.storeTips.map { it.tipCents } else emptyList()
        val depth = readingDepth(offer)
        // Legs is the number of stores in the header; depth comes from readingDepth.
        recordOfferTipReading(group, depth, stores.size,
            offer.totalCents, offer.doorDashPayCents, offer.baseComponentCents, offer.customerTipCents, tips)
        crumb("earnings: same-store reading (legs=${stores.size}, depth=$depth, candidates=${tips.size}, tips=${offer.customerTipCents != null})")
    }

    // Tags one leftover leg of the given offer groups with the reason; returns (leftovers, tagged).
    suspend fun markUnassignedPending(groupIds: Set<Long>, reason: String): Pair<Int, Int> {
        if (groupIds.isEmpty()) return 0 to 0
        val now = System.currentTimeMillis()
        // The cutoff is four days in milliseconds, so only legs seen within that window count as
        // leftovers.
        val cutoff = now - 4 * 24 * 60 * 60_000L
        val leftovers = dao.findAllAwaiting(cutoff, "doordash").filter { it.offerGroupId in groupIds }
        // With nothing to tag, the leftovers are still counted so callers can tell "none found"
        // from "found but untagged".
        val leg = unassignLegToTag(leftovers) ?: return leftovers.size to 0
        dao.updatePending(leg.copy(unmatchedReason = reason))
        return leftovers.size to 1
    }

    // --- Internals ---

    private suspend fun markSameStoreStackUnmatched(rows: List<PendingCapture>) {
        var marked = 0
        for (row in rows) {
            // A reason that shouldRecordSameStoreReason rejects is left in place rather than
            // overwritten.
            if (!shouldRecordSameStoreReason(row.unmatchedReason)) continue
            dao.updatePending(row.copy(unmatchedReason = "same_store_stack"))
            marked++
        }
        if (marked > 0) {
            crumb("earnings: same-store stack — ${rows.size} rows awaiting, reason recorded on $marked")
        }
    }

    // Splits the offer's base and peak pay evenly across its store lines (the remainder going
    // to the first lines) and matches each line's tip; returns how many lines were filled.
    private suspend fun matchCombined(offer: EarningsOffer): Int {
        val n = offer.storeTips.size
        val contested = contestedSameStoreLines(offer.storeTips.map { StoreName.normalize(it.storeTitle) to it.tipCents })
        var filled = 0
        offer.storeTips.forEachIndexed { i, st ->
            val basePart = offer.basePayCents?.let { it / n + if (i < it % n) 1 else 0 }
            val peakPart = offer.peakPayCents?.let { it / n + if (i < it % n) 1 else 0 }
            // The total stays null when base pay is unknown, even if peak pay is present; a
            // missing peak counts as zero.
            val totalPart = basePart?.let { it + (peakPart ?: 0) + st.tipCents }
            if (matchOneTip(StoreName.normalize(st.storeTitle), st.tipCents, basePart, peakPart, totalPart, false)) filled++
        }
        crumb("earnings: combined offer split (lines=$n, filled=$filled, same-store differing=${contested.size})")
        return filled
    }

    // Under the return lock, holds the original delivery of a returned order in Review.
    suspend fun holdForReturn(store: String, street: String?, legSeenAt: Long): ReturnPay.Hold =
        returnLock.withLock {
            val now = System.currentTimeMillis()
            // Reading the pending rows inside the lock keeps a concurrent hold or rearm from
            // acting on the same snapshot.
            val pending = dao.pendingFor("doordash")
            val held = ReturnPay.holdPlan(pending, store, street, legSeenAt, now)
            if (held != null) {
                dao.updatePending(held)
                crumb("return: original delivery held in Review (street=${if (street == null) "no" else "yes"})")
                ReturnPay.Hold.HELD
            } else if (ReturnPay.alreadyHeld(pending, store, street, now)) {
                ReturnPay.Hold.ALREADY_HELD
            } else {
                val awaiting = pending.count { it.status == "awaiting_tip" }
                crumb("return: nothing held (awaiting=$awaiting, street=${if (street == null) "no" else "yes"})")
                ReturnPay.Hold.NOTHING_HELD
            }
        }

    // Under the return lock, passes each rearmable capture to rearm and returns how many there were.
    suspend fun rearmReturnHolds(rearm: (PendingCapture) -> Unit): Int =
        returnLock.withLock {
            val due = ReturnPay.rearmable(dao.pendingFor("doordash"), System.currentTimeMillis())
            // rearm runs while the lock is held, so it must not call back into holdForReturn or
            // rearmReturnHolds.
            due.forEach(rearm)
            due.size
        }

    /** Under the return lock, plans the pay sheet against pending and awaiting doordash
     * captures. An ordinary outcome matches the tips to stores; any other outcome writes
     * the plan's updates and parked inserts and reports whether it ends the leg. */
    suspend fun decidePaySheet(tips: List<StoreTip>, pay: OfferPay, hint: ReturnPay.Hint): SheetResult = returnLock.withLock {
        // A single timestamp serves both the awaiting window and the plan, keeping them
        // consistent.
        val now = System.currentTimeMillis()
        val jobs = dao.pendingFor("doordash")
        // Captures still awaiting return within the last six hours.
        val awaiting = dao.findAllAwaiting(now - 21_600_000L, "doordash")
        // Only the store name of the last dropoff is passed; its timestamp is not used here.
        val plan = ReturnPay.sheetPlan(jobs, awaiting, lastDropoffSeen?.first,
            tips.map { it.storeName to it.tipCents }, pay.baseCents, pay.peakCents, hint, now)
        if (plan.outcome.ordinary) {
            if (plan.outcome == ReturnPay.Outcome.OWN_SHEET) crumb("return: pay sheet is a later order's own (${plan.outcome.crumb})")
            // An ordinary outcome writes none of the plan's updates or inserts.
            return@withLock SheetResult(matchStoreTips(tips, pay), endsLeg = false)
        }
        // Updates are written first, then the parked inserts.
        plan.updates.forEach { dao.updatePending(it) }
        plan.inserts.forEach { dao.insertPending(it) }
        crumb("return: pay sheet ${plan.outcome.crumb} (tip lines=${tips.size}, nonzero=${tips.count { it.tipCents > 0 }}, base=${if (pay.baseCents > 0) "yes" else "no"}, parked=${plan.inserts.size}, updated=${plan.updates.size}, hint=${if (hint.live) "live" else "none"}, offer=${if (hint.offerFirstCents != null) "yes" else "no"})")
        // Other outcomes never match tips to stores and report no saved tips.
        SheetResult(SavedTips.NONE, endsLeg = plan.outcome.endsLeg)
    }

    // Stores a returned card capture, resolves its address and writes the matching
    // tip entry under a lock.

    /**
     * Returns null when the pending row is not a return capture, false when it is missing or no
     * save plan comes out, and otherwise the result of the entry insert. Early returns leave the
     * withLock block, so the lock is released.
     */
    suspend fun saveReturnCapture(
        id: Long, tipCents: Int?, baseCents: Int?, peakCents: Int?,
    ): Boolean? = returnLock.withLock {
        val capture = dao.getPending(id) ?: return false
        if (!ReturnPay.isReturnRow(capture)) return null          // not a return capture
        val plan = ReturnPay.savePlan(capture, tipCents, baseCents, peakCents) ?: return false

        val display = capture.displayAddress.trim()
        // Addresses are matched on the normalized form, so spelling variants of one display
        // address share a row.
        val normalized = normalize(display)
        val existing = dao.findByNormalized(normalized)
        val addressId = existing?.id ?: run {
            val newId = dao.insertAddressIgnore(
                Address(displayAddress = display, normalizedAddress = normalized)
            )
            // An ignored insert returns -1; the row already exists, so look it up again.
            if (newId != -1L) newId
            else dao.findByNormalized(normalized)?.id
                ?: error("Failed to resolve address")
        }

        val tipRecord = TipRecord.fromEnteredAmount(plan.tipCents)
        // The entry is dated by when the card was captured, not by when it is saved.
        val returnedAt = capture.capturedAt

        val saved = dao.insertEntryForPending(
            id,
            TipEntry(
                addressId = addressId,
                timestamp = returnedAt,
                tipped = tipRecord.tipped,
                tipAmountCents = tipRecord.amountCents,
                note = plan.note,
                miles = if (ReturnPay.isHeld(capture)) offerMilesFor(capture) else null,
                baseCents = plan.baseCents,
                peakCents = plan.peakCents,
                storeName = capture.storeLabel.trim().ifEmpty { null },
                offerGroupId = capture.offerGroupId,
                customerName = tidyName(capture.customerName),
                platform = capture.platform,
            )
        )
        // Only whether a tip was typed is logged, never the amount.
        crumb("return: card saved (saved=$saved, payOnly=${plan.payOnly}, tip=${if (plan.tipCents != null) "typed" else "unknown"})")
        return saved
    }

    /**
     * Applies the tip lines read from a DoorDash completion screen to the awaiting captures.
     * A single line is matched by store; several lines are either one customer's multi-order,
     * a DoubleDash from one address, or a stack paired line by line.
     */
    suspend fun matchStoreTips(tips: List<StoreTip>, pay: OfferPay?): SavedTips {
        if (tips.isEmpty()) return SavedTips.NONE
        // Only captures from the last 6 hours are candidates.
        val awaiting = dao.findAllAwaiting(System.currentTimeMillis() - 6 * 60 * 60_000L, "doordash")
        if (awaiting.isEmpty()) return SavedTips.NONE
        // A pay read without a base is treated as no pay at all.
        val offerPay = pay?.takeIf { it.baseCents > 0 }

        if (tips.size == 1) {
            val tip = tips[0]
            val candidates = awaiting
                .filter { storeMatches(it.storeKey, tip.storeName) }
                .ifEmpty {
                    // When no capture's store matches the tip's merchant name, fall back to the
                    // capture named by the last drop-off card. The merchant may show under a
                    // different name at completion.
                    listOfNotNull(relabelledCapture(awaiting, tip.storeName, lastDropoffSeen?.first))
                        .onEach { crumb("completion: merchant relabelled - matched by last drop-off card") }
                }
            if (candidates.isEmpty()) {
                val parked = parkUnmatchedTip(tip, offerPay)
                crumb("completion: no store match \u2014 ${parked.crumb}")
                return SavedTips.NONE
            }
            val capture = when (val choice = attributeSingleTip(candidates, lastDropoffSeen?.first)) {
                is Companion.SingleTipChoice.Sole -> {
                    crumb("completion: store matched (base=${if (offerPay == null) "no" else "yes"})")
                    choice.capture
                }
                is Companion.SingleTipChoice.ByLastCard -> {
                    crumb(
                        "completion: store matched by last drop-off card (${candidates.size} same-store awaiting, base=" +
                            "${if (offerPay == null) "no" else "yes"})"
                    )
                    choice.capture
                }
                // With several same-store captures and no deciding drop-off card, the tip is
                // parked rather than guessed, and every candidate stays awaiting.
                Companion.SingleTipChoice.Park -> {
                    markSameStoreStackUnmatched(candidates)
                    val parked = parkUnmatchedTip(tip, offerPay)
                    crumb("completion: same-store ambiguity \u2014 ${parked.crumb}, ${candidates.size} captures left awaiting")
                    return SavedTips.NONE
                }
            }
            // A delivery row is logged only when a base pay was read. After logging, the capture
            // is deleted so the same tip can't be applied twice.
            if (offerPay != null) {
                logDelivery(
                    capture.displayAddress, null, null, tip.tipCents > 0, tip.tipCents, null, capture.capturedAt,
                    offerMilesFor(capture), offerPay.baseCents, offerPay.peakCents, capture.storeLabel,
                    capture.offerGroupId, capture.customerName, capture.platform
                )
                dao.deletePending(capture.id)
                return SavedTips(1, 1, tip.tipCents)
            }
            // No usable pay: the tip is stored on the capture for review instead of logging a delivery.
            dao.updatePending(
                capture.copy(
                    tipCents = tip.tipCents,
                    tipMatchedAt = System.currentTimeMillis(),
                    status = "ready",
                )
            )
            return SavedTips.NONE
        }

        // Pickups belonging to this completion: within 90 minutes of the first awaiting capture.
        val newest = awaiting.first().capturedAt
        // Assumes awaiting is ordered newest first, so only pickups within 90 minutes before that
        // capture count toward this completion.
        val pickups = awaiting.filter { newest - it.capturedAt <= 90 * 60_000L }
        val addresses = pickups.map { addressKey(it.displayAddress) }.toSet()

        // Several tip lines from one store to one address are separate orders for one customer, so
        // each gets its own row. This check must come before the DoubleDash branch, which would
        // merge them into one row.
        if (addresses.size == 1 && sameStoreMultiOrder(tips)) {
            val orders = tips.size
            // The non-null assertion holds because the newest capture is always within its own
            // 90-minute window, so pickups is never empty.
            val latest = pickups.maxByOrNull { it.capturedAt }!!
            // Pay is split evenly across the orders. With no pay, the splits are computed from
            // zero but not logged.
            val baseSplit = OfferTipReading.evenSplit(offerPay?.baseCents ?: 0, orders)
            val peakSplit = OfferTipReading.evenSplit(offerPay?.peakCents ?: 0, orders)
            tips.forEachIndexed { index, tip ->
                logDelivery(
                    latest.displayAddress, null, null, tip.tipCents > 0, tip.tipCents,
                    "$orders orders for one customer \u2014 DoorDash pay split evenly", latest.capturedAt,
                    // Miles are only counted once, on the first order.
                    if (index == 0) offerMilesFor(latest) else null,
                    if (offerPay != null) baseSplit[index] else null,
                    if (offerPay != null) peakSplit[index] else null,
                    latest.storeLabel, latest.offerGroupId, latest.customerName, latest.platform
                )
            }
            // Every pickup in the window is removed, including captures that the tip lines didn't
            // account for one by one.
            for (capture in pickups) {
                dao.deletePending(capture.id)
            }
            crumb("completion: $orders orders for one customer saved as $orders rows (pickups=${pickups.size})")
            return SavedTips(orders, orders, tips.sumOf { it.tipCents })
        }

        if (addresses.size == 1) {
            // DoubleDash to one address: all tip lines go into a single row.
            val tipTotal = tips.sumOf { it.tipCents }
            val latest = pickups.maxByOrNull { it.capturedAt }!!
            // Store labels are joined in pickup order with blanks and repeats dropped. If all
            // labels are blank, the latest capture's label is used instead.
            val stores = pickups
                .sortedBy { it.capturedAt }
                .map { it.storeLabel.trim() }
                .filter { it.isNotEmpty() }
                .distinct()
                .joinToString(" + ")
            logDelivery(
                latest.displayAddress, null, null, tipTotal > 0, tipTotal, null, latest.capturedAt,
                offerMilesFor(latest), offerPay?.baseCents, offerPay?.peakCents,
                stores.ifEmpty { latest.storeLabel }, latest.offerGroupId, latest.customerName, latest.platform
            )
            for (capture in pickups) {
                dao.deletePending(capture.id)
            }
            crumb("completion: DoubleDash saved (tip lines=${tips.size}, pickups=${pickups.size})")
            return SavedTips(1, tips.size, tipTotal)
        }

        // Stack: tip lines are paired with captures by position.
        val ordered = pickups.sortedBy { it.capturedAt }
        // The group id is only passed to parked lines when every paired pickup shares one, and is
        // null otherwise.
        val offerGroupId = ordered.map { it.offerGroupId }.distinct().singleOrNull()
        val paired = pairStackTips(tips, ordered)
        val lines = tips.size
        // Two or more paired lines from the same store with different tips can't be told apart, so
        // their pairing rests only on position. This is only noted in the log, not parked.
        val contested = contestedSameStoreLines(tips.map { it.storeName to it.tipCents })
            .count { paired[it] != null }
        if (contested >= 2) {
            crumb("completion: same-store lines with different tips paired by position (lines=$contested)")
        }
        val saved = ArrayList<StoreTip>()
        // Each line gets an equal share of base and peak, with the leftover cents on the earliest
        // lines: base 1000 over 3 lines gives 334, 333, 333, so the shares always add back to the
        // full pay.
        tips.forEachIndexed { index, tip ->
            // Even split of the offer pay; the remainder cents go to the first lines.
            val linePay = if (offerPay != null) {
                OfferPay(
                    offerPay.baseCents / lines + (if (index < offerPay.baseCents % lines) 1 else 0),
                    offerPay.peakCents / lines + (if (index < offerPay.peakCents % lines) 1 else 0),
                )
            } else {
                null
            }
            val capture = paired[index]
            if (capture == null) {
                // Counts identical store-and-tip lines so the parked tip knows how many
                // look-alikes came in this completion.
                val sameLines = tips.count {
                    storeMatches(it.storeName, tip.storeName) && it.tipCents == tip.tipCents
                }
                val parked = parkUnmatchedTip(tip, linePay, offerGroupId, sameLines)
                crumb("completion: stack line, no capture \u2014 ${parked.crumb}")
            } else if (linePay != null) {
                logDelivery(
                    capture.displayAddress, null, null, tip.tipCents > 0, tip.tipCents,
                    "DoorDash pay split evenly across the stack", capture.capturedAt, offerMilesFor(capture),
                    linePay.baseCents, linePay.peakCents, capture.storeLabel, capture.offerGroupId,
                    capture.customerName, capture.platform
                )
                dao.deletePending(capture.id)
                saved.add(tip)
            } else {
                dao.updatePending(
                    capture.copy(
                        tipCents = tip.tipCents,
                        tipMatchedAt = System.currentTimeMillis(),
                        status = "ready",
                    )
                )
            }
        }
        crumb("completion: stack tip lines=${tips.size} saved=${saved.size}")
        // Only lines logged with pay are counted in the result.
        return SavedTips.of(saved)
    }

    /** Park a tip that matched no pending capture. A tip without a store is
     * not parked. Otherwise parkDecision, looking at the recent address-less
     * captures, decides whether this is the same sheet read again, whether
     * the pay of an existing row gets filled in, or whether a new ready row
     * is inserted. */
    private suspend fun parkUnmatchedTip(
        t: StoreTip, captured: OfferPay?, offerGroupId: Long? = null,
        sameSheetLines: Int = 1,
    ): ParkOutcome {
        val store = StoreName.normalize(t.storeName)
        // A store that normalizes to blank cannot be matched later, so the tip is dropped rather
        // than parked.
        if (store.isBlank()) return ParkOutcome.NO_STORE
        val now = System.currentTimeMillis()
        // Only address-less captures from the last 30 minutes are considered, e.g. at 12:40 rows
        // back to 12:10.
        val recent = dao.findRecentCapturesByAddress(ADDRESS_NOT_CAPTURED, now - PARK_SAME_SHEET_MS, "doordash")
        when (
            val decision = TipperRepository.parkDecision(
                recent, store, t.tipCents, offerGroupId,
                captured != null, sameSheetLines, now,
            )
        ) {
            ParkDecision.SameSheet -> return ParkOutcome.SAME_SHEET
            ParkDecision.Insert -> {}
            is ParkDecision.FillPay -> {
                dao.updatePending(
                    decision.row.copy(baseCents = captured?.baseCents, peakCents = captured?.peakCents),
                )
                return ParkOutcome.PAY_FILLED
            }
        }
        // Fresh timestamp taken after the suspending lookup, so capturedAt and updatedAt reflect
        // the insert time, not the earlier window start.
        val insertedAt = System.currentTimeMillis()
        dao.insertPending(PendingCapture(
            capturedAt = insertedAt,
            storeKey = store,
            storeLabel = store,
            customerName = null,
            displayAddress = ADDRESS_NOT_CAPTURED,
            tipCents = t.tipCents,
            baseCents = captured?.baseCents,
            peakCents = captured?.peakCents,
            status = "ready",
            offerGroupId = offerGroupId,
        ))
        return ParkOutcome.PARKED
    }

    /** Miles for a pending capture: from the offer for its store first, then
     * from its offer group - but only when that group is one delivery. */
    private suspend fun offerMilesFor(capture: PendingCapture): Double? {
        // Offers from the three hours before the capture.
        val offers = dao.recentOffersWithMiles(
            capture.capturedAt,
            capture.capturedAt - 3 * 60 * 60_000L,
            capture.platform,
        )
        // A blank store key cannot match an offer, so it goes straight to the group fallback.
        if (capture.storeKey.isNotBlank()) {
            offerMilesFrom(offers, capture.storeKey, capture.offerGroupId)?.let { return it }
        }
        // Group fallback: the group's miles belong to this capture only when
        // the group covers exactly one delivery.
        val group = capture.offerGroupId ?: return null
        val grouped = dao.deliveriesInGroup(group)
        val stillPending = dao.pendingInGroup(group)
        // Group miles go to this capture only when the group is one delivery; with more, a single
        // figure cannot be split, so distance stays unset instead of being copied to each.
        if (!groupIsOneDelivery(grouped, stillPending, capture.offerOrderCount)) {
            crumb("miles: offer covers more than one delivery - distance left unmeasured")
            return null
        }
        val avgMiles = offerMilesByGroup(offers, group)?.also {
            crumb("miles: store label disagreed with the offer - distance taken from the offer group")
        }
        return avgMiles
    }

    private fun sameDeliveryDespiteLabel(existing: PendingCapture, capture: DeliveryCapture): Boolean =
        Companion.sameDeliveryDespiteLabel(existing, capture)

    private fun isPlaceholderName(name: String): Boolean =
        Companion.isPlaceholderName(name)

    private fun addressKey(displayAddress: String): String =
        Companion.addressKeyOf(displayAddress)

    /** Match one earnings tip line to the single capture awaiting it for the
     * store. Lines that ReturnPay blocks fill nothing (crumbed once per store,
     * tip and reason). With autoConfirm the delivery is logged and the pending
     * row removed; otherwise the row gets the tip and pay and is marked ready.
     * Several awaiting rows for one store are marked unmatched instead. */
    private suspend fun matchOneTip(
        storeKey: String, tipCents: Int, base: Int?, peak: Int?, total: Int?,
        autoConfirm: Boolean,
    ): Boolean {
        if (storeKey.isBlank()) return false
        // Look back four days.
        val since = System.currentTimeMillis() - 4 * 24 * 60 * 60_000L
        val pending = dao.pendingFor("doordash")
        val entries = dao.entriesSince(since, "doordash")
        val block = ReturnPay.earningsBlock(storeKey, tipCents, pending, entries)
        if (block != null) {
            // HashSet.add is true only the first time, so each store, tip and reason is crumbed
            // once for the life of this repository, however often the same line is read again.
            if (earningsBlockCrumbed.add("$storeKey|$tipCents|$block")) {
                crumb("earnings: line fills nothing (reason=$block)")
            }
            return false
        }
        val awaiting = dao.findAllAwaiting(since, "doordash")
            .filter { storeMatches(it.storeKey, storeKey) }
        // Several awaiting rows for one store cannot be told apart by the tip alone, so none of
        // them is filled and all are marked unmatched below.
        if (awaiting.size <= 1) {
            // Zero awaiting rows means nothing to fill, and the line is reported as unmatched.
            val row = soleMatch(awaiting) ?: return false
            if (autoConfirm) {
                logDelivery(
                    row.displayAddress, null, null, tipCents > 0, tipCents, null, row.capturedAt,
                    baseCents = base,
                    peakCents = peak,
                    storeName = row.storeLabel,
                    offerGroupId = row.offerGroupId,
                    customerName = row.customerName,
                    platform = row.platform,
                )
                // The delivery is logged before the pending row is removed, so a failure between
                // the two leaves the row in place.
                dao.deletePending(row.id)
                return true
            }
            dao.updatePending(
                row.copy(
                    tipCents = tipCents,
                    baseCents = base,
                    peakCents = peak ?: row.peakCents,
                    totalCents = total,
                    tipMatchedAt = System.currentTimeMillis(),
                    status = "ready",
                    unmatchedReason = null,
                ),
            )
            return true
        }
        markSameStoreStackUnmatched(awaiting)
        return false
    }

    /** Set the tip, base and peak on a pending capture and mark it ready. */
    suspend fun setCaptureTip(id: Long, tipCents: Int?, baseCents: Int?, peakCents: Int?) {
        // A missing id is ignored, so a capture already confirmed or dismissed is left alone.
        val p = dao.getPending(id) ?: return
        dao.updatePending(p.copy(
            status = "ready",
            tipCents = tipCents, baseCents = baseCents, peakCents = peakCents,
            tipMatchedAt = System.currentTimeMillis(),
        ))
    }

    /** Log a pending capture as a delivery with its entered tip, then drop the
     * pending row. */
    suspend fun confirmCapture(id: Long) {
        val p = dao.getPending(id) ?: return
        val tip = TipRecord.fromEnteredAmount(p.tipCents)
        // Logging comes before the delete, so a failure while logging leaves the pending row in
        // place to confirm again.
        logDelivery(p.displayAddress, null, null, tip.tipped, tip.amountCents, null, p.capturedAt,
            miles = offerMilesFor(p), baseCents = p.baseCents, peakCents = p.peakCents,
            storeName = p.storeLabel, offerGroupId = p.offerGroupId,
            customerName = p.customerName, platform = p.platform)
        dao.deletePending(id)
    }

    /** Log a same-store-stack capture as tipped with an unknown amount, unless a tip
     * candidate of its offer is already assigned to it. Uses the stack's base when all
     * legs share one. Returns whether the capture was logged. */
    suspend fun confirmCaptureWithUnknownTip(id: Long): Boolean {
        val p = dao.getPending(id) ?: return false
        if (p.unmatchedReason != "same_store_stack") return false
        val offerId = p.offerGroupId ?: return false
        // A capture that already owns a tip candidate of its offer gets a real amount later, so
        // logging it now as an unknown tip would record it twice.
        if (dao.offerTipCandidates(offerId).any { it.assignedPendingId == id }) return false
        val reading = dao.offerTipReading(offerId)
        // Only a base shared by every leg is used: with per-leg bases of 500 and 500 the stack
        // base is 500, but with 500 and 650 there is no single value and the capture's own base is
        // kept.
        val stackBase = reading?.basePerLeg()?.distinct()?.singleOrNull()
        logDelivery(p.displayAddress, null, null, true, null, null, p.capturedAt,
            miles = offerMilesFor(p),
            baseCents = stackBase ?: p.baseCents, peakCents = p.peakCents,
            storeName = p.storeLabel, offerGroupId = p.offerGroupId,
            customerName = p.customerName, platform = p.platform)
        dao.deletePending(id)
        return true
    }

    /** Forget a pending capture. */
    suspend fun dismissCapture(id: Long) {
        dao.deletePending(id)
    }

    /** Clear DoorDash pending captures that already have a logged delivery at the same
     * address within two hours of the capture. Captures ReturnPay never prunes are kept.
     * Returns the number cleared. */
    suspend fun pruneRecordedCaptures(): Int {
        val pending = dao.pendingFor("doordash")
        // With no pending captures the delivery list is never loaded.
        if (pending.isEmpty()) return 0
        val deliveries = dao.allDeliveriesWithArea("doordash")
        // Two hours either side of the capture.
        val matchWindowMs = 7_200_000L
        var cleared = 0
        for (p in pending) {
            // These captures stay even when a matching delivery exists at the same address and
            // time.
            if (ReturnPay.neverPruned(p)) continue
            val key = addressKey(p.displayAddress)
            val recorded = deliveries.any {
                // Addresses are compared through addressKey, so differently written forms of one
                // address can still match.
                addressKey(it.displayAddress) == key &&
                    Math.abs(it.timestamp - p.capturedAt) <= matchWindowMs
            }
            if (recorded) {
                dao.deletePending(p.id)
                cleared++
            }
        }
        return cleared
    }

    fun mapPoints(since: Long): Flow<List<MapPoint>> = dao.mapPoints(since)

    // Delivery and offer views, narrowed to DoorDash.

    fun deliveriesWithArea(): Flow<List<AreaDelivery>> = dao.deliveriesWithArea("doordash")
    fun offerCount(): Flow<Int> = dao.offerCount("doordash")
    fun platinumOfferCount(): Flow<Int> = dao.platinumOfferCount("doordash")
    fun offersSince(since: Long): Flow<List<OfferCapture>> = dao.offersSince(since, "doordash")
    /** Offers for tip-by-base economics. */
    fun offerEconomics(): Flow<List<OfferCapture>> = dao.economicsOffers("doordash")

    // Zone wait-time samples.
    suspend fun recordZoneSample(z: ZoneReading, latitude: Double? = null, longitude: Double? = null) {
        dao.insertZoneSample(ZoneSample(capturedAt = System.currentTimeMillis(),
            waitLowMin = z.waitLowMin, waitHighMin = z.waitHighMin, inHotspot = z.inHotspot,
            latitude = latitude, longitude = longitude))
    }
    fun zoneByHour(since: Long): Flow<List<ZoneBucket>> = dao.zoneByHour(since)

    // --- Wait-time and zone recording ---

    /**
     * Save one completed waiting spell. `endedAt` is the actual end timestamp; `endedBy` records
     * what closed the spell.
     */
    suspend fun recordWaitSample(
        waitSeconds: Int,
        latitude: Double?,
        longitude: Double?,
        endedWhileWaiting: Boolean,
        zoneEstStartLowMin: Int?,
        zoneEstStartHighMin: Int?,
        zoneEstLastLowMin: Int?,
        zoneEstLastHighMin: Int?,
        zoneEstChanges: Int?,
        endedAt: Long?,
        spellStartedAt: Long?,
        endedBy: String?,
    ): Long {
        val now = System.currentTimeMillis()

        // Merge consecutive waiting spells into one logical wait. If the most recent sample
        // ended while waiting, was captured within the last 50 minutes and is at the same place,
        // this "new" spell is a continuation: grow that sample's wait time instead.
        if (endedWhileWaiting) {
            val latest = dao.mostRecentWaitSample()
            if (latest != null && latest.endedWhileWaiting &&
                now - latest.capturedAt <= 3_000_000L &&
                samePlace(latest.latitude, latest.longitude, latitude, longitude)) {
                // The merged wait is the sum of both spells. For example, 600 s already stored
                // plus 300 s now gives 900 s. capturedAt moves to now, so a further continuation
                // gets a fresh 50-minute window.
                dao.growWaitSample(latest.id, waitSeconds + latest.waitSeconds, now, endedAt)
                // Record the gap between the previous spell's end and this spell's start.
                val prevEndedAt = latest.endedAt
                // Without the previous spell's end time there is no anchor for the gap, so none is
                // recorded.
                val mergeStart = if (prevEndedAt != null)
                    WaitGap.mergeGapStart(prevEndedAt, dao.waitGapsForWaitSample(latest.id))
                else null
                // A gap is recorded only when the new spell starts at or after the merge point. A
                // start that is missing or earlier than that point yields no gap row.
                if (mergeStart != null && spellStartedAt != null && spellStartedAt >= mergeStart) {
                    dao.insertWaitGap(WaitGap(waitSampleId = latest.id, startAt = mergeStart, endAt = spellStartedAt, kind = "merge_gap"))
                }
                // A zone reading from this continuation can refine the sample's estimate.
                ZoneEstimateMerge.merge(
                    latest,
                    zoneEstStartLowMin,
                    zoneEstStartHighMin,
                    zoneEstLastLowMin,
                    zoneEstLastHighMin,
                    zoneEstChanges,
                )?.let { m ->
                    dao.setWaitSampleZoneEstimate(
                        latest.id,
                        m.startLow,
                        m.startHigh,
                        m.lastLow,
                        m.lastHigh,
                        m.changes,
                    )
                }
                // A merged spell returns the existing sample's id. Its endedBy argument is ignored
                // on this path.
                return latest.id
            }
        }
        // Reached for spells that did not end while waiting, when there is no recent sample, or
        // when the latest sample is too old or too far away.
        return dao.insertWaitSample(
            WaitSample(
                capturedAt = now,
                waitSeconds = waitSeconds,
                latitude = latitude,
                longitude = longitude,
                endedWhileWaiting = endedWhileWaiting,
                zoneEstStartLowMin = zoneEstStartLowMin,
                zoneEstStartHighMin = zoneEstStartHighMin,
                zoneEstLastLowMin = zoneEstLastLowMin,
                zoneEstLastHighMin = zoneEstLastHighMin,
                zoneEstChanges = zoneEstChanges,
                endedAt = endedAt,
                endedBy = endedBy,
            )
        )
    }

    suspend fun recordWaitGap(waitSampleId: Long, startAt: Long, endAt: Long?, kind: String): Long =
        dao.insertWaitGap(WaitGap(waitSampleId = waitSampleId, startAt = startAt, endAt = endAt, kind = kind))

    fun waitGapsSince(since: Long): Flow<List<WaitGap>> = dao.waitGapsSince(since)

    // Within two miles (flat-earth approximation) counts as the same place; missing coordinates
    // count as the same place too.
    private fun samePlace(lat1: Double?, lng1: Double?, lat2: Double?, lng2: Double?): Boolean {
        // When either point lacks coordinates the check always passes, so merging then depends
        // only on timing.
        if (lat1 == null || lng1 == null || lat2 == null || lng2 == null) return true
        val dLat = lat1 - lat2
        // Longitude degrees shrink with latitude, so they are scaled by the cosine of the mean
        // latitude. At 45° a 0.03° longitude difference is only about 0.021° of equivalent
        // distance.
        val dLng = (lng1 - lng2) * Math.cos(Math.toRadians((lat1 + lat2) / 2.0))
        // Degrees to miles at about 69 miles per degree, so the cutoff is roughly 2/69 ≈ 0.029
        // degrees. Example: 0.02° of latitude apart is about 1.38 miles, which counts as the same
        // place.
        return kotlin.math.sqrt(dLat * dLat + dLng * dLng) * 69.0 <= 2.0
    }

    fun zoneSamplesSince(since: Long): Flow<List<ZoneSample>> = dao.zoneSamplesSince(since)
    fun waitSamplesSince(since: Long): Flow<List<WaitSample>> = dao.waitSamplesSince(since)
    fun engagedSince(since: Long): Flow<List<EngagedSegment>> = dao.engagedSince(since)
    // DoorDash deliveries only.
    fun deliveryQualifyingSince(since: Long): Flow<Int> = dao.qualifyingSince(since, platform = "doordash")
    // DoorDash-only.
    fun forecastDeliveries(since: Long): Flow<List<ForecastDelivery>> =
        dao.forecastDeliveries(since, platform = "doordash")

    /** Wait exposure since [since]; not filtered by app. */
    fun forecastWaitExposure(since: Long): Flow<List<ForecastWaitExposure>> =
        dao.forecastWaitExposure(since)

    /** DoorDash delivery timestamps since [since]. */
    fun deliveryTimestampsSince(since: Long): Flow<List<Long>> =
        dao.deliveryTimestampsSince(since, platform = "doordash")

    // Offer captures since [since] by speed at capture, DoorDash only; unknown-speed rows are
    // returned separately.
    fun drivingOffersSince(since: Long, minSpeedMps: Double): Flow<List<OfferCapture>> =
        dao.drivingOffersSince(since, minSpeedMps, platform = "doordash")
    fun waitingOffersSince(since: Long, minSpeedMps: Double): Flow<List<OfferCapture>> =
        dao.waitingOffersSince(since, minSpeedMps, platform = "doordash")
    fun unknownSpeedOffersSince(since: Long): Flow<List<OfferCapture>> =
        dao.unknownSpeedOffersSince(since, platform = "doordash")

    // Watch state for an address, looked up by street prefix.
    suspend fun warnStateFor(street: String): AddressWarning? =
        warnLookupKey(street)?.let { dao.addressWarningByPrefix("$it%") }

    suspend fun setWarnOnOffer(addressId: Long, warn: Boolean) {
        dao.setWarnOnOffer(addressId, warn)
    }

    /**
     * Manually flag a displayed offer address to watch (warn on offer). Adds the Address row if
     * it has none, then sets warnOnOffer=true. No-op (returns null) when the text is not an address
     * shape. Idempotent: re-flagging an existing watched address just re-asserts it. Returns the
     * address id, or null if skipped.
     */
    suspend fun flagAddressFromOffer(displayStreet: String): Long? {
        val street = displayStreet.trim()
        // An address shape is a leading house number, one space, then a non-space character, as in
        // "12 Main".
        if (!street.contains(Regex("""^\d+ \S"""))) return null
        val normalized = normalize(street)
        // The watch lookup matches by street prefix, so an address already stored under a longer
        // street string is reused rather than inserted again.
        val existing = warnStateFor(street)
        val id = existing?.addressId ?: run {
            val inserted = dao.insertAddressIgnore(
                Address(displayAddress = street, normalizedAddress = normalized, warnOnOffer = true)
            )
            // insertAddressIgnore returns -1 when a row with this key already exists, so the
            // existing row is looked up by its normalized form. If that lookup also fails, the
            // flag is skipped.
            if (inserted != -1L) inserted else (dao.findByNormalized(normalized)?.id ?: return null)
        }
        dao.setWarnOnOffer(id, true)
        return id
    }

    /**
     * No-tip stats for an offer's street, matched by address key prefix. Null unless the street
     * looks like an address and has at least one no-tip.
     */
    suspend fun noTipperFor(street: String): NoTipperStat? {
        val key = addressKey(street)
        // The same address-shape check is applied to the key rather than the raw street, because
        // the prefix match below depends on the key's form.
        if (!key.contains(Regex("""^\d+ \S"""))) return null
        val stats = dao.addressStatsByPrefix("$key%") ?: return null
        // Stats that exist but have zero no-tips are treated the same as having no stats.
        return stats.takeIf { it.noTipCount > 0 }
    }

    /** Open a new engaged segment; endedAt starts equal to startedAt. [offerGroupId] tags the
     *  row when given. */
    suspend fun beginEngagedSegment(startedAt: Long, offerGroupId: Long? = null): Long =
        dao.insertEngagedSegment(
            EngagedSegment(startedAt = startedAt, endedAt = startedAt, miles = 0.0, offerGroupId = offerGroupId)
        )

    /**
     * Refines a stored engaged segment in place. A 0 id extends nothing. The time range is the union
     * of both, miles keep the bigger figure, base and peak pay fall back to the stored value when the
     * new one is not positive, and an existing offer-group link is kept.
     */
    suspend fun extendEngagedSegment(
        id: Long, startedAt: Long, endedAt: Long, miles: Double,
        baseCents: Int, peakCents: Int, offerGroupId: Long?,
    ) {
        // The stored row is read first so each field can be merged; if no row exists, the new
        // values are written as given.
        if (id == 0L) return
        val current = dao.engagedSegmentById(id)
        dao.updateEngagedSegment(
            EngagedSegment(
                id = id,
                startedAt = minOf(startedAt, current?.startedAt ?: startedAt),
                endedAt = maxOf(endedAt, current?.endedAt ?: endedAt),
                miles = maxOf(miles, current?.miles ?: miles),
                baseCents = if (baseCents > 0 || current == null) baseCents else current.baseCents,
                peakCents = if (peakCents > 0 || current == null) peakCents else current.peakCents,
                offerGroupId = current?.offerGroupId ?: offerGroupId,
            ),
        )
    }

    suspend fun beginDashSession(startedAt: Long, startReason: String = "observed"): Long {
        // Close any sessions still open before starting a new one.
        closeAbandonedDashes()
        return dao.insertDashSession(
            DashSession(
                startedAt = startedAt,
                endedAt = startedAt,
                lastSeenAt = startedAt,
                startReason = startReason,
            ),
        )
    }

    // Returns whether an open session was updated.
    suspend fun extendDashSession(
        id: Long,
        endedAt: Long,
        lastSeenAt: Long,
        idleMiles: Double,
        deliveryMiles: Double,
        pausedMiles: Double,
    ): Boolean {
        if (id == 0L) return false
        return dao.extendOpenDashSession(
            id, endedAt, lastSeenAt, idleMiles, deliveryMiles, pausedMiles,
        ) > 0
    }

    suspend fun endDashSession(
        id: Long,
        reason: String,
        endedAt: Long? = null,
        lastSeenAt: Long? = null,
        idleMiles: Double = 0.0,
        deliveryMiles: Double = 0.0,
        pausedMiles: Double = 0.0,
        vouched: Boolean = false,
    ) {
        if (id == 0L) return
        // When vouched with an end time, the given values are written as the closing values in one
        // call, and the extend-then-close path below is skipped.
        if (vouched && endedAt != null) {
            val audited = lastSeenAt ?: endedAt
            dao.closeDashSessionWithValues(
                id, reason, endedAt, audited, idleMiles, deliveryMiles, pausedMiles,
            )
            return
        }
        // Without vouching, values only go through the open-session update, which reports false
        // for a closed or missing session, so a closed session keeps its figures; the close then
        // runs either way.
        if (endedAt != null) {
            extendDashSession(
                id, endedAt, lastSeenAt ?: endedAt, idleMiles, deliveryMiles, pausedMiles,
            )
        }
        dao.closeDashSession(id, reason)
    }

    suspend fun closeAbandonedDashes(): Int {
        val openSessions = dao.openDashSessions()
        for (session in openSessions) {
            dao.closeDashSession(session.id, "abandoned")
        }
        return openSessions.size
    }

    /**
     * The last open session is returned; beginDashSession closes others before opening one, so
     * normally there is only one.
     */
    suspend fun openDashSession(): DashSession? = dao.openDashSessions().lastOrNull()

    fun dashMileageSince(since: Long): Flow<DashMileage> = dao.dashMileageSince(since)

    fun dashSessionsSince(since: Long): Flow<List<DashSession>> = dao.dashSessionsSince(since)

    /**
     * Proposals are keyed by entry and amount, so repeated sightings of one amount yield a single
     * decision.
     */

    /**
     * Register that [source] showed [proposedCents] as the tip on an existing entry.
     *
     * Returns early for a missing row, an unknown recorded tip, a matching amount, or an
     * amount already decided or already offered; otherwise supersedes any outstanding
     * offered proposal for the same row and offers a new one.
     */
    suspend fun proposeTipUpdate(
        tipEntryId: Long,
        proposedCents: Int,
        seenAt: Long,
        source: String = TipUpdateProposal.SOURCE_EARNINGS,
    ): TipUpdateProposalOutcome {
        val entry = dao.entryById(tipEntryId) ?: return TipUpdateProposalOutcome.NO_SUCH_ROW
        val recorded = entry.tipAmountCents
            ?: return TipUpdateProposalOutcome.RECORDED_TIP_UNKNOWN
        if (recorded == proposedCents) return TipUpdateProposalOutcome.AGREES
        // Duplicate checks run after the agreement check, so an amount equal to the recorded tip
        // never reaches the proposal table.
        if (dao.decidedProposalCount(tipEntryId, proposedCents) > 0) {
            return TipUpdateProposalOutcome.ALREADY_DECIDED
        }
        if (dao.offeredProposalCount(tipEntryId, proposedCents) > 0) {
            return TipUpdateProposalOutcome.ALREADY_OFFERED
        }
        // A different amount replaces the pending one.
        dao.supersedeOfferedProposals(tipEntryId, seenAt)
        dao.insertTipUpdateProposal(
            TipUpdateProposal(
                tipEntryId = tipEntryId,
                proposedCents = proposedCents,
                recordedCents = recorded,
                source = source,
                seenAt = seenAt,
            ),
        )
        return TipUpdateProposalOutcome.OFFERED
    }

    /**
     * Apply a live proposal to its entry's tip; a proposal whose recorded amount no longer
     * matches the entry is marked superseded.
     */
    suspend fun confirmTipUpdate(proposalId: Long, at: Long = System.currentTimeMillis()): TipUpdateApplyOutcome {
        val proposal = dao.tipUpdateProposal(proposalId) ?: return TipUpdateApplyOutcome.GONE
        // A proposal already declined, superseded or applied cannot be confirmed again.
        if (!proposal.isLive) return TipUpdateApplyOutcome.GONE
        val entry = dao.entryById(proposal.tipEntryId) ?: return TipUpdateApplyOutcome.GONE
        // The proposal captured the tip it was measured against; if the entry changed since,
        // applying would overwrite a newer value, so it is closed as superseded instead.
        if (entry.tipAmountCents != proposal.recordedCents) {
            dao.resolveTipUpdateProposal(proposalId, "superseded", at)
            return TipUpdateApplyOutcome.STALE
        }
        // The apply step can still fail if the proposal was resolved between the checks above and
        // this write, which is reported as gone.
        return if (dao.applyTipUpdateProposal(proposalId, proposal.tipEntryId, proposal.proposedCents, at)) {
            TipUpdateApplyOutcome.APPLIED
        } else {
            TipUpdateApplyOutcome.GONE
        }
    }

    /** Mark a proposal declined; true if a row was updated. */
    suspend fun declineTipUpdate(proposalId: Long, at: Long = System.currentTimeMillis()): Boolean =
        dao.resolveTipUpdateProposal(proposalId, "declined", at) > 0

    /** Live proposals for review, as the DAO selects and orders them. */
    fun liveTipUpdateProposals(): Flow<List<TipUpdateProposalView>> = dao.liveTipUpdateProposals()

    /** Live proposal count. */
    fun liveTipUpdateProposalCount(): Flow<Int> = dao.liveTipUpdateProposalCount()

    /**
     * Merge a store-location observation into the location data. Returns an outcome naming
     * what happened — no usable store name, no address, a first recording, or a merge.
     */
    suspend fun recordStoreLocation(
        storeName: String,
        address: String,
        observedAt: Long,
        latitude: Double? = null,
        longitude: Double? = null,
    ): StoreLocationOutcome {
        val identity = StoreLocation.identityOf(storeName, address)
            ?: return if (StoreName.key(storeName).isBlank()) {
                StoreLocationOutcome.NO_STORE
            } else {
                StoreLocationOutcome.NOT_AN_ADDRESS
            }
        val (nameKey, addressKey) = identity
        // Coordinates count only as a pair; a lone latitude or longitude leaves the source null.
        val hasCoordinates = latitude != null && longitude != null
        val existing = dao.storeLocation(nameKey, addressKey)
        return if (existing == null) {
            dao.insertStoreLocation(
                StoreLocation(
                    storeKey = nameKey,
                    addressKey = addressKey,
                    storeName = StoreName.normalize(storeName),
                    displayAddress = address.trim(),
                    latitude = latitude,
                    longitude = longitude,
                    locationSource = if (hasCoordinates) "observed" else null,
                    firstSeenAt = observedAt,
                    lastSeenAt = observedAt,
                    observations = 1,
                ),
            )
            StoreLocationOutcome.RECORDED
        } else {
            // Merging is left to the stored row, which receives the raw name and address rather
            // than the keys.
            dao.updateStoreLocation(existing.mergedWith(storeName, address, observedAt, latitude, longitude))
            StoreLocationOutcome.UPDATED
        }
    }

    /** All locations recorded for a store. */
    suspend fun storeLocationsFor(storeName: String): List<StoreLocation> =
        dao.storeLocationsFor(StoreName.key(storeName))

    /** Live store-location data. */
    fun locatedStores(): Flow<List<StoreLocation>> = dao.locatedStores()

    /**
     * Geocodes saved store-location rows that lack coordinates. Results outside the
     * market are rejected. Returns the number of rows updated.
     */
    suspend fun geocodeMissingStoreLocations(): Int {
        val pending = dao.storeLocationsMissingCoords()
        // Returns before loading addresses, so nothing is read or logged when there is no work.
        if (pending.isEmpty()) return 0
        // Coordinates of known addresses define the market that [StoreGeocodeGate] checks against.
        val market = dao.allAddresses().mapNotNull { a ->
            val lat = a.latitude; val lng = a.longitude
            if (lat != null && lng != null) lat to lng else null
        }
        var done = 0
        var outOfMarket = 0
        for (loc in pending) {
            val result = geocoder.lookup(loc.displayAddress).firstOrNull()
            // Rows with no result or missing coordinates are neither counted as done nor as out of
            // market, so they stay pending for a later run.
            if (result?.latitude != null && result.longitude != null) {
                if (StoreGeocodeGate.accepts(loc.displayAddress, result.latitude, result.longitude, market)) {
                    dao.updateStoreLocationCoords(loc.id, result.latitude, result.longitude, "geocoded")
                    done++
                } else {
                    outOfMarket++   // rejected by the market gate; the row is left unchanged
                }
            }
        }
        crumb("store geo: geocoded=$done, out_of_market=$outOfMarket, pending=${pending.size}")
        return done
    }
    // ---------- Activity / tips ----------

    /** DoorDash tip statistics since [since]. */
    fun tipTotals(since: Long): Flow<TipTotals> =
        dao.tipTotals(since, "doordash")

    /** The best DoorDash tip seen between [since] and [before]. */
    fun bestTipBetween(since: Long, before: Long): Flow<Int?> =
        dao.bestTipBetween(since, before, "doordash")

    // ---------- Zones ----------

    /** All zones. */
    fun zones(): Flow<List<Zone>> = dao.zones()

    /** The zone currently in use. */
    fun activeZone(): Flow<Zone?> = dao.activeZone()

    /** Vertices of the active zone. */
    fun zoneVertices(): Flow<List<ZoneVertex>> = dao.activeZoneVertices()

    fun verticesForZone(zoneId: Long): Flow<List<ZoneVertex>> = dao.verticesForZone(zoneId)

    /** Creates a named zone; a blank name falls back to "Zone". */
    suspend fun createZone(name: String): Long {
        val id = dao.insertZone(
            Zone(name = name.trim().ifBlank { "Zone" }),
        )
        // The first zone becomes the active one.
        if (dao.zoneCount() == 1) setActiveZone(id)
        return id
    }

    suspend fun renameZone(id: Long, name: String) {
        dao.renameZone(id, name.trim().ifBlank { "Zone" })
    }

    /** Deletes a zone's vertices and the zone row. When no zone is active
     *  afterwards, the first remaining zone is activated. */
    suspend fun deleteZone(id: Long) {
        dao.deleteVerticesForZone(id)
        dao.deleteZone(id)
        // A deleted active zone leaves no active row; only then is a replacement chosen, so
        // deleting an inactive zone never changes which zone is active.
        if (dao.activeZoneId() == null) {
            dao.firstZoneId()?.let { setActiveZone(it) }
        }
    }

    suspend fun setActiveZone(id: Long) {
        // Clearing first keeps at most one zone flagged active; marking before clearing would
        // unset the new one too.
        dao.clearActiveZones()
        dao.markActiveZone(id)
    }

    /** Replaces a zone's outline. An empty list just clears it. */
    suspend fun saveZoneVertices(zoneId: Long, points: List<Pair<Double, Double>>) {
        // Old vertices are removed before inserting, so a shorter outline leaves no stale higher
        // ordinals behind.
        dao.deleteVerticesForZone(zoneId)
        if (points.isEmpty()) return
        // Ordinals follow list order starting at 0, e.g. three points get ordinals 0, 1, 2.
        dao.insertVertices(
            points.mapIndexed { i, (lat, lng) ->
                ZoneVertex(zoneId = zoneId, ordinal = i, latitude = lat, longitude = lng)
            },
        )
    }

    /**
     * Replaces the active zone's outline.
     * Creates a default active zone when none is active yet.
     */
    suspend fun saveZone(points: List<Pair<Double, Double>>) {
        // When the active zone is missing, the new zone is inserted already flagged active, so no
        // setActiveZone call is needed.
        val zoneId = dao.activeZoneId() ?: dao.insertZone(
            Zone(name = "My zone", active = true),
        )
        saveZoneVertices(zoneId, points)
    }

    /** Thrown when the current data couldn't be saved before it would have been replaced. */
    class NotSavedFirst : IllegalStateException("couldn't save a copy of Tipper's current data first. Nothing changed.")

    /** What an import or restore put back. */
    data class RestoreSummary(
        val entries: Int,
        val settingsRestored: List<String>,
        val droppedOrphans: Int,
        val quarantined: Int,
        val demoUnsettled: Boolean = false,
    )

    suspend fun deliveryCount() = dao.entryCount()

    /** Snapshot all captured data as a JSON string. */
    suspend fun exportJson(context: Context): String =
        BackupCodec.toJson(exportData(context))

    suspend fun exportData(context: Context): BackupData =
        dao.snapshotAll().copy(settings = AppSettings.capture(context))

    suspend fun clearAllData(context: Context): Boolean =
        BackupSafety.asOneUnit {
            /**
             * The save must come before the clear so a failed save leaves the data untouched.
             */
            saveBeforeReplace(context)

            dao.clearCapturedData()

            /**
             * Runs only after the captured data has been cleared.
             */
            AutoBackup.settleDemo(context)
        }

    // Only a forced save or a loaded demo gets a copy written before the data is replaced.
    private suspend fun saveBeforeReplace(context: Context, force: Boolean = false) {
        // A copy is written only when forced or while demo data is live; otherwise the data is
        // replaced without a copy.
        if (!force && !AutoBackup.isDemoLoaded(context)) {
            AutoBackup.hasFolder(context)
            return
        }
        val data = exportData(context)
        // Throwing here stops the surrounding unit before any clear or replace runs, so the live
        // data stays as it was.
        if (!AutoBackup.saveBeforeReplace(context, BackupCodec.toJson(data), data, force)) {
            throw NotSavedFirst()
        }
    }

    /**
     * Validate and restore a JSON snapshot, REPLACING all current data. Returns the restore summary,
     * or null if the JSON isn't a valid Tipper backup (nothing is changed in that case).
     *
     * Restore a backup given as JSON: parse it to a [BackupData] snapshot, save
     * the current data first, then replace it via [restoreFrom]. The returned
     * summary also reports whether the demo state could be settled.
     */
    suspend fun importJson(
        context: Context,
        json: String,
        restoringKeptCopy: Boolean = false,
    ): RestoreSummary? = BackupSafety.asOneUnit {
        // Parse before the pre-restore write, so a file that fails to parse
        // leaves the current data untouched.
        val data = BackupCodec.fromJson(json) ?: return@asOneUnit null
        // Runs only after a successful parse, so the current data is saved before restoreFrom
        // overwrites it.
        saveBeforeReplace(context, restoringKeptCopy)
        val imported = restoreFrom(context, data)
        // Settling runs after the restore; a failed settle still returns the import summary, only
        // flagged demoUnsettled.
        val settled = AutoBackup.settleDemo(context)
        imported.copy(demoUnsettled = !settled)
    }

    /** Drop orphaned rows from a validated backup, then replace all current data with it. */
    private suspend fun restoreFrom(context: Context, parsed: BackupData): RestoreSummary {
        // Orphaned rows are removed before the replace so every stored row has its parent; the
        // dropped and quarantined counts go into the summary.
        val (data, droppedOrphans, quarantined) = BackupSafety.dropOrphans(parsed)

        dao.replaceAll(
            addresses = data.addresses,
            entries = data.entries,
            pendings = data.pendings,
            offers = data.offers,
            zoneSamples = data.zoneSamples,
            waitSamples = data.waitSamples,
            vertices = data.vertices,
            zones = data.zones,
            engagedSegments = data.engagedSegments,
            reimbursements = data.reimbursements,
            waitPositions = data.waitPositions,
            offerTipReadings = data.offerTipReadings,
            offerTipCandidates = data.offerTipCandidates,
            dashSessions = data.dashSessions,
            tipUpdateProposals = data.tipUpdateProposals,
            storeLocations = data.storeLocations,
            seenOffers = data.seenOffers,
            waitGaps = data.waitGaps,
            weekPayLines = data.weekPayLines,
            weekSummaryRows = data.weekSummaryRows,
        )
        return RestoreSummary(
            entries = data.entries.size,
            settingsRestored = AppSettings.apply(context, data.settings),
            droppedOrphans = droppedOrphans,
            quarantined = quarantined,
            )
    }

    /**
     * Load the sample data (replacing current data). Snapshots the REAL data first so it can be
     * restored later via restoreRealData.
     */
    internal suspend fun loadDemoData(context: Context): BackupSafety.DemoLoad =
        BackupSafety.asOneUnit {
            // Whether demo data was already marked as loaded before this attempt.
            val wasAlreadyMarked = AutoBackup.isDemoLoaded(context)
            // This export is what guardedDemoLoad hands to writeBundle, so the snapshot holds the data
            // from before the demo.
            val data = exportData(context)
            // The current data is snapshotted first; the demo data only replaces it
            // through the guarded load.
            BackupSafety.guardedDemoLoad(
                current = data,
                snapshot = { snapshot ->
                    AutoBackup.snapshotBeforeDemo(context, BackupCodec.toJson(snapshot), snapshot)
                },
                replace = {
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

    fun hasRealDataSnapshot(context: Context): Boolean = AutoBackup.beforeDemoBackup(context) != null

    /** True while a data change holds the live database. */
    val dataChangeInFlight: Flow<Boolean> get() = BackupSafety.DATA_CHANGES.inFlight

    /** Whether the live database is an unsaved demo. */
    fun isDemoLoaded(context: Context): Boolean = AutoBackup.isDemoLoaded(context)

    /** Put the saved REAL data back. Null if no snapshot exists. */
    suspend fun restoreRealData(context: Context): RestoreSummary? =
        BackupSafety.asOneUnit {
            // Without a before-demo backup nothing is saved or replaced.
            val file = AutoBackup.beforeDemoBackup(context) ?: return@asOneUnit null
            val data = BackupCodec.parse(file.readText())
            // Save the current (demo) data before it is replaced.
            saveBeforeReplace(context)
            val summary = restoreFrom(context, data)
            // The restore is kept even if settling fails; demoUnsettled reports it.
            val settled = AutoBackup.settleDemo(context)
            summary.copy(demoUnsettled = !settled)
        }

    /**
     * Record what the app just read in a captured offer. If the same offer was already captured in the
     * last ten minutes, only its rider fields are filled in.
     */
    suspend fun recordOffer(
        offer: OfferParse,
        latitude: Double? = null,
        longitude: Double? = null,
        speedMps: Double? = null,
        deliverByAt: Long? = null,
        deliverByText: String? = null,
        totalWillBeHigher: Boolean? = null,
        pickupStoreCount: Int? = null,
    ) {
        val now = System.currentTimeMillis()

        // 600_000 ms is the ten-minute window; a match needs the same store, pay and miles on
        // "doordash".
        val alreadyCaptured = dao.matchingOffersSince(
            offer.storeName, offer.payCents, offer.miles, now - 600_000L, "doordash",
        )
        if (alreadyCaptured > 0) {
            // Rider fields are written only when at least one was read; otherwise a repeat capture
            // changes nothing.
            if (deliverByAt != null || deliverByText != null || totalWillBeHigher != null || pickupStoreCount != null) {
                dao.fillOfferRiders(
                    offer.storeName, offer.payCents, offer.miles, now - 600_000L, "doordash",
                    deliverByAt, deliverByText, totalWillBeHigher, pickupStoreCount,
                )
            }
            return
        }
        dao.insertOffer(
            OfferCapture(
                capturedAt = now,
                assignmentId = "fp|${offer.fingerprint}|$now",
                platinum = offer.platinum,
                payCents = offer.payCents,
                miles = offer.miles,
                storeName = offer.storeName,
                latitude = latitude,
                longitude = longitude,
                speedMps = speedMps,
                deliverByAt = deliverByAt,
                deliverByText = deliverByText,
                totalWillBeHigher = totalWillBeHigher,
                pickupStoreCount = pickupStoreCount,
            ),
        )
    }

    /** Remember one pay line for a week. */
    suspend fun recordWeekPayLine(
        weekStartIso: String,
        label: String,
        cents: Int?,
        lineOrder: Int? = null,
        kind: String? = null,
        seenAt: Long = System.currentTimeMillis(),
    ) {
        dao.recordWeekPayLine(WeekPayLine(weekStartIso = weekStartIso, label = label, cents = cents, lineOrder = lineOrder, kind = kind, capturedAt = seenAt))
    }

    /** Remember one Weekly Summary row for a week. */
    suspend fun recordWeekSummaryRow(
        weekStartIso: String,
        name: String,
        valueText: String,
        seenAt: Long = System.currentTimeMillis(),
    ) {
        dao.recordWeekSummaryRow(WeekSummaryRow(weekStartIso = weekStartIso, name = name, valueText = valueText, capturedAt = seenAt))
    }

    /** Stored weekly pay lines for one week. */
    fun weekPayLines(weekStartIso: String): Flow<List<WeekPayLine>> = dao.weekPayLines(weekStartIso)

    /** Stored Weekly Summary rows for one week. */
    fun weekSummaryRows(weekStartIso: String): Flow<List<WeekSummaryRow>> = dao.weekSummaryRows(weekStartIso)

@Suppress("TooManyFunctions")

    // ── Seen offers ─────────────────────────────────────────────────────

    fun seenOffersSince(since: Long): Flow<List<SeenOffer>> =
        dao.seenOffersSince(since)

    /** How many offers have been seen since `since`. */
    fun seenOfferCount(since: Long): Flow<Int> = dao.seenOfferCount(since)

    /** Log one on-screen offer as seen. */
    suspend fun recordSeenOffer(
        street: String,
        storeName: String?,
        payCents: Int?,
        miles: Double?,
        seenAt: Long,
    ) {
        dao.recordSeenOffer(
            SeenOffer(
                displayAddress = street,
                normalizedAddress = normalize(street),
                storeName = storeName,
                payCents = payCents,
                miles = miles,
                seenAt = seenAt,
            ),
        )
    }

    // ── Geocoding ────────────────────────────────────────────────────────

    /**
     * Give every address row that still lacks coordinates a lat/lng from the
     * geocoder. Returns how many rows were resolved this pass.
     */
    suspend fun geocodeMissingAddresses(): Int {
        var resolved = 0
        for (row in dao.addressesMissingCoords()) {
            // Units are stripped and spaces collapsed before lookup; e.g. "12 Oak St Apt 4B" is
            // queried as "12 Oak St".
            val query = row.displayAddress
                .replace(UNIT_IN_ADDRESS, " ") // drop in-address unit descriptors
                .replace(Regex("\\s+"), " ")
                .trim()
            // Only the first geocoder hit is used; a hit missing either coordinate leaves the row
            // unresolved so a later pass can retry it.
            val hit = geocoder.lookup(query).firstOrNull()
            if (hit?.latitude != null && hit.longitude != null) {
                dao.updateAddressCoords(row.id, hit.latitude, hit.longitude)
                resolved++
            }
        }
        return resolved
    }

    private fun normalize(raw: String): String = normalizeAddress(raw)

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
        // Matches an in-address unit descriptor, e.g. "Apt 12", "Unit 4", "Ste 200",
        // "#302", "Suite B". The unit value must start with a digit or "#", or be a
        // single letter — so a street named "Apt Lane" or "Unit Drive" is not eaten.
        @Suppress("MaxLineLength")
        private val UNIT_IN_ADDRESS =
            Regex("""\s+(?:(?:apt|unit|ste|suite|apartment)\.?\s+(?:#?\d\S*|[A-Za-z])|#\d\S*)\b""", RegexOption.IGNORE_CASE)

        /** Lower-case and collapse runs of non-alphanumerics to single spaces. */
        fun cleanAddressChars(raw: String): String =
            raw.lowercase(Locale.getDefault())
                .replace(Regex("[^a-z0-9]+"), " ")
                .trim()
                .replace(Regex("\\s+"), " ")

        /** `"123 Main St, Chicago, IL"` → `"123 main st chicago il"`. */
        fun normalizeAddress(raw: String): String {
            // Country suffixes are removed after cleaning, so "…, USA" has already become " usa";
            // only one of the two suffixes is dropped per call.
            val cleaned = cleanAddressChars(raw)
            // Drop a trailing country name.
            return cleaned
                .removeSuffix(" united states")
                .removeSuffix(" usa")
        }

        /**
         * Whether two store names are the same store: a strict [StoreName.matches],
         * or otherwise the same non-blank first two words of their store keys.
         */
        fun storeMatches(a: String, b: String): Boolean {
            if (StoreName.matches(a, b)) return true
            val headA = storeMatchesHead(a)
            // The blank check keeps two names whose keys are empty from matching each other.
            return headA.isNotBlank() && headA == storeMatchesHead(b)
        }

        // Keys with fewer than two words yield the whole key.
        private fun storeMatchesHead(s: String): String =
            StoreName.key(s).split(" ").take(2).joinToString(" ")

        /**
         * The indexes of lines that share a store with at least one other line
         * while that store's lines pay different amounts.
         */
        fun contestedSameStoreLines(lines: List<Pair<String, Int>>): Set<Int> {
            val out = mutableListOf<Int>()
            for (i in lines.indices) {
                val same = lines.filter { storeMatches(it.first, lines[i].first) }
                // The line itself is in `same`, so size >= 2 needs at least one other matching
                // line; one store with equal pay on every line is not contested.
                if (same.size >= 2 && same.map { it.second }.distinct().size > 1) out.add(i)
            }
            // Each index is added at most once, so the set only drops order.
            return out.toSet()
        }

        /**
         * Pairs each tip, in order, with the first capture of a matching store
         * that no earlier tip took; null where none is left.
         */
        fun pairStackTips(tips: List<StoreTip>, ordered: List<PendingCapture>): List<PendingCapture?> {
            val used = HashSet<Long>()
            return tips.map { tip ->
                val capture = ordered.firstOrNull { it.id !in used && storeMatches(it.storeKey, tip.storeName) }
                if (capture != null) used.add(capture.id)
                capture
            }
        }

        /** Whether a header names two or more stores that all match the first. */
        fun isSameStoreHeader(header: String): Boolean {
            val stores = combinedHeaderStores(header)
            return stores.size >= 2 && stores.all { storeMatches(it, stores.first()) }
        }

        /**
         * How much an offer reading carries: 2 with two or more store tips, 1
         * with a DoorDash pay or customer tip amount, else 0.
         */
        fun readingDepth(offer: EarningsOffer): Int = when {
            // Two or more store tips outrank pay and tip amounts, so such a reading is 2 whatever
            // else it carries.
            offer.storeTips.size >= 2 -> 2
            offer.doorDashPayCents != null || offer.customerTipCents != null -> 1
            else -> 0
        }

        /**
         * Splits a header on commas outside parentheses, so a parenthesized
         * branch ("Jersey Mike's (NW Roseville)") stays one part.
         */
        private fun splitTopLevel(key: String): List<String> {
            val out = mutableListOf<String>()
            val cur = StringBuilder()
            var depth = 0
            for (ch in key) when {
                ch == '(' -> { depth++; cur.append(ch) }
                // A stray ')' never drives depth below zero, so later commas still split normally.
                ch == ')' -> { if (depth > 0) depth--; cur.append(ch) }
                ch == ',' && depth == 0 -> { out.add(cur.toString()); cur.clear() }
                else -> cur.append(ch)
            }
            // The last part is added even when empty, so a trailing comma yields a blank part;
            // callers drop blanks after normalizing.
            out.add(cur.toString())
            return out
        }

        /** The non-blank, normalized store parts of a combined header. */
        fun combinedHeaderStores(header: String): List<String> =
            splitTopLevel(header).map { StoreName.normalize(it.trim()) }.filter { it.isNotBlank() }

        /** Whether a header names two or more store parts. */
        fun isCombinedHeader(header: String): Boolean =
            combinedHeaderStores(header).size >= 2

        /** Whether two or more store tips all share one store key. */
        fun sameStoreMultiOrder(tips: List<StoreTip>): Boolean =
            tips.size >= 2 && tips.map { StoreName.key(it.storeName) }.distinct().size == 1

        /**
         * Elimination history for one store: the sibling rows plus the recent rows
         * of that store, each row once by id, as pay lines with index -1 holding
         * the tip and the base plus peak pay. Rows without a tip are skipped.
         */
        fun eliminationHistory(
            storeKey: String,
            siblings: List<TipEntry>,
            recentRows: List<TipEntry>,
        ): List<PayLine> {
            // A null store name is compared as an empty string rather than skipped.
            val sameStore = recentRows.filter { storeMatches(it.storeName ?: "", storeKey) }
            // Siblings come first, so when a row appears in both lists the sibling copy is kept; a
            // missing base or peak counts as 0, e.g. base 500 and null peak give 500.
            return (siblings + sameStore).distinctBy { it.id }.mapNotNull { entry ->
                entry.tipAmountCents?.let { tip ->
                    PayLine(-1, tip, (entry.baseCents ?: 0) + (entry.peakCents ?: 0))
                }
            }
        }

        /**
         * Picks a line by elimination: each history line claims the single
         * unclaimed line with the same tip and non-tip pay; the one line left
         * over is the answer. Null whenever anything is ambiguous.
         */
        fun resolveByElimination(lines: List<PayLine>, history: List<PayLine>): Int? {
            // A lone line is returned even with no history and even if a history line would claim
            // it, so one line never yields null.
            if (lines.size == 1) return lines[0].index // a lone line is the answer
            val claimed = mutableSetOf<Int>()
            for (h in history) {
                val twins = lines.filter {
                    it.index !in claimed && it.tipCents == h.tipCents &&
                        it.nonTipCents == h.nonTipCents
                }
                // A history line matching zero or several unclaimed lines claims nothing; guessing
                // among equal twins could eliminate the wrong one and leave a wrong answer.
                if (twins.size == 1) claimed.add(twins[0].index)
            }
            // Two or more left over, or none (every line claimed), gives null rather than a pick.
            val remaining = lines.filter { it.index !in claimed }
            return remaining.singleOrNull()?.index
        }

        /**
         * Checks a shown tip against the recorded entry for the same store:
         * NoMatch with no entry, Ambiguous with several, UnknownTip when the
         * entry has no tip, else Agrees or Differs.
         */
        fun recordedTipChange(store: String, shownCents: Int, history: List<TipEntry>): RecordedTipLook {
            val sameStore = history.filter { storeMatches(it.storeName ?: "", store) }
            if (sameStore.isEmpty()) return RecordedTipLook.NoMatch
            // Several same-store rows are reported with their count instead of picking one, since
            // the shown tip can't be tied to a single row.
            if (sameStore.size > 1) return RecordedTipLook.Ambiguous(sameStore.size)
            val entry = sameStore.single()
            // A same-store row with no tip gives UnknownTip rather than Differs.
            val recorded = entry.tipAmountCents ?: return RecordedTipLook.UnknownTip
            return if (shownCents == recorded) RecordedTipLook.Agrees else RecordedTipLook.Differs(entry, recorded)
        }

        /**
         * Why a line's tip change can't be attributed to a recorded row, or
         * null when it can.
         */
        fun tipChangeBlock(
            line: EarningsOffer,
            row: com.quanetec.app.data.TipEntry,
            lines: List<EarningsOffer>,
        ): String? = when {
            com.quanetec.app.data.ReturnPay.isReturnNote(row.note) -> "return_order"
            lines.count {
                storeMatches(StoreName.normalize(it.storeTitle), StoreName.normalize(line.storeTitle))
            } > 1 -> "same_store_lines"
            // Order matters: return notes and duplicate store lines are reported before any pay
            // check, so the reason given is the most basic one.
            row.baseCents == null || row.peakCents == null -> "recorded_pay_unknown"
            line.totalCents == null || line.customerTipCents == null -> "line_pay_unknown"
            // Both sides are known non-null here because the earlier branches return first; e.g.
            // total 1250 minus tip 400 is 850, which must equal base 600 plus peak 250.
            line.totalCents - line.customerTipCents != row.baseCents + row.peakCents -> "pay_differs"
            else -> null
        }

        /** The only candidate, or null when there are none or several. */
        fun soleMatch(candidates: List<PendingCapture>): PendingCapture? = candidates.singleOrNull()

        /** A customer name with its spaces collapsed, or null when blank. */
        fun tidyName(raw: String?): String? =
            raw?.trim()?.replace(Regex("\\s+"), " ")?.takeIf { it.isNotEmpty() }

        /** A name that stands in for the customer's: blank, or a merchant order code ("dd12345"). */
        fun isPlaceholderName(name: String): Boolean =
            name.isBlank() || MERCHANT_CODE.matches(name.trim().lowercase(Locale.US))

        /** The real name of the two, preferring [a]; a placeholder only when neither is real. */
        fun betterName(a: String?, b: String?): String? = when {
            a != null && !isPlaceholderName(a) -> a
            b != null && !isPlaceholderName(b) -> b
            else -> a ?: b
        }

        /** Two captured names can be one customer: equal, or one of them unknown or a placeholder. */
        fun sameCustomer(a: String?, b: String?): Boolean =
            a == null || b == null || isPlaceholderName(a) || isPlaceholderName(b) ||
                a.trim().equals(b.trim(), ignoreCase = true)

        /** Address key: the street line, cleaned as [normalizeAddress] does, without a unit. */
        fun addressKeyOf(display: String): String =
            cleanAddressChars(display.substringBefore(",").replace(UNIT_IN_ADDRESS, " "))

        /** Street words with street types in their full form ("st" → "street"). */
        private fun streetWords(street: String): List<String> =
            addressKeyOf(street).split(" ").filter { it.isNotEmpty() }.map { STREET_TYPES[it] ?: it }

        /** Same street line: same house number, and one street's words lead the other's. */
        fun streetMatches(a: String, b: String): Boolean {
            val wa = streetWords(a)
            val wb = streetWords(b)
            if (wa.isEmpty() || wb.isEmpty()) return false
            val (short, long) = if (wa.size <= wb.size) wa to wb else wb to wa
            return long.subList(0, short.size) == short
        }

        /** Lookup key for an offer street's watch state, or null when it is no address. */
        fun warnLookupKey(street: String): String? =
            addressKeyOf(street).takeIf { it.contains(Regex("""^\d+ \S""")) }

        /** One delivery unless both carry a different offer group. */
        fun sameDeliveryByOffer(groups: List<Long?>, incoming: Long?): Boolean =
            incoming == null || groups.any { it == null || it == incoming }

        /** The rows a repeated drop-off frame changes, and what changed. */
        data class FrameUpdate(val rows: List<PendingCapture>, val namesUpgraded: Int, val groupFilled: Boolean)

        /** Fills a real name, the offer group and the order count into stored rows that lack them. */
        fun duplicateFrameUpdate(
            rows: List<PendingCapture>,
            name: String?,
            incomingGroup: Long?,
            incomingOrderCount: Int?,
        ): FrameUpdate {
            var names = 0
            var groupFilled = false
            val changed = rows.mapNotNull { row ->
                val better = betterName(row.customerName, name)
                if (better != row.customerName) names++
                if (row.offerGroupId == null && incomingGroup != null) groupFilled = true
                val updated = row.copy(
                    customerName = better,
                    offerGroupId = row.offerGroupId ?: incomingGroup,
                    offerOrderCount = row.offerOrderCount ?: incomingOrderCount,
                )
                updated.takeIf { it != row }
            }
            return FrameUpdate(changed, names, groupFilled)
        }

        /** The same delivery under another store label: same customer (a real name) at the same street. */
        fun sameDeliveryDespiteLabel(existing: PendingCapture, capture: DeliveryCapture): Boolean {
            val a = existing.customerName ?: return false
            val b = capture.customerName ?: return false
            return !isPlaceholderName(a) && !isPlaceholderName(b) && a.trim().equals(b.trim(), ignoreCase = true) &&
                streetMatches(existing.displayAddress, capture.addressLine1) && existing.status == PendingCapture.STATUS_AWAITING_TIP
        }

        /** Whether a pending capture of the store still waits, so an earnings tip can't yet be told to be a change. */
        fun proposalBlockedByPending(store: String, pending: List<PendingCapture>): Boolean =
            pending.any { storeMatches(it.storeKey, store) }

        /** A same-store reason is written only over no reason. */
        fun shouldRecordSameStoreReason(reason: String?): Boolean = reason == null

        /** The awaiting capture at the last drop-off's address, when exactly one is there. */
        fun relabelledCapture(awaiting: List<PendingCapture>, storeName: String, lastDropoffKey: String?): PendingCapture? {
            if (lastDropoffKey == null || storeName.isBlank()) return null
            return awaiting.singleOrNull { addressKeyOf(it.displayAddress) == lastDropoffKey }
        }

        /** Which capture one completion tip belongs to. */
        sealed class SingleTipChoice {
            data class Sole(val capture: PendingCapture) : SingleTipChoice()
            data class ByLastCard(val capture: PendingCapture) : SingleTipChoice()
            object Park : SingleTipChoice()
        }

        /** The sole candidate; else the one at the last drop-off's address; else park. */
        fun attributeSingleTip(candidates: List<PendingCapture>, lastDropoffKey: String?): SingleTipChoice {
            candidates.singleOrNull()?.let { return SingleTipChoice.Sole(it) }
            val byCard = candidates.singleOrNull { lastDropoffKey != null && addressKeyOf(it.displayAddress) == lastDropoffKey }
            return if (byCard != null) SingleTipChoice.ByLastCard(byCard) else SingleTipChoice.Park
        }

        /**
         * A tip already parked from the same sheet within [PARK_SAME_SHEET_MS] (same store, tip
         * and group, as many as the sheet has such lines) is not parked again; its pay is filled
         * in when it has none and pay was read.
         */
        fun parkDecision(
            recent: List<PendingCapture>,
            store: String,
            tipCents: Int,
            offerGroupId: Long?,
            hasPay: Boolean,
            sameSheetLines: Int,
            now: Long,
        ): ParkDecision {
            val same = recent.filter {
                it.status == PendingCapture.STATUS_READY && it.tipCents == tipCents &&
                    storeMatches(it.storeKey, store) && now - it.capturedAt <= PARK_SAME_SHEET_MS &&
                    (offerGroupId == null || it.offerGroupId == null || it.offerGroupId == offerGroupId)
            }
            if (same.size < sameSheetLines) return ParkDecision.Insert
            val unpaid = same.firstOrNull { it.baseCents == null }
            return if (hasPay && unpaid != null) ParkDecision.FillPay(unpaid) else ParkDecision.SameSheet
        }

        /** Miles of the latest offer from the store (of the group when both are known). */
        fun offerMilesFrom(offers: List<OfferCapture>, storeKey: String, groupId: Long?): Double? =
            offers.filter { o ->
                o.miles != null && o.storeName != null && storeMatches(StoreName.normalize(o.storeName), storeKey)
            }.maxByOrNull { it.capturedAt }?.miles

        /** Miles of the offers read within [OFFER_GROUP_TOLERANCE_MS] of the group's first reading (group ids are that time). */
        fun offerMilesByGroup(offers: List<OfferCapture>, groupId: Long): Double? =
            offers.filter { it.miles != null && kotlin.math.abs(it.capturedAt - groupId) <= OFFER_GROUP_TOLERANCE_MS }
                .mapNotNull { it.miles }.takeIf { it.isNotEmpty() }?.average()

        /** An offer group is one delivery when it had one order and nothing else in it was logged or is pending. */
        fun groupIsOneDelivery(grouped: Int, stillPending: Int, orderCount: Int?): Boolean =
            (orderCount ?: 1) <= 1 && grouped + stillPending <= 1
 }
}
