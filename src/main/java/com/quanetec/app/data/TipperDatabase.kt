/*
 * Declares the Room database over twenty entity tables at version TIPPER_DB_VERSION, a lazily
 * built process-wide instance, and the hand-written chain of schema migrations. On the first open
 * of an older file, Room runs one migration per version step until it reaches the current version,
 * then checks the resulting tables against the entity classes. Each migration's SQL therefore has
 * to produce exactly the columns, nullability, defaults, foreign keys and indices the entities
 * declare. No destructive fallback is configured, so a missing step makes the open fail rather
 * than wiping data.
 */
package com.quanetec.app.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * Raising this version requires a matching migration ending at the new version in ALL_MIGRATIONS,
 * or older installs cannot open the database.
 */
const val TIPPER_DB_VERSION = 36

/**
 * The entity list has to stay in step with the twenty tables that replaceAll and snapshotAll
 * cover. exportSchema asks Room's annotation processor to write each version's schema out.
 */
@Database(
    entities = [
        Address::class,
        TipEntry::class,
        PendingCapture::class,
        OfferCapture::class,
        ZoneSample::class,
        ZoneVertex::class,
        Zone::class,
        WaitSample::class,
        EngagedSegment::class,
        Reimbursement::class,
        WaitPosition::class,
        OfferTipReading::class,
        OfferTipCandidate::class,
        DashSession::class,
        TipUpdateProposal::class,
        StoreLocation::class,
        SeenOffer::class,
        WaitGap::class,
        WeekPayLine::class,
        WeekSummaryRow::class,
    ],
    version = TIPPER_DB_VERSION,
    exportSchema = true,
)
/**
 * Room generates the concrete subclass, and callers obtain it only through getInstance.
 */
abstract class TipperDatabase : RoomDatabase() {
    /**
     * Room returns the generated implementation of TipperDao.
     */
    abstract fun tipperDao(): TipperDao

