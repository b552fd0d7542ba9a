/*
 * Exposes two screen states built from the repository: a board read from the extras payload flow,
 * and wait areas binned from the last month's wait samples and positions. Both flows start as null
 * and stay active while collected and for five seconds after the last collector leaves.
 */
package com.quanetec.app.ui.map

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.quanetec.app.data.ServiceLocator
import com.quanetec.app.ui.insights.InsightsExtras
import com.quanetec.app.ui.insights.WhereToWaitView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

class WhereToWaitViewModel : ViewModel() {
    private val repo = ServiceLocator.repository
    /**
     * Computed once at construction, so the month window stays fixed for the ViewModel's lifetime.
     */
    private val since = TimeWindow.MONTH.sinceMillis()

    internal val board: StateFlow<WhereToWaitView?> = InsightsExtras
        .flow(repo = repo, scope = viewModelScope)
        .map { boardOf(it) }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    /** Wait areas binned on-device from the last month's samples and positions, over all day parts. */
    val areas: StateFlow<WaitAreas?> =
        combine(
            repo.waitSamplesSince(since),
            repo.waitPositionsSince(since),
        ) { samples, positions -> binToAreas(samples, positions, DayPart.ALL) }
            .flowOn(Dispatchers.Default)
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)
}
