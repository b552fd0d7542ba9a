/*
 * Names delivery platforms by the strings stored in the capture's platform column.
 */
package com.quanetec.app.data

object Platform {
    /**
     * Must stay equal to that column's database default, 'doordash'.
     */
    const val DOORDASH = "doordash"
    const val UBER = "uber"
}
