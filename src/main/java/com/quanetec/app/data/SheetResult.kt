package com.quanetec.app.data

/** What a completion pay sheet came to: the tips saved, and whether it ends the return leg. */
data class SheetResult(val saved: SavedTips, val endsLeg: Boolean)
