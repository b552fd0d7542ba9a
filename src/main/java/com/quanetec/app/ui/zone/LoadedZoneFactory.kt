/*
 * Makes a new observable zone-id holder that starts as null, with no zone loaded yet.
 */
package com.quanetec.app.ui.zone

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object LoadedZoneFactory : () -> MutableState<Long?> {
    override fun invoke(): MutableState<Long?> = mutableStateOf<Long?>(null)
}
