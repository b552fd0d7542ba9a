package com.quanetec.app.capture

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test

class OfferParserTest {
    private fun n(id: String?, text: String?) = CapturedNode(id, text)

    @Test
    fun offerScreenGivesPayMilesAndStore() {
        val screen = listOf(
            n("assignment_id_text", "Offer"),
            n("text_field", "$7.25"),
            n("text_field", "3.4 mi"),
            n("display_name", "Customer dropoff"),
            n("display_name", " Taco Place "),
        )
        val parse = OfferParser.parse(screen)!!
        assertEquals(725, parse.payCents)
        assertEquals(3.4, parse.miles!!, 0.0)
        assertEquals("Taco Place", parse.storeName)
        assertFalse(parse.platinum)
    }

    @Test
    fun screenWithoutOfferFieldsIsNoOffer() {
        val screen = listOf(n("assignment_id_text", "Offer"), n("title", "Dash now"))
        assertFalse(OfferParser.isOfferScreen(listOf(n("title", "Dash now"))))
        assertNull(OfferParser.parse(screen))
    }
}
