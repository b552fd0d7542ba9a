package com.quanetec.app.capture

import com.quanetec.app.data.ReturnPay
import com.quanetec.app.data.TipperRepository

/**
 * Follows a return leg across the captured screens: the return offer, the leg screen,
 * the in-store steps and the pickup panels. While the leg is live it says which of them
 * to hold back, and when to ask for a hold.
 *
 * A leg ends on the dash-ended screen, once its time bound has passed, on a new return
 * offer, when an idle screen is followed by an offer or a delivery, and when the sheet
 * has decided on it.
 */
class ReturnLeg {
    data class Frame(
        val heldBack: Reason?,
        val hold: HoldRequest?,
        val legFirstSeen: Boolean,
        val ended: String?,
    )

    data class HoldRequest(
        val store: String,
        val street: String?,
        val legSeenAt: Long,
    )

    enum class Reason(val crumb: String) {
        PICKUP_IS_DELIVERED_HOME("pickup-is-delivered-home"),
        RETURN_DESTINATION("return-destination"),
        LEG_SCREEN("leg-screen"),
        IN_STORE_STEPS("in-store-steps"),
    }

    private var live = false

    /** When the leg was first announced; the time bound counts from here. */
    private var since = 0L
    private var store: String? = null

    /** Store and street of the deliveries captured so far. */
    private val homes = ArrayList<Home>()
    private var offer: Offer? = null

    /** The return's pay as offered, split into its two legs. */
    data class Offer(val firstCents: Int, val secondCents: Int)

    /** When the leg went live, handed to the sheet. */
    private var legSeenAt = 0L

    /** Set as soon as the return offer or leg is seen, before it necessarily went live. */
    private var announced = false

    /** How many homes were known when the leg was announced; only those are matched
     *  against pickup panels. */
    private var armedHomes = 0

    /** The last hold asked for while live came back with nothing held. */
    private var nothingHeld = false

    /** The hold last asked for, so the same one is not asked again. */
    private var lastHold: Pair<String, String?>? = null

    /** The street the leg started from, sent along with the hold. */
    private var originalStreet: String? = null

    /** An idle screen was seen while the leg was live or announced. */
    private var idleAfter = false

    /** Whether the previous frame was an offer screen, to catch an offer arriving. */
    private var wasOfferScreen = false

    /** Street lines read off the leg screen: where the return goes. */
    private val destinations = LinkedHashSet<String>()

    @Synchronized
    fun isLive(): Boolean = live

    @Synchronized fun sheetHint(): ReturnPay.Hint =
        ReturnPay.Hint(live, store, offer?.firstCents, offer?.secondCents, if (live) legSeenAt else null)

    @Synchronized fun onHoldResult(held: Boolean) { if (live) nothingHeld = !held }

    @Synchronized fun onSheetDecided() { end() }

    /** Makes the leg live again for a pairing that was held earlier, without waiting for
     *  the leg screen to show up again. */
    @Synchronized fun rearm(store: String, homeAddress: String, heldAt: Long) {
        if (store.isBlank() || homeAddress.isBlank()) return
        if (homes.none { it.store == store && it.street == homeAddress }) homes.add(Home(store, homeAddress))
        // Read before announce(), because only a leg that was not live yet takes heldAt as its
        // live time.
        val first = !live
        this.store = store
        originalStreet = homeAddress
        // Marks this pairing as already asked for, so the next frame does not ask for the same
        // hold again.
        lastHold = store to homeAddress
        announce(heldAt)
        // The held pairing's home is matched against pickup panels even when the leg was
        // announced before it was added.
        armedHomes = homes.size
        if (first) { live = true; legSeenAt = heldAt }
    }

    private fun announce(now: Long) {
        // The time bound counts from the first announcement; re-announcing while live or announced
        // keeps the earlier start.
        if (!live && !announced) {
            since = now
            // Taken on the first announcement only, so homes captured since then stay ineligible.
            armedHomes = homes.size
        }
        announced = true
    }

    private fun goLive(now: Long): Boolean { val first = !live; announce(now); if (first) { live = true; legSeenAt = now }; return first }

