package com.quanetec.app.ui.capture

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.quanetec.app.data.ServiceLocator
import com.quanetec.app.data.TipperRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * The offers Tipper has seen in the last 30 days, with a per-card toggle for re-offer alerts.
 */
class RecentOffersViewModel : ViewModel() {
    private val repo: TipperRepository = ServiceLocator.repository

    // The last 30 days.
    private val since = System.currentTimeMillis() - 30L * 24 * 60 * 60 * 1000

    /**
     * Set when flagging an offer found no address to alert on; cleared by [clearNotice].
     */
    private val _notice = MutableStateFlow<String?>(null)
    val notice: StateFlow<String?> = _notice

    val rows: StateFlow<List<RecentOfferRow>> = combine(
        repo.seenOffersSince(since),
        // Any change to the address book, not a particular one; we just need a change signal.
        repo.addresses(""),
    ) { seenOffers, _ -> seenOffers }
        .map { offers ->
            offers.map { offer ->
                val warnState = repo.warnStateFor(offer.displayAddress)
                RecentOfferRow(
                    offer = offer,
                    flagged = warnState != null && warnState.warnOnOffer,
                    addressId = warnState?.addressId,
                )
            }
        }
        .flowOn(Dispatchers.IO)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    fun setFlagged(row: RecentOfferRow, flagged: Boolean) {
        viewModelScope.launch {
            if (flagged) {
                // A null result means no address could be keyed from the offer; say so instead of
                // leaving the toggle doing nothing in silence.
                if (repo.flagAddressFromOffer(row.offer.displayAddress) == null) {
                    // Only a failed flag sets the notice; a success leaves any earlier notice in
                    // place until clearNotice.
                    _notice.value = "Couldn't set an offer alert for ${row.offer.displayAddress} — it " +
                        "doesn't look like a street address."
                }
            } else {
                // An offer with no saved address has nothing to turn off, so unflagging it does
                // nothing.
                row.addressId?.let { repo.setWarnOnOffer(it, false) }
            }
        }
    }

    fun clearNotice() {
        _notice.value = null
    }
}
