package com.quanetec.app.data

/**
 * Groups a sequence of ids by their own value.
 */
class TakenOffersGrouping(source: Iterable<Long>) : Grouping<Long, Long> {

    private val groupingBy = source

    /**
     * Identity key, so eachCount() yields how often each id occurs, e.g. [3, 3, 5] gives {3=2,
     * 5=1}.
     */
    override fun keyOf(element: Long): Long {
        return element
    }

    override fun sourceIterator(): Iterator<Long> {
        return groupingBy.iterator()
    }
}
