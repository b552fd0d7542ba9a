/*
 * Turns a BackupData snapshot into one JSON document and back again. toJson writes an app marker,
 * a format version from requiredVersion and the export time. It then writes one array of flat
 * objects per table and, when there are any, a nested settings block. parse reverses this: it
 * checks the marker, rejects versions above VERSION, reads each array with small null-aware
 * getters, fills defaults for keys a backup may lack, keeps only backed-up settings datastores and
 * builds a BackupData. fromJson wraps parse and turns any exception into null, while parse throws
 * with a message a caller can show; the object keeps no state, so calls need no order.
 */
package com.quanetec.app.data

import org.json.JSONArray
import org.json.JSONObject

/**
 * Stateless, so toJson and parse can be called from any thread in any order. Both sides must agree
 * on every key string: a key renamed in toJson but not in parse is lost on restore, and for
 * required fields it makes parse throw.
 */
object BackupCodec {

    // Newest backup format this build writes and reads. Exports are stamped with the
    // oldest format that can hold their data (see requiredVersion).
    const val VERSION = 4

    // The oldest backup version a backup can be stamped as while still holding everything
    // it contains; checked newest-feature-first.
    internal fun requiredVersion(d: BackupData): Int = when {
        // Order matters because the checks overlap. A backup with one entry on platform "uber" and
        // another with tipped == null matches both branches. It must get 4, since a reader limited
        // to 3 would not expect the non-DoorDash rows.
        needsV4(d) -> 4
        // v3: entries whose tip state is still unknown.
        d.entries.any { it.tipped == null } -> 3
        else -> 2
    }

    // True when the backup holds any non-DoorDash data.
    private fun needsV4(d: BackupData): Boolean =
        d.entries.any { it.platform != "doordash" } ||
        d.pendings.any { it.platform != "doordash" } ||
        d.offers.any { it.platform != "doordash" } ||
        d.waitSamples.any { (it.appsOnline ?: "doordash") != "doordash" } ||
        d.waitSamples.any { it.endedBy == "uber" } ||
        d.dashSessions.any { (it.apps ?: "doordash") != "doordash" } ||
        d.dashSessions.any {
            // A null appsOnline or apps counts as DoorDash, and only mileage above zero counts as
            // Uber use. So a DoorDash-only backup whose sessions have null apps and 0.0 Uber miles
            // still stamps as 3 or 2.
            it.uberTripMiles > 0 || it.uberWaitMiles > 0 || it.pausedUberOffMiles > 0
        }

