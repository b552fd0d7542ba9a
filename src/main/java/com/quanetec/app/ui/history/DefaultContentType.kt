/*
 * Treats every tip entry as one content type by returning null.
 */
package com.quanetec.app.ui.history

import com.quanetec.app.data.TipEntry

object DefaultContentType : Function1<TipEntry, Any?> {
    override fun invoke(item: TipEntry): Any? = null
}