    private fun end() { announced = false; armedHomes = 0; live = false; store = null; destinations.clear(); offer = null; originalStreet = null; idleAfter = false; nothingHeld = false; lastHold = null }

    /**
     * One pass over the screen's nodes: ends a leg that is over, picks up a return offer,
     * and says whether this screen is held back and whether a hold should be asked for.
     */
    @Synchronized fun onFrame(nodes: List<CapturedNode>, now: Long): Frame {
        if (ZoneParser.isDashEndedScreen(nodes)) {
            val e = if (live || announced) "dash-end" else null
            end()
            // Homes are kept across legs and cleared only when the dash ends.
            homes.clear()
            wasOfferScreen = false
            return Frame(null, null, false, e)
        }
        // A leg is given 90 minutes from when it was announced.
        var ended: String? = if (!live && !announced || now - since <= 5_400_000L) null else "bound-passed".also { end() }

        val offerScreen = OfferParser.isOfferScreen(nodes)
        // Only the first frame of an offer screen counts; staying on the same offer across frames
        // does not end the leg again.
        val offerArrived = offerScreen && !wasOfferScreen
        wasOfferScreen = offerScreen
        if ((live || announced) && ZoneParser.isConfirmedIdleScreen(nodes)) idleAfter = true
        // An idle screen followed by a fresh offer means the leg is over, unless the last hold
        // held nothing, in which case the leg stays to be asked for again.
        if (offerArrived && idleAfter && !nothingHeld) ended = "idle-then-offer".also { end() }

        if (nodes.any { it.viewId == OFFER_ANCHOR }) {
            // A live leg still around when a new return is offered is a previous one.
            if (live) ended = "new-return-offer".also { end() }
            val offer = parseOffer(nodes)
            // Keep the last readable offer.
            if (offer != null) this.offer = offer
            announce(now)
        }

        var first = false
        val heldBack = when {
            isLegScreen(nodes) -> { first = goLive(now); learn(nodes); Reason.LEG_SCREEN }
            live && isInStoreScreen(nodes) -> Reason.IN_STORE_STEPS
            else -> panelReason(nodes, now)?.let { (reason, firstSeen) -> first = firstSeen; reason }
        }

        val hold = holdRequest()

        return Frame(heldBack, hold, first, ended)
    }

    /** Whether a delivery to [street] is where the live return goes. */
    @Synchronized fun holdsBack(street: String?): Reason? =
        if (live && isDestination(street)) Reason.RETURN_DESTINATION else null

    /** Records a captured delivery as a home; ends a leg that went idle before it. */
    @Synchronized fun onDeliveryCaptured(store: String, street: String): String? {
        // An idle screen before a new delivery means the leg is over; the delivery is still
        // recorded as a home afterwards.
        val staleCycle = if (idleAfter && (live || announced)) "idle-then-delivery".also { end() } else null
        if (store.isNotBlank() && street.isNotBlank() && homes.none { it.store == store && it.street == street }) {
            homes.add(Home(store, street))
        }
        return staleCycle
    }

    private fun isInStoreScreen(nodes: List<CapturedNode>): Boolean {
        if (nodes.none { it.viewId == LEG_CONTAINER }) return false
        // Only lines starting with a digit are treated as streets, the same filter learn() uses;
        // an in-store screen is one showing a known destination.
        if (destinations.isNotEmpty()) return ADDRESS_IDS.mapNotNull { nodes.text(it) }.filter { it.first().isDigit() }.any(::isDestination)
        // Without known destinations, fall back to the store of the leg.
        val here = nodes.text("user_name")
        val there = store
        return here != null && there != null && TipperRepository.storeMatches(there, here)
    }

    private fun isDestination(street: String?): Boolean =
        !street.isNullOrBlank() && destinations.any { TipperRepository.streetMatches(it, street) }

