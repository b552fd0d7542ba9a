/*
 * Builds the wait-shape view from samples and sessions, reports it to crumbWaitShapeFit, and
 * returns it.
 */
package com.quanetec.app.ui.insights

import com.quanetec.app.data.DashSession
import com.quanetec.app.data.WaitSample

fun fitWaitShape(samples: List<WaitSample>, sessions: List<DashSession>): WaitShapeView {
    val view = waitShape(samples, sessions)
    InsightsExtras.crumbWaitShapeFit(view)
    return view
}