    /**
     * Every table array is written even when empty, and arrays appear in a fixed order that parse
     * does not rely on. With org.json, put with a null value removes the key instead of writing
     * JSON null. Nullable fields are therefore simply absent, and parse's isNull-based getters
     * read an absent key and a JSON null the same way.
     */
    fun toJson(d: BackupData): String {
        val root = JSONObject()
        // parse refuses any file whose "app" value is not exactly this string, so changing it here
        // would make every existing backup unreadable.
        root.put("app", "tipper")
        // The stamp is the lowest format that fits, not VERSION. Example: a DoorDash-only backup
        // whose entries all have a known tipped value stamps as 2, so a build that reads only up
        // to 2 can still restore it.
        root.put("version", requiredVersion(d))
        // Wall-clock milliseconds at export; parse never reads this key back.
        root.put("exportedAt", System.currentTimeMillis())

        root.put("addresses", JSONArray().apply {
            d.addresses.forEach { a ->
                put(JSONObject().apply {
                    put("id", a.id); put("displayAddress", a.displayAddress)
                    put("normalizedAddress", a.normalizedAddress)
                    put("latitude", a.latitude); put("longitude", a.longitude)
                    put("note", a.note)
                    put("tags", a.tags)
                    put("warnOnOffer", a.warnOnOffer)
                })
            }
        })

        // The JSON key is "tipEntries" while the property is entries; parse reads the same key, so
        // the two names must change together.
        root.put("tipEntries", JSONArray().apply {
            d.entries.forEach { e ->
                put(JSONObject().apply {
                    put("id", e.id); put("addressId", e.addressId)
                    put("timestamp", e.timestamp)
                    // A null tipped is dropped from the object here. parse then turns the missing
                    // key back into null, keeping "unknown" distinct from false.
                    put("tipped", e.tipped)
                    put("tipAmountCents", e.tipAmountCents)
                    put("note", e.note)
                    put("miles", e.miles)
                    put("baseCents", e.baseCents)
                    put("peakCents", e.peakCents)
                    put("storeName", e.storeName)
                    put("offerGroupId", e.offerGroupId)
                    put("customerName", e.customerName)
                    // Written as stored; parse maps a missing platform back to "doordash", so
                    // older rows and DoorDash rows read the same way.
                    put("platform", e.platform)
                })
            }
        })

        // parse keeps only session objects that contain idleMiles. If this key stopped being
        // written, every session would be silently dropped on restore.
        root.put("dashSessions", JSONArray().apply {
            d.dashSessions.forEach { s ->
                put(JSONObject().apply {
                    put("id", s.id); put("startedAt", s.startedAt); put("endedAt", s.endedAt)
                    put("lastSeenAt", s.lastSeenAt); put("idleMiles", s.idleMiles)
                    put("deliveryMiles", s.deliveryMiles); put("pausedMiles", s.pausedMiles)
                    // These three mileage buckets also feed needsV4, so any value above zero
                    // raises the stamped version to 4.
                    put("uberTripMiles", s.uberTripMiles)
                    put("uberWaitMiles", s.uberWaitMiles)
                    put("pausedUberOffMiles", s.pausedUberOffMiles)
                    put("apps", s.apps)
                    put("startReason", s.startReason)
                    put("endReason", s.endReason)
                })
            }
        })

        root.put("storeLocations", JSONArray().apply {
            d.storeLocations.forEach { s ->
                put(JSONObject().apply {
                    put("id", s.id)
                    put("storeKey", s.storeKey)
                    put("addressKey", s.addressKey)
                    put("storeName", s.storeName)
                    put("displayAddress", s.displayAddress)
                    put("latitude", s.latitude)
                    put("longitude", s.longitude)
                    put("locationSource", s.locationSource)
                    put("firstSeenAt", s.firstSeenAt)
                    put("lastSeenAt", s.lastSeenAt)
                    // parse reads observations with getInt, so it must be present for a store
                    // location to restore.
                    put("observations", s.observations)
                })
            }
        })

        root.put("seenOffers", JSONArray().apply {
            d.seenOffers.forEach { s ->
                put(JSONObject().apply {
                    put("id", s.id)
                    put("displayAddress", s.displayAddress)
                    put("normalizedAddress", s.normalizedAddress)
                    put("storeName", s.storeName)
                    put("payCents", s.payCents)
                    put("miles", s.miles)
                    put("seenAt", s.seenAt)
                })
            }
        })

        root.put("tipUpdateProposals", JSONArray().apply {
            d.tipUpdateProposals.forEach { p ->
                put(JSONObject().apply {
                    put("id", p.id)
                    put("tipEntryId", p.tipEntryId)
                    put("proposedCents", p.proposedCents)
                    put("recordedCents", p.recordedCents)
                    put("source", p.source)
                    put("seenAt", p.seenAt)
                    put("status", p.status)
                    put("resolvedAt", p.resolvedAt)
                })
            }
        })

        // Readings carry no id of their own; parse requires offerGroupId, depth, legCount and
        // readAt, and treats the four cents fields as optional.
        root.put("offerTipReadings", JSONArray().apply {
            d.offerTipReadings.forEach { r ->
                put(JSONObject().apply {
                    put("offerGroupId", r.offerGroupId)
                    put("depth", r.depth)
                    put("legCount", r.legCount)
                    put("combinedTotalCents", r.combinedTotalCents)
                    put("doorDashPayCents", r.doorDashPayCents)
                    put("basePayCents", r.basePayCents)
                    put("combinedTipCents", r.combinedTipCents)
                    put("readAt", r.readAt)
                })
            }
        })

        root.put("offerTipCandidates", JSONArray().apply {
            d.offerTipCandidates.forEach { c ->
                put(JSONObject().apply {
                    put("id", c.id)
                    put("offerGroupId", c.offerGroupId)
                    put("renderOrder", c.renderOrder)
                    put("amountCents", c.amountCents)
                    // Null when the candidate is unassigned; the key is then absent and parse
                    // reads it back as null.
                    put("assignedPendingId", c.assignedPendingId)
                })
            }
        })

        root.put("waitPositions", JSONArray().apply {
            d.waitPositions.forEach { p ->
                put(JSONObject().apply {
                    put("id", p.id)
                    put("waitSampleId", p.waitSampleId)
                    put("observedAt", p.observedAt)
                    put("latitude", p.latitude)
                    put("longitude", p.longitude)
                    put("speedMps", p.speedMps)
                    put("accuracyM", p.accuracyM)
                    put("positionSource", p.positionSource)
                })
            }
        })

        root.put("reimbursements", JSONArray().apply {
            d.reimbursements.forEach { r ->
                put(JSONObject().apply {
                    put("id", r.id); put("date", r.date)
                    put("amountCents", r.amountCents)
                    put("capturedAt", r.capturedAt)
                    put("confirmedAt", r.confirmedAt)
                })
            }
        })

        // JSON key "pendingCaptures" differs from the property pendings; parse uses the same key.
        root.put("pendingCaptures", JSONArray().apply {
            d.pendings.forEach { p ->
                put(JSONObject().apply {
                    put("id", p.id); put("capturedAt", p.capturedAt)
                    put("storeKey", p.storeKey); put("storeLabel", p.storeLabel)
                    put("customerName", p.customerName)
                    put("displayAddress", p.displayAddress)
                    put("tipCents", p.tipCents); put("baseCents", p.baseCents)
                    put("peakCents", p.peakCents); put("totalCents", p.totalCents)
                    put("tipMatchedAt", p.tipMatchedAt); put("status", p.status)
                    put("offerGroupId", p.offerGroupId)
                    put("offerOrderCount", p.offerOrderCount)
                    put("unmatchedReason", p.unmatchedReason)
                    // Checked by needsV4 before writing, so a non-DoorDash pending capture alone
                    // forces version 4.
                    put("platform", p.platform)
                    put("miles", p.miles)
                })
            }
        })

        // Stored under "offerCaptures" although the property is offers.
        root.put("offerCaptures", JSONArray().apply {
            d.offers.forEach { o ->
                put(JSONObject().apply {
                    put("id", o.id); put("capturedAt", o.capturedAt)
                    put("assignmentId", o.assignmentId); put("platinum", o.platinum)
                    put("payCents", o.payCents); put("miles", o.miles)
                    put("storeName", o.storeName)
                    put("latitude", o.latitude); put("longitude", o.longitude)
                    put("speedMps", o.speedMps); put("deliverByAt", o.deliverByAt)
                    put("deliverByText", o.deliverByText); put("totalWillBeHigher", o.totalWillBeHigher)
                    put("pickupStoreCount", o.pickupStoreCount); put("platform", o.platform)
                })
            }
        })

        root.put("zoneSamples", JSONArray().apply {
            d.zoneSamples.forEach { s ->
                put(JSONObject().apply {
                    put("id", s.id); put("capturedAt", s.capturedAt)
                    put("waitLowMin", s.waitLowMin); put("waitHighMin", s.waitHighMin)
                    put("inHotspot", s.inHotspot)
                    put("latitude", s.latitude); put("longitude", s.longitude)
                    put("speedMps", s.speedMps)
                })
            }
        })

        root.put("waitSamples", JSONArray().apply {
            d.waitSamples.forEach { s ->
                put(JSONObject().apply {
                    put("id", s.id); put("capturedAt", s.capturedAt)
                    put("waitSeconds", s.waitSeconds)
                    put("latitude", s.latitude); put("longitude", s.longitude)
                    put("speedMps", s.speedMps)
                    put("endedWhileWaiting", s.endedWhileWaiting)
                    put("zoneEstStartLowMin", s.zoneEstStartLowMin)
                    put("zoneEstStartHighMin", s.zoneEstStartHighMin)
                    put("zoneEstLastLowMin", s.zoneEstLastLowMin)
                    put("zoneEstLastHighMin", s.zoneEstLastHighMin)
                    put("zoneEstChanges", s.zoneEstChanges)
                    put("endedAt", s.endedAt)
                    put("appsOnline", s.appsOnline)
                    // When endedBy is null it is left out, and parse derives it from
                    // endedWhileWaiting. A restored sample can therefore get a non-null endedBy it
                    // did not have before.
                    put("endedBy", s.endedBy)
                })
            }
        })

        root.put("waitGaps", JSONArray().apply {
            d.waitGaps.forEach { g ->
                put(JSONObject().apply {
                    put("id", g.id)
                    put("waitSampleId", g.waitSampleId)
                    put("startAt", g.startAt)
                    put("endAt", g.endAt)
                    put("kind", g.kind)
                })
            }
        })

        // The week's pay audit trail.
        root.put("weekPayLines", JSONArray().apply {
            d.weekPayLines.forEach { l ->
                put(JSONObject().apply {
                    put("id", l.id)
                    put("weekStartIso", l.weekStartIso)
                    put("label", l.label)
                    put("cents", l.cents)
                    put("lineOrder", l.lineOrder)
                    put("kind", l.kind)
                    put("capturedAt", l.capturedAt)
                })
            }
        })

        root.put("weekSummaryRows", JSONArray().apply {
            d.weekSummaryRows.forEach { l ->
                put(JSONObject().apply {
                    put("id", l.id)
                    put("weekStartIso", l.weekStartIso)
                    put("name", l.name)
                    put("valueText", l.valueText)
                    put("capturedAt", l.capturedAt)
                })
            }
        })

        // Vertices are written before zones, and their "zoneId" links each vertex to a zone; parse
        // reads both arrays independently and does not check that link.
        root.put("zoneVertices", JSONArray().apply {
            d.vertices.forEach { v ->
                put(JSONObject().apply {
                    put("id", v.id); put("zoneId", v.zoneId)
                    put("ordinal", v.ordinal)
                    put("latitude", v.latitude); put("longitude", v.longitude)
                })
            }
        })

        // parse requires every key here, including active, so a zone object missing any of them
        // fails the whole restore.
        root.put("zones", JSONArray().apply {
            d.zones.forEach { z ->
                put(JSONObject().apply {
                    put("id", z.id); put("name", z.name)
                    put("createdAt", z.createdAt); put("active", z.active)
                })
            }
        })

        // parse reads baseCents and peakCents with a default of 0, so a null cents value written
        // here comes back as 0, not null.
        root.put("engagedSegments", JSONArray().apply {
            d.engagedSegments.forEach { s ->
                put(JSONObject().apply {
                    put("id", s.id); put("startedAt", s.startedAt)
                    put("endedAt", s.endedAt); put("miles", s.miles)
                    put("baseCents", s.baseCents); put("peakCents", s.peakCents)
                    put("offerGroupId", s.offerGroupId)
                })
            }
        })

        // Preference settings per datastore, each value with its type tag; omitted when empty.
        if (d.settings.isNotEmpty()) {
            root.put("settings", JSONObject().apply {
                // Layout is datastore name → setting key → {"t": tag, "v": value}. Example: a
                // boolean setting set to true becomes {"t":"b","v":true}. parse understands only
                // the tags b, i, l, f and s.
                for ((datastore, keys) in d.settings) {
                    put(datastore, JSONObject().apply {
                        for ((key, entry) in keys) {
                            put(key, JSONObject().apply {
                                put("t", entry.type); put("v", entry.value)
                            })
                        }
                    })
                }
            })
        }

        // Indented by two spaces for readability; parse accepts indented and compact text alike.
        return root.toString(2)
    }

