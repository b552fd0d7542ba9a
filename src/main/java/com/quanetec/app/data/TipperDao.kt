package com.quanetec.app.data

/**
 * COUNT of a column skips nulls, so knownTipCount and knownTippedCount leave out entries whose
 * amount or tipped state is unknown. LEFT JOIN keeps addresses with no deliveries, showing 0
 * deliveries and 0 totals through COALESCE. There is no GROUP BY here, so without one appended,
 * all addresses collapse into a single row.
 */
const val ADDRESS_STATS_SELECT = """
        SELECT a.id AS id,
               a.displayAddress AS displayAddress,
               a.normalizedAddress AS normalizedAddress,
               a.note AS note,
               a.tags AS tags,
               COUNT(t.id) AS deliveries,
               COALESCE(SUM(CASE WHEN t.tipped THEN 1 ELSE 0 END), 0) AS tippedCount,
               COALESCE(SUM(t.tipAmountCents), 0) AS totalTipCents,
               COUNT(t.tipAmountCents) AS knownTipCount,
               COUNT(t.tipped) AS knownTippedCount,
               MAX(t.timestamp) AS lastDelivery,
               (SELECT t2.storeName FROM tip_entries t2 WHERE t2.addressId = a.id
                    ORDER BY t2.timestamp DESC LIMIT 1) AS lastStore,
               a.warnOnOffer AS warnOnOffer
        FROM addresses a
        LEFT JOIN tip_entries t ON t.addressId = a.id
"""

/** Largest tip for one platform between two timestamps. */
const val BEST_TIP_BETWEEN_SQL = """
        SELECT MAX(tipAmountCents) FROM tip_entries
        WHERE timestamp >= :since AND timestamp < :before
          AND platform = :platform
"""

/** Wait events and exposure seconds per weekday and hour since a timestamp. */
const val FORECAST_WAIT_EXPOSURE_SQL = """
        SELECT CAST(strftime('%w', COALESCE(endedAt, capturedAt) / 1000, 'unixepoch', 'localtime') AS INTEGER) AS dow,
               CAST(strftime('%H', COALESCE(endedAt, capturedAt) / 1000, 'unixepoch', 'localtime') AS INTEGER) AS hour,
               SUM(CASE WHEN endedWhileWaiting = 0 AND COALESCE(endedBy, 'doordash') <> 'uber' THEN 1 ELSE 0 END) AS events,
               SUM(waitSeconds) AS exposureSec
        FROM wait_samples
        WHERE capturedAt >= :since
        GROUP BY dow, hour
"""
