/*
 * Returns a copy of this payload with waitShape replaced by view.
 */
package com.quanetec.app.ui.insights

internal fun ExtrasPayload.withWaitShape(view: WaitShapeView): ExtrasPayload =
    copy(waitShape = view)