    /**
     * Holds the single instance and every migration step.
     */
    companion object {
        @Volatile
        private var INSTANCE: TipperDatabase? = null

        /**
         * Adds the pending captures table. Later steps extend it with peak pay, offer-group
         * fields, platform and miles.
         */
        private val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // IF NOT EXISTS makes the statement harmless if the table is already present.
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS `pending_captures` (" +
                        "`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                        "`capturedAt` INTEGER NOT NULL, " +
                        "`storeKey` TEXT NOT NULL, " +
                        "`storeLabel` TEXT NOT NULL, " +
                        "`customerName` TEXT, " +
                        "`displayAddress` TEXT NOT NULL, " +
                        "`tipCents` INTEGER, " +
                        "`baseCents` INTEGER, " +
                        "`totalCents` INTEGER, " +
                        "`tipMatchedAt` INTEGER, " +
                        "`status` TEXT NOT NULL)"
                )
            }
        }

        /** v2 -> v3 : the offer log. */
        private val MIGRATION_2_3 = object : Migration(2, 3) {
            // Creates the offer log with nullable pay, miles and store.
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS `offer_captures` (" +
                        "`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                        "`capturedAt` INTEGER NOT NULL, " +
                        "`assignmentId` TEXT NOT NULL, " +
                        "`platinum` INTEGER NOT NULL, " +
                        "`payCents` INTEGER, " +
                        "`miles` REAL, " +
                        "`storeName` TEXT)"
                )
                // With the unique assignmentId index, inserting the same assignment twice through
                // a plain @Insert throws a constraint error.
                db.execSQL(
                    "CREATE UNIQUE INDEX IF NOT EXISTS " +
                        "`index_offer_captures_assignmentId` ON `offer_captures` (`assignmentId`)"
                )
            }
        }

        /** v3 -> v4 : the zone wait samples. */
        private val MIGRATION_3_4 = object : Migration(3, 4) {
            // Adds zone samples. inHotspot is stored as 0 or 1, so zoneByHour can sum it.
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS `zone_samples` (" +
                        "`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                        "`capturedAt` INTEGER NOT NULL, " +
                        "`waitLowMin` INTEGER NOT NULL, " +
                        "`waitHighMin` INTEGER NOT NULL, " +
                        "`inHotspot` INTEGER NOT NULL)"
                )
            }
        }

        /** v4 -> v5 : where a zone sample was taken. */
        private val MIGRATION_4_5 = object : Migration(4, 5) {
            // Adds nullable columns, so existing samples get NULL coordinates.
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE `zone_samples` ADD COLUMN `latitude` REAL")
                db.execSQL("ALTER TABLE `zone_samples` ADD COLUMN `longitude` REAL")
            }
        }

        /** v5 -> v6 : wait observations in seconds. */
        private val MIGRATION_5_6 = object : Migration(5, 6) {
            // Creates the wait samples table, the parent of wait positions and wait gaps.
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS `wait_samples` (" +
                        "`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                        "`capturedAt` INTEGER NOT NULL, " +
                        "`waitSeconds` INTEGER NOT NULL, " +
                        "`latitude` REAL, " +
                        "`longitude` REAL)"
                )
            }
        }

        /** v6 -> v7 : speed on zone and wait samples. */
        private val MIGRATION_6_7 = object : Migration(6, 7) {
            // Adds speed as nullable on both sample tables, so older rows read as unknown speed.
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE `zone_samples` ADD COLUMN `speedMps` REAL")
                db.execSQL("ALTER TABLE `wait_samples` ADD COLUMN `speedMps` REAL")
            }
        }

        /** v7 -> v8 : a drawn hotspot polygon. */
        private val MIGRATION_7_8 = object : Migration(7, 8) {
            // Creates the first vertex table, with no zone column yet.
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS `zone_vertices` (" +
                        "`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                        "`ordinal` INTEGER NOT NULL, " +
                        "`latitude` REAL NOT NULL, " +
                        "`longitude` REAL NOT NULL)"
                )
            }
        }

        /** v8 -> v9 : the delivery's miles. */
        private val MIGRATION_8_9 = object : Migration(8, 9) {
            // Adds nullable miles, so older deliveries read as unknown distance.
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE `tip_entries` ADD COLUMN `miles` REAL")
            }
        }

        /** v9 -> v10 : an address's note + tags. */
        private val MIGRATION_9_10 = object : Migration(9, 10) {
            // Adds note and tags as nullable, so existing addresses carry neither.
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE `addresses` ADD COLUMN `note` TEXT")
                db.execSQL("ALTER TABLE `addresses` ADD COLUMN `tags` TEXT")
            }
        }

        /** v10 -> v11 : whether a wait sample ended while waiting. */
        private val MIGRATION_10_11 = object : Migration(10, 11) {
            // SQLite requires a default when adding a NOT NULL column, so existing waits get 0,
            // meaning they did not end while waiting. That 0 later feeds the backfill of endedBy
            // and the forecast event count.
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL(
                    "ALTER TABLE `wait_samples` ADD COLUMN " +
                        "`endedWhileWaiting` INTEGER NOT NULL DEFAULT 0",
                )
            }
        }

        /** v11 -> v12 : engaged segments. */
        private val MIGRATION_11_12 = object : Migration(11, 12) {
            // Creates engaged segments with required start, end and miles.
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS `engaged_segments` (" +
                        "`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                        "`startedAt` INTEGER NOT NULL, " +
                        "`endedAt` INTEGER NOT NULL, " +
                        "`miles` REAL NOT NULL)",
                )
            }
        }

        /** v12 -> v13 : per-segment base and peak pay. */
        private val MIGRATION_12_13 = object : Migration(12, 13) {
            // The 0 defaults give old segments zero base and peak pay instead of NULL.
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE `engaged_segments` ADD COLUMN `baseCents` INTEGER NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE `engaged_segments` ADD COLUMN `peakCents` INTEGER NOT NULL DEFAULT 0")
            }
        }

        /** v13 -> v14 : base-vs-peak split on the delivery and its capture. */
        private val MIGRATION_13_14 = object : Migration(13, 14) {
            // Adds nullable pay splits on entries and pending captures. qualifyingSince treats a
            // null as 0.
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE `tip_entries` ADD COLUMN `baseCents` INTEGER")
                db.execSQL("ALTER TABLE `tip_entries` ADD COLUMN `peakCents` INTEGER")
                db.execSQL("ALTER TABLE `pending_captures` ADD COLUMN `peakCents` INTEGER")
            }
        }

        /** v14 -> v15 : named hotspot zones. Existing vertices are
         *  backfilled into an active zone. */
        private val MIGRATION_14_15 = object : Migration(14, 15) {
            // Introduces named zones and attaches existing vertices to one new zone.
            override fun migrate(db: SupportSQLiteDatabase) {
                // active defaults to 0, so only the backfilled zone below starts active.
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS `zones` (" +
                        "`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                        "`name` TEXT NOT NULL, " +
                        "`createdAt` INTEGER NOT NULL, " +
                        "`active` INTEGER NOT NULL DEFAULT 0)",
                )
                // zoneId starts at 0 as a placeholder until the UPDATE below points it at a real
                // zone.
                db.execSQL("ALTER TABLE `zone_vertices` ADD COLUMN `zoneId` INTEGER NOT NULL DEFAULT 0")
                // Inserts a zone only when vertices already exist. strftime('%s') gives seconds,
                // and multiplying by 1000 stores milliseconds like the other timestamps.
                db.execSQL(
                    "INSERT INTO `zones` (`name`, `createdAt`, `active`) " +
                        "SELECT 'My zone', CAST(strftime('%s','now') AS INTEGER) * 1000, 1 " +
                        "WHERE EXISTS (SELECT 1 FROM `zone_vertices`)",
                )
                // The zones table was empty before this step, so the lowest id is the zone just
                // inserted. With no vertices, the update has nothing to change.
                db.execSQL(
                    "UPDATE `zone_vertices` SET `zoneId` = " +
                        "(SELECT `id` FROM `zones` ORDER BY `id` LIMIT 1) " +
                        "WHERE EXISTS (SELECT 1 FROM `zones`)",
                )
            }
        }

        /** v15 -> v16 : the position + speed at offer capture. */
        private val MIGRATION_15_16 = object : Migration(15, 16) {
            // Adds nullable position and speed, so older offers fall under
            // unknownSpeedOffersSince.
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE `offer_captures` ADD COLUMN `latitude` REAL")
                db.execSQL("ALTER TABLE `offer_captures` ADD COLUMN `longitude` REAL")
                db.execSQL("ALTER TABLE `offer_captures` ADD COLUMN `speedMps` REAL")
            }
        }

        /** v16 -> v17 : each delivered entry carries its own store name. */
        private val MIGRATION_16_17 = object : Migration(16, 17) {
            // Adds a nullable store name, so older entries have none for lastStore.
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE `tip_entries` ADD COLUMN `storeName` TEXT")
            }
        }

        /** v17 -> v18 : offer group id, order count and unmatched reason
         *  on pending captures. */
        private val MIGRATION_17_18 = object : Migration(17, 18) {
            // Adds three nullable columns to pending captures.
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE `pending_captures` ADD COLUMN `offerGroupId` INTEGER")
                db.execSQL("ALTER TABLE `pending_captures` ADD COLUMN `offerOrderCount` INTEGER")
                db.execSQL("ALTER TABLE `pending_captures` ADD COLUMN `unmatchedReason` TEXT")
            }
        }

        /** v18 -> v19 : persist the offer-group id on the delivery too. */
        private val MIGRATION_18_19 = object : Migration(18, 19) {
            // The index serves the offerGroupId filters and grouping in deliveriesInGroup,
            // groupSize, entriesForGroup and stackGroupSizes.
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE `tip_entries` ADD COLUMN `offerGroupId` INTEGER")
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_tip_entries_offerGroupId` ON `tip_entries` (`offerGroupId`)")
            }
        }

        /** v19 -> v20 : per-day reimbursements, one per date. */
        private val MIGRATION_19_20 = object : Migration(19, 20) {
            // Creates reimbursements, with confirmedAt null until the user confirms.
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS `reimbursements` (" +
                        "`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                        "`date` TEXT NOT NULL, " +
                        "`amountCents` INTEGER NOT NULL, " +
                        "`capturedAt` INTEGER NOT NULL, " +
                        "`confirmedAt` INTEGER)",
                )
                // The unique date index is what keeps recordReimbursement at one row per date. A
                // plain insert of a repeated date aborts.
                db.execSQL(
                    "CREATE UNIQUE INDEX IF NOT EXISTS `index_reimbursements_date` " +
                        "ON `reimbursements` (`date`)",
                )
            }
        }

        /** v20 -> v21 : the wait trail -- one row per location fix taken
         *  during a wait, linked to its wait sample and deleted with it. */
        private val MIGRATION_20_21 = object : Migration(20, 21) {
            // The cascading foreign key removes a wait's positions when its wait sample is
            // deleted.
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS `wait_positions` (" +
                        "`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                        "`waitSampleId` INTEGER NOT NULL, " +
                        "`observedAt` INTEGER NOT NULL, " +
                        "`latitude` REAL NOT NULL, " +
                        "`longitude` REAL NOT NULL, " +
                        "`speedMps` REAL, " +
                        "FOREIGN KEY(`waitSampleId`) REFERENCES " +
                        "`wait_samples`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )",
                )
                // Indexes the foreign key column so positionsForWaitSample and the cascade do not
                // scan the table.
                db.execSQL(
                    "CREATE INDEX IF NOT EXISTS `index_wait_positions_waitSampleId` " +
                        "ON `wait_positions` (`waitSampleId`)",
                )
            }
        }

        /** v21 -> v22 : offer tip readings and their per-leg tip candidates. */
        private val MIGRATION_21_22 = object : Migration(21, 22) {
            // offerGroupId is a plain primary key without autoincrement, so each group has one
            // reading row, which upsertOfferTipReading updates in place.
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS `offer_tip_readings` (" +
                        "`offerGroupId` INTEGER PRIMARY KEY NOT NULL, " +
                        "`depth` INTEGER NOT NULL, " +
                        "`legCount` INTEGER NOT NULL, " +
                        "`combinedTotalCents` INTEGER, " +
                        "`doorDashPayCents` INTEGER, " +
                        "`basePayCents` INTEGER, " +
                        "`combinedTipCents` INTEGER, " +
                        "`readAt` INTEGER NOT NULL)",
                )
                // Candidates cascade from their reading. Deleting or replacing a reading row
                // removes its candidates, which is why readings are upserted rather than replaced.
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS `offer_tip_candidates` (" +
                        "`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                        "`offerGroupId` INTEGER NOT NULL, " +
                        "`renderOrder` INTEGER NOT NULL, " +
                        "`amountCents` INTEGER NOT NULL, " +
                        "`assignedPendingId` INTEGER, " +
                        "FOREIGN KEY(`offerGroupId`) REFERENCES " +
                        "`offer_tip_readings`(`offerGroupId`) ON UPDATE NO ACTION ON DELETE CASCADE )",
                )
                // Indexes the foreign key that offerTipCandidates and clearOfferTipCandidates
                // filter on.
                db.execSQL(
                    "CREATE INDEX IF NOT EXISTS `index_offer_tip_candidates_offerGroupId` " +
                        "ON `offer_tip_candidates` (`offerGroupId`)",
                )
            }
        }

        /** v22 -> v23 : remember the source of a wait trail position. */
        private val MIGRATION_22_23 = object : Migration(22, 23) {
            // Adds a nullable text column, so older positions have no source.
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE `wait_positions` ADD COLUMN `positionSource` TEXT")
            }
        }

        /** v23 -> v24 : warn-on-offer flag on addresses, customer name on
         *  delivered entries. */
        private val MIGRATION_23_24 = object : Migration(23, 24) {
            // The 0 default leaves existing addresses unflagged. customerName is nullable.
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE `addresses` ADD COLUMN `warnOnOffer` INTEGER NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE `tip_entries` ADD COLUMN `customerName` TEXT")
            }
        }

        /** v24 -> v25 : the dash recorder's session blocks. */
        private val MIGRATION_24_25 = object : Migration(24, 25) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Creates the first form of the session table, which the next step replaces.
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS `dash_sessions` (" +
                        "`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                        "`startedAt` INTEGER NOT NULL, " +
                        "`endedAt` INTEGER NOT NULL, " +
                        "`miles` REAL NOT NULL, " +
                        "`endReason` TEXT)",
                )
                // Indexes the columns used for time-range reads.
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_dash_sessions_startedAt` ON `dash_sessions` (`startedAt`)")
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_dash_sessions_endedAt` ON `dash_sessions` (`endedAt`)")
            }
        }

        /** v25 -> v26 : session phase miles. The old table is dropped and
         *  rebuilt, discarding its rows. */
        private val MIGRATION_25_26 = object : Migration(25, 26) {
            // Replaces the session table with phase mileage columns.
            override fun migrate(db: SupportSQLiteDatabase) {
                // Dropping the table discards every recorded session, since no rows are copied.
                db.execSQL("DROP TABLE IF EXISTS `dash_sessions`")
                // Adds per-phase miles and a required startReason. dashMileageSince classifies
                // sessions by startReason and endReason.
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS `dash_sessions` (" +
                        "`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                        "`startedAt` INTEGER NOT NULL, " +
                        "`endedAt` INTEGER NOT NULL, " +
                        "`lastSeenAt` INTEGER NOT NULL, " +
                        "`idleMiles` REAL NOT NULL, " +
                        "`deliveryMiles` REAL NOT NULL, " +
                        "`pausedMiles` REAL NOT NULL, " +
                        "`startReason` TEXT NOT NULL, " +
                        "`endReason` TEXT)",
                )
                // Only the startedAt index is recreated, because the endedAt index went away with
                // the dropped table.
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_dash_sessions_startedAt` ON `dash_sessions` (`startedAt`)")
            }
        }

        /** v26 -> v27 : proposed tip updates for delivered entries. */
        private val MIGRATION_26_27 = object : Migration(26, 27) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // The cascading foreign key removes an entry's proposals when the entry is
                // deleted.
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS `tip_update_proposals` (" +
                        "`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                        "`tipEntryId` INTEGER NOT NULL, " +
                        "`proposedCents` INTEGER NOT NULL, " +
                        "`recordedCents` INTEGER NOT NULL, " +
                        "`source` TEXT NOT NULL, " +
                        "`seenAt` INTEGER NOT NULL, " +
                        "`status` TEXT NOT NULL, " +
                        "`resolvedAt` INTEGER, " +
                        "FOREIGN KEY(`tipEntryId`) REFERENCES `tip_entries`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )",
                )
                // Indexes tipEntryId for the per-entry proposal counts and updates.
                db.execSQL(
                    "CREATE INDEX IF NOT EXISTS `index_tip_update_proposals_tipEntryId` " +
                        "ON `tip_update_proposals` (`tipEntryId`)",
                )
            }
        }

        /** v27 -> v28 : remember a store location per resolved address.
         *  The address is part of the key, so one store can have several. */
        private val MIGRATION_27_28 = object : Migration(27, 28) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Coordinates and their source are nullable until resolved, which
                // storeLocationsMissingCoords looks for.
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS `store_locations` (" +
                        "`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                        "`storeKey` TEXT NOT NULL, " +
                        "`addressKey` TEXT NOT NULL, " +
                        "`storeName` TEXT NOT NULL, " +
                        "`displayAddress` TEXT NOT NULL, " +
                        "`latitude` REAL, " +
                        "`longitude` REAL, " +
                        "`locationSource` TEXT, " +
                        "`firstSeenAt` INTEGER NOT NULL, " +
                        "`lastSeenAt` INTEGER NOT NULL, " +
                        "`observations` INTEGER NOT NULL)",
                )
                // The unique pair makes storeLocation return at most one row.
                db.execSQL(
                    "CREATE UNIQUE INDEX IF NOT EXISTS " +
                        "`index_store_locations_storeKey_addressKey` " +
                        "ON `store_locations` (`storeKey`, `addressKey`)",
                )
                // Indexes storeKey alone for storeLocationsFor and storeLocationCount.
                db.execSQL(
                    "CREATE INDEX IF NOT EXISTS `index_store_locations_storeKey` " +
                        "ON `store_locations` (`storeKey`)",
                )
            }
        }

        /** v28 -> v29 : persist the reported horizontal accuracy. */
        private val MIGRATION_28_29 = object : Migration(28, 29) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Adds a nullable accuracy, so older positions have none.
                db.execSQL("ALTER TABLE `wait_positions` ADD COLUMN `accuracyM` REAL")
            }
        }

        /** v29 -> v30 : rebuild `tip_entries`, copying every row across. */
        private val MIGRATION_29_30 = object : Migration(29, 30) {
            // SQLite cannot change an existing table's constraints in place, so this step creates
            // the new definition, copies the rows, drops the old table and renames the new one.
            // The new definition declares the cascading foreign key to addresses.
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS `tip_entries_new` (" +
                        "`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                        "`addressId` INTEGER NOT NULL, " +
                        "`timestamp` INTEGER NOT NULL, " +
                        "`tipped` INTEGER NOT NULL, " +
                        "`tipAmountCents` INTEGER, " +
                        "`note` TEXT, " +
                        "`miles` REAL, " +
                        "`baseCents` INTEGER, " +
                        "`peakCents` INTEGER, " +
                        "`storeName` TEXT, " +
                        "`offerGroupId` INTEGER, " +
                        "`customerName` TEXT, " +
                        "FOREIGN KEY(`addressId`) REFERENCES `addresses`(`id`) " +
                        "ON UPDATE NO ACTION ON DELETE CASCADE )",
                )
                // Copies ids with the other columns, so rows that refer to entries by id still
                // match after the swap.
                db.execSQL(
                    "INSERT INTO `tip_entries_new` " +
                        "(`id`, `addressId`, `timestamp`, `tipped`, `tipAmountCents`, " +
                        "`note`, `miles`, `baseCents`, `peakCents`, `storeName`, " +
                        "`offerGroupId`, `customerName`) " +
                        "SELECT `id`, `addressId`, `timestamp`, `tipped`, `tipAmountCents`, " +
                        "`note`, `miles`, `baseCents`, `peakCents`, `storeName`, " +
                        "`offerGroupId`, `customerName` FROM `tip_entries`",
                )
                // The drop happens only after the copy, so the data exists in the new table first.
                db.execSQL("DROP TABLE `tip_entries`")
                // After the rename, the new table answers to the name the entity expects.
                db.execSQL("ALTER TABLE `tip_entries_new` RENAME TO `tip_entries`")
                // Dropping the old table removed its indices, so both are recreated on the renamed
                // table.
                db.execSQL(
                    "CREATE INDEX IF NOT EXISTS `index_tip_entries_addressId` " +
                        "ON `tip_entries` (`addressId`)",
                )
                db.execSQL(
                    "CREATE INDEX IF NOT EXISTS `index_tip_entries_offerGroupId` " +
                        "ON `tip_entries` (`offerGroupId`)",
                )
            }
        }

        /** v30 -> v31 : remember the offers coming in, one row per
         *  normalized address. */
        private val MIGRATION_30_31 = object : Migration(30, 31) {
            // Creates the seen offers log, which recordSeenOffer keeps pruned.
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS `seen_offers` (" +
                        "`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                        "`displayAddress` TEXT NOT NULL, " +
                        "`normalizedAddress` TEXT NOT NULL, " +
                        "`payCents` INTEGER, " +
                        "`miles` REAL, " +
                        "`seenAt` INTEGER NOT NULL)",
                )
                // The unique normalizedAddress index is what makes recordSeenOffer's
                // ignore-then-refresh keep one row per address.
                db.execSQL(
                    "CREATE UNIQUE INDEX IF NOT EXISTS " +
                        "`index_seen_offers_normalizedAddress` " +
                        "ON `seen_offers` (`normalizedAddress`)",
                )
            }
        }

        /** v31 -> v32 : the store an offer was for. */
        private val MIGRATION_31_32 = object : Migration(31, 32) {
            // Adds a nullable store name.
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE `seen_offers` ADD COLUMN `storeName` TEXT")
            }
        }

        /** v32 -> v33 : the zone's estimated wait brackets (min/max, minutes)
         *  at the start and end of a wait, and how often they changed. */
        private val MIGRATION_32_33 = object : Migration(32, 33) {
            // Each bracket column is nullable, so waits without a zone estimate stay NULL.
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE `wait_samples` ADD COLUMN `zoneEstStartLowMin` INTEGER")
                db.execSQL("ALTER TABLE `wait_samples` ADD COLUMN `zoneEstStartHighMin` INTEGER")
                db.execSQL("ALTER TABLE `wait_samples` ADD COLUMN `zoneEstLastLowMin` INTEGER")
                db.execSQL("ALTER TABLE `wait_samples` ADD COLUMN `zoneEstLastHighMin` INTEGER")
                db.execSQL("ALTER TABLE `wait_samples` ADD COLUMN `zoneEstChanges` INTEGER")
            }
        }

        /** v33 -> v34 : `tipped` becomes nullable, so a delivered entry can
         *  record an unknown tip. */
        private val MIGRATION_33_34 = object : Migration(33, 34) {
            // SQLite cannot drop a NOT NULL constraint in place, so this rebuild repeats the
            // previous pattern with tipped made nullable. Existing rows keep their 0 or 1, and
            // NULL becomes possible for unknown tips, such as TipRecord's result for a null
            // amount.
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS `tip_entries_new` (" +
                        "`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                        "`addressId` INTEGER NOT NULL, " +
                        "`timestamp` INTEGER NOT NULL, " +
                        "`tipped` INTEGER, " +
                        "`tipAmountCents` INTEGER, " +
                        "`note` TEXT, " +
                        "`miles` REAL, " +
                        "`baseCents` INTEGER, " +
                        "`peakCents` INTEGER, " +
                        "`storeName` TEXT, " +
                        "`offerGroupId` INTEGER, " +
                        "`customerName` TEXT, " +
                        "FOREIGN KEY(`addressId`) REFERENCES `addresses`(`id`) " +
                        "ON UPDATE NO ACTION ON DELETE CASCADE )",
                )
                // Copies every row with its id into the relaxed table.
                db.execSQL(
                    "INSERT INTO `tip_entries_new` " +
                        "(`id`, `addressId`, `timestamp`, `tipped`, `tipAmountCents`, " +
                        "`note`, `miles`, `baseCents`, `peakCents`, `storeName`, " +
                        "`offerGroupId`, `customerName`) " +
                        "SELECT `id`, `addressId`, `timestamp`, `tipped`, `tipAmountCents`, " +
                        "`note`, `miles`, `baseCents`, `peakCents`, `storeName`, " +
                        "`offerGroupId`, `customerName` FROM `tip_entries`",
                )
                // The drop follows the copy so no row is lost.
                db.execSQL("DROP TABLE `tip_entries`")
                // Renames the copy back to the entity's table name.
                db.execSQL("ALTER TABLE `tip_entries_new` RENAME TO `tip_entries`")
                // Recreates the index lost with the dropped table.
                db.execSQL(
                    "CREATE INDEX IF NOT EXISTS `index_tip_entries_addressId` " +
                        "ON `tip_entries` (`addressId`)",
                )
                // Recreates the offer-group index as well.
                db.execSQL(
                    "CREATE INDEX IF NOT EXISTS `index_tip_entries_offerGroupId` " +
                        "ON `tip_entries` (`offerGroupId`)",
                )
            }
        }

        /** v34 -> v35 : wait end times and wait gaps, offer deliver-by and
         *  pickup fields, segment offer groups, and the week pay lines and
         *  summary rows. */
        private val MIGRATION_34_35 = object : Migration(34, 35) {
            // Makes several independent additions in one step.
            override fun migrate(db: SupportSQLiteDatabase) {
                // Existing waits get a NULL end time, so forecast queries fall back to capturedAt
                // for them.
                db.execSQL("ALTER TABLE `wait_samples` ADD COLUMN `endedAt` INTEGER")
                db.execSQL("ALTER TABLE `offer_captures` ADD COLUMN `deliverByAt` INTEGER")
                db.execSQL("ALTER TABLE `offer_captures` ADD COLUMN `deliverByText` TEXT")
                // totalWillBeHigher is stored as a nullable 0 or 1.
                db.execSQL("ALTER TABLE `offer_captures` ADD COLUMN `totalWillBeHigher` INTEGER")
                db.execSQL("ALTER TABLE `offer_captures` ADD COLUMN `pickupStoreCount` INTEGER")
                db.execSQL("ALTER TABLE `engaged_segments` ADD COLUMN `offerGroupId` INTEGER")
                // Gaps cascade from their wait sample like positions do. endAt stays nullable
                // while a gap is still open.
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS `wait_gaps` (" +
                        "`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                        "`waitSampleId` INTEGER NOT NULL, " +
                        "`startAt` INTEGER NOT NULL, " +
                        "`endAt` INTEGER, " +
                        "`kind` TEXT NOT NULL, " +
                        "FOREIGN KEY(`waitSampleId`) REFERENCES `wait_samples`(`id`) " +
                        "ON UPDATE NO ACTION ON DELETE CASCADE )",
                )
                // Indexes the foreign key that waitGapsForWaitSample filters on.
                db.execSQL(
                    "CREATE INDEX IF NOT EXISTS `index_wait_gaps_waitSampleId` " +
                        "ON `wait_gaps` (`waitSampleId`)",
                )
                // Week pay lines have a nullable amount and order.
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS `week_pay_lines` (" +
                        "`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                        "`weekStartIso` TEXT NOT NULL, " +
                        "`label` TEXT NOT NULL, " +
                        "`cents` INTEGER, " +
                        "`lineOrder` INTEGER, " +
                        "`kind` TEXT, " +
                        "`capturedAt` INTEGER NOT NULL)",
                )
                // The unique (weekStartIso, label) pair is the natural key recordWeekPayLine looks
                // up.
                db.execSQL(
                    "CREATE UNIQUE INDEX IF NOT EXISTS " +
                        "`index_week_pay_lines_weekStartIso_label` " +
                        "ON `week_pay_lines` (`weekStartIso`, `label`)",
                )
                // Creates the week summary rows table.
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS `week_summary_rows` (" +
                        "`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                        "`weekStartIso` TEXT NOT NULL, " +
                        "`name` TEXT NOT NULL, " +
                        "`valueText` TEXT, " +
                        "`capturedAt` INTEGER NOT NULL)",
                )
                // The unique (weekStartIso, name) pair is the natural key recordWeekSummaryRow
                // looks up.
                db.execSQL(
                    "CREATE UNIQUE INDEX IF NOT EXISTS " +
                        "`index_week_summary_rows_weekStartIso_name` " +
                        "ON `week_summary_rows` (`weekStartIso`, `name`)",
                )
            }
        }

        /** v35 -> v36 : the platform columns.
         *
         * Everything additive; legacy rows default to 'doordash'. Wait
         * samples also get appsOnline and endedBy.
         */
        private val MIGRATION_35_36 = object : Migration(35, 36) {
            // Adds the platform columns and the per-app wait and mileage fields.
            override fun migrate(db: SupportSQLiteDatabase) {
                // SQLite needs a non-null default to add a NOT NULL column, and every existing row
                // takes that default.
                val dd = "DEFAULT 'doordash'"
                // Which platform paid / priced / offered.
                db.execSQL("ALTER TABLE `tip_entries` ADD COLUMN `platform` TEXT NOT NULL $dd")
                // Pending captures gain the same required platform column with the same default.
                db.execSQL("ALTER TABLE `pending_captures` ADD COLUMN `platform` TEXT NOT NULL $dd")
                // Miles on pending captures is nullable, so existing captures have none.
                db.execSQL("ALTER TABLE `pending_captures` ADD COLUMN `miles` REAL")
                // Existing offers are stamped with the default platform.
                db.execSQL("ALTER TABLE `offer_captures` ADD COLUMN `platform` TEXT NOT NULL $dd")
                // Wait attribution: apps online + which platform ended the wait.
                db.execSQL("ALTER TABLE `wait_samples` ADD COLUMN `appsOnline` TEXT")
                // endedBy starts as NULL on every existing wait before the backfill below.
                db.execSQL("ALTER TABLE `wait_samples` ADD COLUMN `endedBy` TEXT")
                // Backfill: waits that did not end while waiting are
                // attributed to DoorDash.
                db.execSQL(
                    "UPDATE `wait_samples` SET `endedBy` = 'doordash' " +
                        "WHERE `endedWhileWaiting` = 0",
                )
                // Multi-app set + per-app mileage buckets.
                db.execSQL("ALTER TABLE `dash_sessions` ADD COLUMN `apps` TEXT")
                // The 0 defaults give existing sessions zero miles in the new buckets instead of
                // NULL.
                db.execSQL("ALTER TABLE `dash_sessions` ADD COLUMN `uberTripMiles` REAL NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE `dash_sessions` ADD COLUMN `uberWaitMiles` REAL NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE `dash_sessions` ADD COLUMN `pausedUberOffMiles` REAL NOT NULL DEFAULT 0")
            }
        }

        /**
         * Room builds its upgrade path from each migration's start and end versions, not from
         * array position. A missing step makes an older database fail to open.
         */
        internal val ALL_MIGRATIONS: Array<Migration> = arrayOf(
            MIGRATION_1_2, MIGRATION_2_3, MIGRATION_3_4, MIGRATION_4_5, MIGRATION_5_6,
            MIGRATION_6_7, MIGRATION_7_8, MIGRATION_8_9,
            MIGRATION_9_10, MIGRATION_10_11, MIGRATION_11_12,
            MIGRATION_12_13, MIGRATION_13_14, MIGRATION_14_15,
            MIGRATION_15_16, MIGRATION_16_17, MIGRATION_17_18,
            MIGRATION_18_19, MIGRATION_19_20,
            MIGRATION_20_21, MIGRATION_21_22, MIGRATION_22_23,
            MIGRATION_23_24, MIGRATION_24_25,
            MIGRATION_25_26, MIGRATION_26_27, MIGRATION_27_28,
            MIGRATION_28_29, MIGRATION_29_30, MIGRATION_30_31,
            MIGRATION_31_32, MIGRATION_32_33, MIGRATION_33_34,
            MIGRATION_34_35, MIGRATION_35_36,
        )

        /**
         * Uses double-checked locking. The first read avoids locking once the instance exists, and
         * the second check inside synchronized keeps two racing threads from both building it.
         */
        fun getInstance(context: Context): TipperDatabase {
            // Locks on the companion object, so only one thread at a time builds the instance.
            return INSTANCE ?: synchronized(this) {
                // Passing the application context keeps the database from holding a shorter-lived
                // context. Room builds the database lazily and runs any migrations on the first
                // actual access.
                INSTANCE ?: Room.databaseBuilder(
                    context.applicationContext,
                    TipperDatabase::class.java,
                    "tipper.db",
                )
                    .addMigrations(*ALL_MIGRATIONS)
                    .build()
                    .also { INSTANCE = it }
            }
        }
    }
}