    /** Reads the store and the street lines that start with a house number off the leg screen. */
    private fun learn(nodes: List<CapturedNode>) {
        val store = nodes.text("user_name")
        if (store != null) this.store = store
        ADDRESS_IDS.mapNotNull { nodes.text(it) }.filter { it.first().isDigit() }.forEach { line ->
            if (store == null || !StoreName.matches(line, store)) destinations += line
        }
    }

    /**
     * A pickup panel is held back when it picks up at a home delivered to before the leg
     * was announced, or when, while live, its customer street is a return destination.
     *
     * @return the reason, and whether the leg went live just now.
     */
    private fun panelReason(nodes: List<CapturedNode>, now: Long): Pair<Reason, Boolean>? {
        if (!PickupPlaceParser.isPanel(nodes)) return null
        val store = nodes.text("restaurant_name") ?: ""
        val pickupStreet = nodes.text("restaurant_address") ?: ""
        val customerStreet = nodes.text("customer_address_line1") ?: ""

        // Only homes known when the leg was announced are matched, so a delivery captured after
        // that never marks a pickup as the returning home. A home whose street is also the panel's
        // customer street is skipped, since that pickup is not a return.
        val inFlightHome = if (announced) homes.take(armedHomes).find { home -> StoreName.matches(home.store, store) && TipperRepository.streetMatches(home.street, pickupStreet) && !TipperRepository.streetMatches(home.street, customerStreet) } else null
        val reason = if (inFlightHome != null) {
            Reason.PICKUP_IS_DELIVERED_HOME
        } else {
            // Without an armed home, a panel is held back only for a live leg whose customer
            // street is a destination.
            if (!live || !isDestination(customerStreet)) return null
            Reason.RETURN_DESTINATION
        }
        val first = goLive(now)
        // The street of the armed home becomes the street sent with the hold.
        if (inFlightHome != null) originalStreet = inFlightHome.street
        if (store.isNotBlank()) this.store = store
        return reason to first
    }

    /** A hold for the live leg, unless the same one was already asked for. */
    private fun holdRequest(): HoldRequest? {
        if (!live) return null
        val store = store ?: return null
        val pending = store to originalStreet
        // A hold is asked for once per store and street pair; a changed store or street asks
        // again.
        if (pending == lastHold) return null
        lastHold = pending
        return HoldRequest(store, originalStreet, legSeenAt)
    }

    companion object {
        const val LEG_ACTION = "arrived_at_store_button"
        const val LEG_CONTAINER = "drop_off_container"
        /** The return offer's accept button. */
        const val OFFER_ANCHOR = "accept_and_start_return_button"
        private val ADDRESS_IDS = listOf("address_line_1", "address_line_2")
        /**
         * One to four dollar digits and exactly two cent digits, so "$12.5" does not match.
         */
        private val AMOUNT = Regex("""\$(\d{1,4})\.(\d{2})""")

        /** The leg screen shows both the leg action and the drop-off container. */
        fun isLegScreen(nodes: List<CapturedNode>): Boolean =
            nodes.any { it.viewId == LEG_ACTION } && nodes.any { it.viewId == LEG_CONTAINER }

        /** Dollar amounts in a text, in cents. */
        private fun amounts(text: String?): List<Int> = AMOUNT.findAll(text ?: "")
            .map { it.groupValues[1].toInt() * 100 + it.groupValues[2].toInt() }.toList()

        /** null unless the return pay is one amount and the total is two amounts adding up to it. */
        fun parseOffer(nodes: List<CapturedNode>): Offer? {
            val return_ = amounts(nodes.text("return_pay_amount")).singleOrNull() ?: return null
            val legs = amounts(nodes.text("total_pay"))
            // Example: return pay "$12.50" with a total of "$7.00" and "$5.50" gives Offer(700,
            // 550), since 700 + 550 = 1250. Any other count or sum gives null.
            return if (legs.size == 2 && legs[0] + legs[1] == return_) Offer(legs[0], legs[1]) else null
        }

        private fun List<CapturedNode>.text(id: String): String? =
            firstOrNull { it.viewId == id }?.text?.trim()?.takeIf { it.isNotEmpty() }
    }

    private data class Home(val store: String, val street: String)
}
