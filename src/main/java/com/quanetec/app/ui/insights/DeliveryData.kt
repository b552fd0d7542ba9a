package com.quanetec.app.ui.insights

import com.quanetec.app.data.AreaDelivery
import com.quanetec.app.data.MapPoint

/** Pairs the deliveries with their map points. */
val deliveryData: suspend (List<AreaDelivery>, List<MapPoint>) -> Pair<List<AreaDelivery>, List<MapPoint>> =
    { deliveries, mapPoints -> deliveries to mapPoints }