    /** [parse], or null when [json] is not a backup this build can read. */
    fun fromJson(json: String): BackupData? = try { parse(json) } catch (e: Exception) { null }

    /**
     * Throws IllegalArgumentException with a user-facing message for non-JSON text, a foreign file
     * or a newer format. A required key that is missing or unreadable surfaces as a JSONException
     * from the get calls instead. fromJson maps both to null.
     */
    fun parse(json: String): BackupData {
        val root = try {
            // JSONObject throws when the text is not a JSON object, including an empty string.
            // That is rewrapped so every format failure carries a readable message.
            JSONObject(json)
        } catch (e: Exception) {
            throw IllegalArgumentException("Not a valid backup file")
        }
        // optString yields an empty string for a missing key, so a file without any app marker is
        // rejected here as well.
        if (root.optString("app") != "tipper") {
            throw IllegalArgumentException("Not a Tipper backup file")
        }
        // A missing version counts as 1. Example: a file stamped 5 fails because 5 > 4, and the
        // message names both numbers. Versions 1 to 4 all pass, and after this check nothing
        // branches on version; older files are handled by per-field defaults.
        val version = root.optInt("version", 1)
        if (version > VERSION) {
            throw IllegalArgumentException(
                "This backup was made by a newer version of Tipper " +
                    "(backup format $version, this app reads up to $VERSION). Update Tipper, then restore it."
            )
        }

        // isNull is true both for a missing key and for JSON null, so each helper returns null in
        // either case. A present value goes through the matching get call, which throws
        // JSONException when it cannot be coerced.
        fun JSONObject.str(key: String): String? = if (isNull(key)) null else getString(key)
        fun JSONObject.dbl(key: String): Double? = if (isNull(key)) null else getDouble(key)
        fun JSONObject.int(key: String): Int? = if (isNull(key)) null else getInt(key)
        fun JSONObject.lng(key: String): Long? = if (isNull(key)) null else getLong(key)
        // Read as a double and narrowed, so precision beyond Float range is lost, matching the
        // Float fields being filled.
        fun JSONObject.flt(key: String): Float? = if (isNull(key)) null else getDouble(key).toFloat()
        // A missing table reads as an empty array, so a backup made before that table existed
        // restores it as an empty list rather than failing.
        fun JSONObject.arr(key: String): JSONArray = optJSONArray(key) ?: JSONArray()
        // getJSONObject throws when an element is not an object, so one malformed row aborts the
        // whole parse instead of being skipped.
        fun JSONArray.objects(): List<JSONObject> = (0 until length()).map { getJSONObject(it) }

        // id, displayAddress and normalizedAddress use get calls and are therefore mandatory; the
        // coordinates and note may be absent.
        val addresses = root.arr("addresses").objects().map {
            Address(
                id = it.getLong("id"),
                displayAddress = it.getString("displayAddress"),
                normalizedAddress = it.getString("normalizedAddress"),
                latitude = it.dbl("latitude"), longitude = it.dbl("longitude"),
                note = it.str("note"),
                // Absent keys read as null / false.
                tags = it.str("tags"),
                warnOnOffer = it.optBoolean("warnOnOffer", false)
            )
        }
        // tipped is read with its own isNull check so that a missing value stays null, the v3
        // case, rather than defaulting to false.
        val entries = root.arr("tipEntries").objects().map {
            TipEntry(
                id = it.getLong("id"), addressId = it.getLong("addressId"),
                timestamp = it.getLong("timestamp"),
                tipped = if (it.isNull("tipped")) null else it.getBoolean("tipped"),
                tipAmountCents = it.int("tipAmountCents"), note = it.str("note"),
                miles = it.dbl("miles"), baseCents = it.int("baseCents"),
                peakCents = it.int("peakCents"), storeName = it.str("storeName"),
                offerGroupId = it.lng("offerGroupId"),
                customerName = it.str("customerName"),
                // Rows without a platform are DoorDash.
                platform = it.str("platform") ?: "doordash"
            )
        }
        // Objects without idleMiles are skipped instead of aborting the restore. Every other
        // non-null field in a kept session is still required.
        val dashSessions = root.arr("dashSessions").objects().filter { it.has("idleMiles") }.map {
            DashSession(
                id = it.getLong("id"), startedAt = it.getLong("startedAt"),
                endedAt = it.getLong("endedAt"), lastSeenAt = it.getLong("lastSeenAt"),
                idleMiles = it.getDouble("idleMiles"),
                deliveryMiles = it.getDouble("deliveryMiles"),
                pausedMiles = it.getDouble("pausedMiles"),
                startReason = it.getString("startReason"),
                endReason = it.str("endReason"),
                apps = it.str("apps"),
                // Missing mileage buckets read as zero.
                uberTripMiles = it.dbl("uberTripMiles") ?: 0.0,
                uberWaitMiles = it.dbl("uberWaitMiles") ?: 0.0,
                pausedUberOffMiles = it.dbl("pausedUberOffMiles") ?: 0.0,
            )
        }
        // displayAddress, normalizedAddress and seenAt are required; store name, pay and miles may
        // be absent.
        val seenOffers = root.arr("seenOffers").objects().map {
            SeenOffer(
                id = it.getLong("id"),
                displayAddress = it.getString("displayAddress"),
                normalizedAddress = it.getString("normalizedAddress"),
                storeName = it.str("storeName"),
                payCents = it.int("payCents"),
                miles = it.dbl("miles"), seenAt = it.getLong("seenAt"),
            )
        }
        val storeLocations = root.arr("storeLocations").objects().map {
            StoreLocation(
                id = it.getLong("id"),
                storeKey = it.getString("storeKey"),
                addressKey = it.getString("addressKey"),
                storeName = it.getString("storeName"),
                displayAddress = it.getString("displayAddress"),
                latitude = it.dbl("latitude"), longitude = it.dbl("longitude"),
                locationSource = it.str("locationSource"),
                firstSeenAt = it.getLong("firstSeenAt"),
                lastSeenAt = it.getLong("lastSeenAt"),
                observations = it.getInt("observations"),
            )
        }
        // Every field except resolvedAt is required, so an unresolved proposal simply has no
        // resolvedAt key.
        val tipUpdateProposals = root.arr("tipUpdateProposals").objects().map {
            TipUpdateProposal(
                id = it.getLong("id"),
                tipEntryId = it.getLong("tipEntryId"),
                proposedCents = it.getInt("proposedCents"),
                recordedCents = it.getInt("recordedCents"),
                source = it.getString("source"),
                seenAt = it.getLong("seenAt"),
                status = it.getString("status"),
                resolvedAt = it.lng("resolvedAt"),
            )
        }
        // The cents fields are optional, matching toJson leaving out null values.
        val offerTipReadings = root.arr("offerTipReadings").objects().map {
            OfferTipReading(
                offerGroupId = it.getLong("offerGroupId"),
                depth = it.getInt("depth"),
                legCount = it.getInt("legCount"),
                combinedTotalCents = it.int("combinedTotalCents"),
                doorDashPayCents = it.int("doorDashPayCents"),
                basePayCents = it.int("basePayCents"),
                combinedTipCents = it.int("combinedTipCents"),
                readAt = it.getLong("readAt"),
            )
        }
        // Only assignedPendingId may be absent; the other four fields are read with get calls.
        val offerTipCandidates = root.arr("offerTipCandidates").objects().map {
            OfferTipCandidate(
                id = it.getLong("id"),
                offerGroupId = it.getLong("offerGroupId"),
                renderOrder = it.getInt("renderOrder"),
                amountCents = it.getInt("amountCents"),
                assignedPendingId = it.lng("assignedPendingId"),
            )
        }
        // Unlike most other tables, latitude and longitude are mandatory here, while speed and
        // accuracy may be absent.
        val waitPositions = root.arr("waitPositions").objects().map {
            WaitPosition(
                id = it.getLong("id"),
                waitSampleId = it.getLong("waitSampleId"),
                observedAt = it.getLong("observedAt"),
                latitude = it.getDouble("latitude"),
                longitude = it.getDouble("longitude"),
                speedMps = it.flt("speedMps"), accuracyM = it.flt("accuracyM"),
                positionSource = it.str("positionSource"),
            )
        }
        // date is read as a string and kept as written; no date parsing happens here.
        val reimbursements = root.arr("reimbursements").objects().map {
            Reimbursement(
                id = it.getLong("id"), date = it.getString("date"),
                amountCents = it.getInt("amountCents"),
                capturedAt = it.getLong("capturedAt"),
                confirmedAt = it.lng("confirmedAt"),
            )
        }
        // A missing platform defaults to "doordash", the same rule as tip entries and offer
        // captures.
        val pendings = root.arr("pendingCaptures").objects().map {
            PendingCapture(
                id = it.getLong("id"), capturedAt = it.getLong("capturedAt"),
                storeKey = it.getString("storeKey"), storeLabel = it.getString("storeLabel"),
                customerName = it.str("customerName"),
                displayAddress = it.getString("displayAddress"),
                tipCents = it.int("tipCents"), baseCents = it.int("baseCents"),
                peakCents = it.int("peakCents"), totalCents = it.int("totalCents"),
                tipMatchedAt = it.lng("tipMatchedAt"), status = it.getString("status"),
                offerGroupId = it.lng("offerGroupId"),
                offerOrderCount = it.int("offerOrderCount"),
                unmatchedReason = it.str("unmatchedReason"),
                platform = it.str("platform") ?: "doordash",
                miles = it.dbl("miles"),
            )
        }
        // platinum is mandatory here, while totalWillBeHigher keeps three states: true, false or
        // null when absent.
        val offers = root.arr("offerCaptures").objects().map {
            OfferCapture(
                id = it.getLong("id"), capturedAt = it.getLong("capturedAt"),
                assignmentId = it.getString("assignmentId"), platinum = it.getBoolean("platinum"),
                payCents = it.int("payCents"), miles = it.dbl("miles"),
                storeName = it.str("storeName"),
                latitude = it.dbl("latitude"), longitude = it.dbl("longitude"),
                speedMps = it.dbl("speedMps"), deliverByAt = it.lng("deliverByAt"),
                deliverByText = it.str("deliverByText"),
                totalWillBeHigher = if (it.isNull("totalWillBeHigher")) null
                    else it.getBoolean("totalWillBeHigher"),
                pickupStoreCount = it.int("pickupStoreCount"),
                platform = it.str("platform") ?: "doordash",
            )
        }
        // Both wait bounds and inHotspot are required; the position fields may be absent.
        val zoneSamples = root.arr("zoneSamples").objects().map {
            ZoneSample(
                id = it.getLong("id"), capturedAt = it.getLong("capturedAt"),
                waitLowMin = it.getInt("waitLowMin"), waitHighMin = it.getInt("waitHighMin"),
                inHotspot = it.getBoolean("inHotspot"),
                latitude = it.dbl("latitude"), longitude = it.dbl("longitude"),
                speedMps = it.flt("speedMps")
            )
        }
        // endedWhileWaiting is read before building the sample because the endedBy fallback below
        // needs it. A missing value counts as false.
        val waitSamples = root.arr("waitSamples").objects().map {
            val endedWhileWaiting = it.optBoolean("endedWhileWaiting", false)
            WaitSample(
                id = it.getLong("id"), capturedAt = it.getLong("capturedAt"),
                waitSeconds = it.getInt("waitSeconds"),
                latitude = it.dbl("latitude"), longitude = it.dbl("longitude"),
                speedMps = it.flt("speedMps"), endedWhileWaiting = endedWhileWaiting,
                zoneEstStartLowMin = it.int("zoneEstStartLowMin"),
                zoneEstStartHighMin = it.int("zoneEstStartHighMin"),
                zoneEstLastLowMin = it.int("zoneEstLastLowMin"),
                zoneEstLastHighMin = it.int("zoneEstLastHighMin"),
                zoneEstChanges = it.int("zoneEstChanges"),
                endedAt = it.lng("endedAt"),
                appsOnline = it.str("appsOnline"),
                // Without endedBy, derive it from endedWhileWaiting.
                endedBy = it.str("endedBy") ?: WaitSample.endedByFor(endedWhileWaiting)
            )
        }
        // endAt may be absent, for example on a gap that was still open at export.
        val waitGaps = root.arr("waitGaps").objects().map {
            WaitGap(
                id = it.getLong("id"),
                waitSampleId = it.getLong("waitSampleId"),
                startAt = it.getLong("startAt"),
                endAt = it.lng("endAt"),
                kind = it.getString("kind")
            )
        }
        // cents and lineOrder are optional integers here, unlike most cents fields elsewhere,
        // which are required.
        val weekPayLines = root.arr("weekPayLines").objects().map {
            WeekPayLine(
                id = it.getLong("id"),
                weekStartIso = it.getString("weekStartIso"),
                label = it.getString("label"),
                cents = it.int("cents"),
                lineOrder = it.int("lineOrder"),
                kind = it.str("kind"),
                capturedAt = it.getLong("capturedAt")
            )
        }
        // valueText may be absent; weekStartIso and name are required.
        val weekSummaryRows = root.arr("weekSummaryRows").objects().map {
            WeekSummaryRow(
                id = it.getLong("id"),
                weekStartIso = it.getString("weekStartIso"),
                name = it.getString("name"),
                valueText = it.str("valueText"),
                capturedAt = it.getLong("capturedAt")
            )
        }
        val vertices = root.arr("zoneVertices").objects().map {
            ZoneVertex(
                id = it.getLong("id"),
                // A missing zoneId falls back to 0.
                zoneId = it.lng("zoneId") ?: 0L,
                ordinal = it.getInt("ordinal"),
                latitude = it.getDouble("latitude"), longitude = it.getDouble("longitude")
            )
        }
        // All four fields are required for each zone.
        val zones = root.arr("zones").objects().map {
            Zone(
                id = it.getLong("id"), name = it.getString("name"),
                createdAt = it.getLong("createdAt"), active = it.getBoolean("active")
            )
        }
        // baseCents and peakCents fall back to 0 rather than null, so a segment exported without
        // pay restores with zero pay.
        val engagedSegments = root.arr("engagedSegments").objects().map {
            EngagedSegment(
                id = it.getLong("id"), startedAt = it.getLong("startedAt"),
                endedAt = it.getLong("endedAt"), miles = it.getDouble("miles"),
                baseCents = it.optInt("baseCents", 0), peakCents = it.optInt("peakCents", 0),
                offerGroupId = it.lng("offerGroupId")
            )
        }

        // The optional settings block: only datastores listed in AppSettings.BACKED_UP
        // are kept, and datastores left without any valid entry are dropped.
        val settings = root.optJSONObject("settings")?.let { block ->
            block.keys().asSequence()
                .filter { it in AppSettings.BACKED_UP }
                .mapNotNull { datastore ->
                    val keysObj = block.optJSONObject(datastore) ?: return@mapNotNull null
                    // An entry whose value is not a JSON object is skipped rather than failing the
                    // restore.
                    val keys = keysObj.keys().asSequence().mapNotNull { key ->
                        val entryObj = keysObj.optJSONObject(key) ?: return@mapNotNull null
                        // Each value is read back as the type its tag names.
                        val type = entryObj.optString("t")
                        // Example: {"t":"l","v":5} becomes Entry("l", 5L). A missing "v" still
                        // yields the opt default for its tag: false, 0, 0L, an empty string, or
                        // NaN for "f".
                        val value: Any = when (type) {
                            "b" -> entryObj.optBoolean("v")
                            "i" -> entryObj.optInt("v")
                            "l" -> entryObj.optLong("v")
                            "f" -> entryObj.optDouble("v").toFloat()
                            "s" -> entryObj.optString("v")
                            else -> return@mapNotNull null    // unknown type: skip, don't misinterpret
                        }
                        // The tag is kept next to the value, so a later toJson writes the same tag
                        // back and the type survives repeated round trips.
                        key to AppSettings.Entry(type, value)
                    }.toMap()
                    // A datastore with no readable entries is dropped here. Example: one whose
                    // only entry has an unknown tag never appears in the result.
                    if (keys.isEmpty()) null else datastore to keys
                }
                .toMap()
        } ?: emptyMap()

        // Arguments are positional, so they must follow BackupData's parameter order, which
        // differs from the order toJson writes the arrays.
        return BackupData(
            addresses, entries, pendings, offers, zoneSamples, waitSamples,
            vertices, zones, engagedSegments,
            reimbursements, waitPositions, offerTipReadings, offerTipCandidates,
            dashSessions, tipUpdateProposals, storeLocations, seenOffers, waitGaps,
            weekPayLines, weekSummaryRows,
            // Empty map when the file carried no settings.
            settings
        )
    }
}
