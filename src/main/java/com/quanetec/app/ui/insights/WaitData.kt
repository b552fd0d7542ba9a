package com.quanetec.app.ui.insights

import com.quanetec.app.data.WaitPosition
import com.quanetec.app.data.WaitSample

/** Pairs the wait samples with their tracked positions, keyed by id. */
val waitData: suspend (List<WaitSample>, Map<Long, List<WaitPosition>>) -> Pair<List<WaitSample>, Map<Long, List<WaitPosition>>> =
    { waitSamples, waitPositions -> waitSamples to waitPositions }
