/*
 * Four results a store-location recording attempt can report.
 */
package com.quanetec.app.data

enum class StoreLocationOutcome { RECORDED, UPDATED, NOT_AN_ADDRESS, NO_STORE }
