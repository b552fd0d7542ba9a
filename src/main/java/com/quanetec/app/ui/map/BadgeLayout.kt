package com.quanetec.app.ui.map

import kotlin.math.abs

/**
 * Folds badges whose boxes overlap into one badge apiece.
 *
 * [boxes] holds the footprint of every badge, indexed by pin, with null where there is no badge;
 * null entries are skipped.
 *
 * [clusterHalfW] / [clusterHalfH] are the half-extents every merged cluster takes on; its centre
 * is the mean of its members' centres.
 */
fun clusterBadges(
    boxes: List<BadgeBox?>,
    clusterHalfW: Float,
    clusterHalfH: Float,
): List<BadgeCluster> {
    // Mutable working copy of a badge or cluster; halfW / halfH start as the badge's own and
    // become the cluster extents after any fold.
    class Item(val members: MutableList<Int>, var x: Float, var y: Float, var halfW: Float, var halfH: Float)

    // Strict less-than, so boxes that only touch edges do not fold.
    fun overlaps(a: Item, b: Item) =
        abs(a.x - b.x) < a.halfW + b.halfW && abs(a.y - b.y) < a.halfH + b.halfH

    fun recentre(item: Item) {
        var sumX = 0f
        var sumY = 0f
        for (m in item.members) {
            sumX += boxes[m]!!.x
            sumY += boxes[m]!!.y
        }
        // Centre is the plain mean of the original badge centres, not of earlier cluster centres;
        // members is never empty here.
        item.x = sumX / item.members.size
        item.y = sumY / item.members.size
        // After a fold the item takes the fixed cluster size, so it may now reach badges it missed
        // before.
        item.halfW = clusterHalfW
        item.halfH = clusterHalfH
    }

    // Order the singles by position on the screen (y, then x), so the folding order does not
    // depend on pin order.
    val items = boxes.indices
        .filter { boxes[it] != null }
        .sortedWith(compareBy({ boxes[it]!!.y }, { boxes[it]!!.x }))
        .map { Item(mutableListOf(it), boxes[it]!!.x, boxes[it]!!.y, boxes[it]!!.halfW, boxes[it]!!.halfH) }
        .toMutableList()

    // Each fold removes one item, so the loop stops.  The first overlapping pair found is merged
    // and the scan starts over.
    outer@ while (items.size > 1) {
        for (i in 0 until items.size) {
            for (j in i + 1 until items.size) {
                if (overlaps(items[i], items[j])) {
                    items[i].members.addAll(items[j].members)
                    // Removing j leaves i in place because j is greater than i.
                    items.removeAt(j)
                    recentre(items[i])
                    continue@outer
                }
            }
        }
        // A full scan with no overlap ends the folding.
        break
    }
    return items.map { BadgeCluster(it.members.toList(), it.x, it.y) }
}

/** The label a cluster badge shows. */
fun clusterFigure(count: Int): String = "$count places"
