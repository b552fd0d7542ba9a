/*
 * Kinds an AreaWait can carry; AreaWait defaults its kind to MEASURED.
 */
package com.quanetec.app.ui.map

enum class AreaKind {
    MEASURED,
    DEAD,
}
