package com.quanetec.app.data;

import androidx.annotation.NonNull;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings({"unchecked", "deprecation"})
public final class TipperDatabase_Impl extends TipperDatabase {
  private volatile TipperDao _tipperDao;

  @Override
  @NonNull
  protected SupportSQLiteOpenHelper createOpenHelper(@NonNull final DatabaseConfiguration config) {
    // 36 is the schema version. The first hash passed after the delegate must match the
    // identity_hash written into room_master_table, or opening is treated as a schema mismatch. If
    // the schema changes, the version, both hashes, the CREATE statements and the onValidateSchema
    // expectations must all change together.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(36) {
      @Override
      public void createAllTables(@NonNull final SupportSQLiteDatabase db) {
        // Runs only on a fresh database file. Every statement uses IF NOT EXISTS, so running it
        // again over existing tables leaves them untouched rather than failing.
        db.execSQL("CREATE TABLE IF NOT EXISTS `addresses` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `displayAddress` TEXT NOT NULL, `normalizedAddress` TEXT NOT NULL, `latitude` REAL, `longitude` REAL, `note` TEXT, `tags` TEXT, `warnOnOffer` INTEGER NOT NULL)");
        // The unique index means two addresses with the same normalizedAddress cannot both be
        // stored. An insert with a duplicate normalized form fails or is resolved by the DAO's
        // conflict strategy, while displayAddress may still differ.
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_addresses_normalizedAddress` ON `addresses` (`normalizedAddress`)");
        // The platform column defaults to 'doordash' at the SQL level, so rows inserted without a
        // platform get that value. ON DELETE CASCADE removes all tip entries when their address
        // row is deleted, and that only takes effect while foreign_keys is ON, which onOpen sets.
        db.execSQL("CREATE TABLE IF NOT EXISTS `tip_entries` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `addressId` INTEGER NOT NULL, `timestamp` INTEGER NOT NULL, `tipped` INTEGER, `tipAmountCents` INTEGER, `note` TEXT, `miles` REAL, `baseCents` INTEGER, `peakCents` INTEGER, `storeName` TEXT, `offerGroupId` INTEGER, `customerName` TEXT, `platform` TEXT NOT NULL DEFAULT 'doordash', FOREIGN KEY(`addressId`) REFERENCES `addresses`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_tip_entries_addressId` ON `tip_entries` (`addressId`)");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_tip_entries_offerGroupId` ON `tip_entries` (`offerGroupId`)");
        // pending_captures has no foreign keys or indices. offerGroupId and the matching to tips
        // rely on application logic, not database constraints.
        db.execSQL("CREATE TABLE IF NOT EXISTS `pending_captures` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `capturedAt` INTEGER NOT NULL, `storeKey` TEXT NOT NULL, `storeLabel` TEXT NOT NULL, `customerName` TEXT, `displayAddress` TEXT NOT NULL, `tipCents` INTEGER, `baseCents` INTEGER, `peakCents` INTEGER, `totalCents` INTEGER, `tipMatchedAt` INTEGER, `status` TEXT NOT NULL, `offerGroupId` INTEGER, `offerOrderCount` INTEGER, `unmatchedReason` TEXT, `platform` TEXT NOT NULL DEFAULT 'doordash', `miles` REAL)");
        // assignmentId is unique, which caps offer_captures at one row per assignment.
        db.execSQL("CREATE TABLE IF NOT EXISTS `offer_captures` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `capturedAt` INTEGER NOT NULL, `assignmentId` TEXT NOT NULL, `platinum` INTEGER NOT NULL, `payCents` INTEGER, `miles` REAL, `storeName` TEXT, `latitude` REAL, `longitude` REAL, `speedMps` REAL, `deliverByAt` INTEGER, `deliverByText` TEXT, `totalWillBeHigher` INTEGER, `pickupStoreCount` INTEGER, `platform` TEXT NOT NULL DEFAULT 'doordash')");
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_offer_captures_assignmentId` ON `offer_captures` (`assignmentId`)");
        db.execSQL("CREATE TABLE IF NOT EXISTS `zone_samples` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `capturedAt` INTEGER NOT NULL, `waitLowMin` INTEGER NOT NULL, `waitHighMin` INTEGER NOT NULL, `inHotspot` INTEGER NOT NULL, `latitude` REAL, `longitude` REAL, `speedMps` REAL)");
        db.execSQL("CREATE TABLE IF NOT EXISTS `wait_samples` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `capturedAt` INTEGER NOT NULL, `waitSeconds` INTEGER NOT NULL, `latitude` REAL, `longitude` REAL, `speedMps` REAL, `endedWhileWaiting` INTEGER NOT NULL, `zoneEstStartLowMin` INTEGER, `zoneEstStartHighMin` INTEGER, `zoneEstLastLowMin` INTEGER, `zoneEstLastHighMin` INTEGER, `zoneEstChanges` INTEGER, `endedAt` INTEGER, `appsOnline` TEXT, `endedBy` TEXT)");
        db.execSQL("CREATE TABLE IF NOT EXISTS `zone_vertices` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `zoneId` INTEGER NOT NULL, `ordinal` INTEGER NOT NULL, `latitude` REAL NOT NULL, `longitude` REAL NOT NULL)");
        db.execSQL("CREATE TABLE IF NOT EXISTS `engaged_segments` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `startedAt` INTEGER NOT NULL, `endedAt` INTEGER NOT NULL, `miles` REAL NOT NULL, `baseCents` INTEGER NOT NULL, `peakCents` INTEGER NOT NULL, `offerGroupId` INTEGER)");
        db.execSQL("CREATE TABLE IF NOT EXISTS `zones` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `active` INTEGER NOT NULL)");
        db.execSQL("CREATE TABLE IF NOT EXISTS `reimbursements` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `date` TEXT NOT NULL, `amountCents` INTEGER NOT NULL, `capturedAt` INTEGER NOT NULL, `confirmedAt` INTEGER)");
        // At most one reimbursement row may exist per date string.
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_reimbursements_date` ON `reimbursements` (`date`)");
        // Deleting a wait_samples row cascades to its wait_positions. wait_gaps below is set up
        // the same way.
        db.execSQL("CREATE TABLE IF NOT EXISTS `wait_positions` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `waitSampleId` INTEGER NOT NULL, `observedAt` INTEGER NOT NULL, `latitude` REAL NOT NULL, `longitude` REAL NOT NULL, `speedMps` REAL, `accuracyM` REAL, `positionSource` TEXT, FOREIGN KEY(`waitSampleId`) REFERENCES `wait_samples`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_wait_positions_waitSampleId` ON `wait_positions` (`waitSampleId`)");
        // offer_tip_readings has offerGroupId as its primary key, not an autoincrement id. There
        // is one reading per offer group, and offer_tip_candidates cascade from it.
        db.execSQL("CREATE TABLE IF NOT EXISTS `offer_tip_readings` (`offerGroupId` INTEGER NOT NULL, `depth` INTEGER NOT NULL, `legCount` INTEGER NOT NULL, `combinedTotalCents` INTEGER, `doorDashPayCents` INTEGER, `basePayCents` INTEGER, `combinedTipCents` INTEGER, `readAt` INTEGER NOT NULL, PRIMARY KEY(`offerGroupId`))");
        db.execSQL("CREATE TABLE IF NOT EXISTS `offer_tip_candidates` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `offerGroupId` INTEGER NOT NULL, `renderOrder` INTEGER NOT NULL, `amountCents` INTEGER NOT NULL, `assignedPendingId` INTEGER, FOREIGN KEY(`offerGroupId`) REFERENCES `offer_tip_readings`(`offerGroupId`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_offer_tip_candidates_offerGroupId` ON `offer_tip_candidates` (`offerGroupId`)");
        // The three trailing mileage columns have DEFAULT 0 at the SQL level, so inserts that omit
        // them store 0 rather than failing NOT NULL.
        db.execSQL("CREATE TABLE IF NOT EXISTS `dash_sessions` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `startedAt` INTEGER NOT NULL, `endedAt` INTEGER NOT NULL, `lastSeenAt` INTEGER NOT NULL, `idleMiles` REAL NOT NULL, `deliveryMiles` REAL NOT NULL, `pausedMiles` REAL NOT NULL, `startReason` TEXT NOT NULL, `endReason` TEXT, `apps` TEXT, `uberTripMiles` REAL NOT NULL DEFAULT 0, `uberWaitMiles` REAL NOT NULL DEFAULT 0, `pausedUberOffMiles` REAL NOT NULL DEFAULT 0)");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_dash_sessions_startedAt` ON `dash_sessions` (`startedAt`)");
        // A tip_update_proposals row is deleted with its tip entry. Because tip entries cascade
        // from addresses, deleting an address cascades through two levels.
        db.execSQL("CREATE TABLE IF NOT EXISTS `tip_update_proposals` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `tipEntryId` INTEGER NOT NULL, `proposedCents` INTEGER NOT NULL, `recordedCents` INTEGER NOT NULL, `source` TEXT NOT NULL, `seenAt` INTEGER NOT NULL, `status` TEXT NOT NULL, `resolvedAt` INTEGER, FOREIGN KEY(`tipEntryId`) REFERENCES `tip_entries`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_tip_update_proposals_tipEntryId` ON `tip_update_proposals` (`tipEntryId`)");
        db.execSQL("CREATE TABLE IF NOT EXISTS `store_locations` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `storeKey` TEXT NOT NULL, `addressKey` TEXT NOT NULL, `storeName` TEXT NOT NULL, `displayAddress` TEXT NOT NULL, `latitude` REAL, `longitude` REAL, `locationSource` TEXT, `firstSeenAt` INTEGER NOT NULL, `lastSeenAt` INTEGER NOT NULL, `observations` INTEGER NOT NULL)");
        // The store/address pair is unique. The separate storeKey index serves lookups by store
        // alone.
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_store_locations_storeKey_addressKey` ON `store_locations` (`storeKey`, `addressKey`)");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_store_locations_storeKey` ON `store_locations` (`storeKey`)");
        db.execSQL("CREATE TABLE IF NOT EXISTS `seen_offers` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `displayAddress` TEXT NOT NULL, `normalizedAddress` TEXT NOT NULL, `storeName` TEXT, `payCents` INTEGER, `miles` REAL, `seenAt` INTEGER NOT NULL)");
        // seen_offers keeps at most one row per normalized address.
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_seen_offers_normalizedAddress` ON `seen_offers` (`normalizedAddress`)");
        db.execSQL("CREATE TABLE IF NOT EXISTS `wait_gaps` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `waitSampleId` INTEGER NOT NULL, `startAt` INTEGER NOT NULL, `endAt` INTEGER, `kind` TEXT NOT NULL, FOREIGN KEY(`waitSampleId`) REFERENCES `wait_samples`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_wait_gaps_waitSampleId` ON `wait_gaps` (`waitSampleId`)");
        db.execSQL("CREATE TABLE IF NOT EXISTS `week_pay_lines` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `weekStartIso` TEXT NOT NULL, `label` TEXT NOT NULL, `cents` INTEGER, `lineOrder` INTEGER, `kind` TEXT, `capturedAt` INTEGER NOT NULL)");
        // week_pay_lines is unique per (weekStartIso, label). The week_summary_rows below is
        // unique per (weekStartIso, name).
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_week_pay_lines_weekStartIso_label` ON `week_pay_lines` (`weekStartIso`, `label`)");
        db.execSQL("CREATE TABLE IF NOT EXISTS `week_summary_rows` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `weekStartIso` TEXT NOT NULL, `name` TEXT NOT NULL, `valueText` TEXT, `capturedAt` INTEGER NOT NULL)");
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_week_summary_rows_weekStartIso_name` ON `week_summary_rows` (`weekStartIso`, `name`)");
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Room's bookkeeping row. Id 42 is the fixed key Room reads, and the hash must equal the
        // identity hash passed to RoomOpenHelper.
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '75d24d689628e24cd0f60a5ed8b15da4')");
      }

      @Override
      public void dropAllTables(@NonNull final SupportSQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS `addresses`");
        db.execSQL("DROP TABLE IF EXISTS `tip_entries`");
        db.execSQL("DROP TABLE IF EXISTS `pending_captures`");
        db.execSQL("DROP TABLE IF EXISTS `offer_captures`");
        db.execSQL("DROP TABLE IF EXISTS `zone_samples`");
        db.execSQL("DROP TABLE IF EXISTS `wait_samples`");
        db.execSQL("DROP TABLE IF EXISTS `zone_vertices`");
        db.execSQL("DROP TABLE IF EXISTS `engaged_segments`");
        db.execSQL("DROP TABLE IF EXISTS `zones`");
        db.execSQL("DROP TABLE IF EXISTS `reimbursements`");
        db.execSQL("DROP TABLE IF EXISTS `wait_positions`");
        db.execSQL("DROP TABLE IF EXISTS `offer_tip_readings`");
        db.execSQL("DROP TABLE IF EXISTS `offer_tip_candidates`");
        db.execSQL("DROP TABLE IF EXISTS `dash_sessions`");
        db.execSQL("DROP TABLE IF EXISTS `tip_update_proposals`");
        db.execSQL("DROP TABLE IF EXISTS `store_locations`");
        db.execSQL("DROP TABLE IF EXISTS `seen_offers`");
        db.execSQL("DROP TABLE IF EXISTS `wait_gaps`");
        db.execSQL("DROP TABLE IF EXISTS `week_pay_lines`");
        db.execSQL("DROP TABLE IF EXISTS `week_summary_rows`");
        // The field is copied to a local first so that the null check and the loop see the same
        // list.
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onDestructiveMigration(db);
          }
        }
      }

      @Override
      public void onCreate(@NonNull final SupportSQLiteDatabase db) {
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onCreate(db);
          }
        }
      }

      @Override
      public void onOpen(@NonNull final SupportSQLiteDatabase db) {
        // The database must be stored before anything else runs, because the invalidation tracker
        // and callbacks may use the RoomDatabase's handle.
        mDatabase = db;
        db.execSQL("PRAGMA foreign_keys = ON");
        internalInitInvalidationTracker(db);
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onOpen(db);
          }
        }
      }

      @Override
      public void onPreMigrate(@NonNull final SupportSQLiteDatabase db) {
        DBUtil.dropFtsSyncTriggers(db);
      }

      @Override
      public void onPostMigrate(@NonNull final SupportSQLiteDatabase db) {
      }

      @Override
      @NonNull
      public RoomOpenHelper.ValidationResult onValidateSchema(
          @NonNull final SupportSQLiteDatabase db) {
        final HashMap<String, TableInfo.Column> _columnsAddresses = new HashMap<String, TableInfo.Column>(8);
        // The Column arguments are: name, type affinity, NOT NULL, primary key position (1 = first
        // PK column, 0 = not in PK), and default value SQL.
        _columnsAddresses.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAddresses.put("displayAddress", new TableInfo.Column("displayAddress", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAddresses.put("normalizedAddress", new TableInfo.Column("normalizedAddress", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAddresses.put("latitude", new TableInfo.Column("latitude", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAddresses.put("longitude", new TableInfo.Column("longitude", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAddresses.put("note", new TableInfo.Column("note", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAddresses.put("tags", new TableInfo.Column("tags", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAddresses.put("warnOnOffer", new TableInfo.Column("warnOnOffer", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysAddresses = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesAddresses = new HashSet<TableInfo.Index>(1);
        _indicesAddresses.add(new TableInfo.Index("index_addresses_normalizedAddress", true, Arrays.asList("normalizedAddress"), Arrays.asList("ASC")));
        final TableInfo _infoAddresses = new TableInfo("addresses", _columnsAddresses, _foreignKeysAddresses, _indicesAddresses);
        final TableInfo _existingAddresses = TableInfo.read(db, "addresses");
        if (!_infoAddresses.equals(_existingAddresses)) {
          return new RoomOpenHelper.ValidationResult(false, "addresses(com.quanetec.app.data.Address).\n"
                  + " Expected:\n" + _infoAddresses + "\n"
                  + " Found:\n" + _existingAddresses);
        }
        final HashMap<String, TableInfo.Column> _columnsTipEntries = new HashMap<String, TableInfo.Column>(13);
        _columnsTipEntries.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTipEntries.put("addressId", new TableInfo.Column("addressId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTipEntries.put("timestamp", new TableInfo.Column("timestamp", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTipEntries.put("tipped", new TableInfo.Column("tipped", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTipEntries.put("tipAmountCents", new TableInfo.Column("tipAmountCents", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTipEntries.put("note", new TableInfo.Column("note", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTipEntries.put("miles", new TableInfo.Column("miles", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTipEntries.put("baseCents", new TableInfo.Column("baseCents", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTipEntries.put("peakCents", new TableInfo.Column("peakCents", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTipEntries.put("storeName", new TableInfo.Column("storeName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTipEntries.put("offerGroupId", new TableInfo.Column("offerGroupId", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTipEntries.put("customerName", new TableInfo.Column("customerName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTipEntries.put("platform", new TableInfo.Column("platform", "TEXT", true, 0, "'doordash'", TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysTipEntries = new HashSet<TableInfo.ForeignKey>(1);
        // ForeignKey arguments run: referenced table, on-delete, on-update, local columns,
        // referenced columns. These must mirror the FOREIGN KEY clause in createAllTables.
        _foreignKeysTipEntries.add(new TableInfo.ForeignKey("addresses", "CASCADE", "NO ACTION", Arrays.asList("addressId"), Arrays.asList("id")));
        final HashSet<TableInfo.Index> _indicesTipEntries = new HashSet<TableInfo.Index>(2);
        _indicesTipEntries.add(new TableInfo.Index("index_tip_entries_addressId", false, Arrays.asList("addressId"), Arrays.asList("ASC")));
        _indicesTipEntries.add(new TableInfo.Index("index_tip_entries_offerGroupId", false, Arrays.asList("offerGroupId"), Arrays.asList("ASC")));
        final TableInfo _infoTipEntries = new TableInfo("tip_entries", _columnsTipEntries, _foreignKeysTipEntries, _indicesTipEntries);
        final TableInfo _existingTipEntries = TableInfo.read(db, "tip_entries");
        if (!_infoTipEntries.equals(_existingTipEntries)) {
          return new RoomOpenHelper.ValidationResult(false, "tip_entries(com.quanetec.app.data.TipEntry).\n"
                  + " Expected:\n" + _infoTipEntries + "\n"
                  + " Found:\n" + _existingTipEntries);
        }
        final HashMap<String, TableInfo.Column> _columnsPendingCaptures = new HashMap<String, TableInfo.Column>(17);
        _columnsPendingCaptures.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPendingCaptures.put("capturedAt", new TableInfo.Column("capturedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPendingCaptures.put("storeKey", new TableInfo.Column("storeKey", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPendingCaptures.put("storeLabel", new TableInfo.Column("storeLabel", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPendingCaptures.put("customerName", new TableInfo.Column("customerName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPendingCaptures.put("displayAddress", new TableInfo.Column("displayAddress", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPendingCaptures.put("tipCents", new TableInfo.Column("tipCents", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPendingCaptures.put("baseCents", new TableInfo.Column("baseCents", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPendingCaptures.put("peakCents", new TableInfo.Column("peakCents", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPendingCaptures.put("totalCents", new TableInfo.Column("totalCents", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPendingCaptures.put("tipMatchedAt", new TableInfo.Column("tipMatchedAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPendingCaptures.put("status", new TableInfo.Column("status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPendingCaptures.put("offerGroupId", new TableInfo.Column("offerGroupId", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPendingCaptures.put("offerOrderCount", new TableInfo.Column("offerOrderCount", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPendingCaptures.put("unmatchedReason", new TableInfo.Column("unmatchedReason", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPendingCaptures.put("platform", new TableInfo.Column("platform", "TEXT", true, 0, "'doordash'", TableInfo.CREATED_FROM_ENTITY));
        _columnsPendingCaptures.put("miles", new TableInfo.Column("miles", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysPendingCaptures = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesPendingCaptures = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoPendingCaptures = new TableInfo("pending_captures", _columnsPendingCaptures, _foreignKeysPendingCaptures, _indicesPendingCaptures);
        final TableInfo _existingPendingCaptures = TableInfo.read(db, "pending_captures");
        if (!_infoPendingCaptures.equals(_existingPendingCaptures)) {
          return new RoomOpenHelper.ValidationResult(false, "pending_captures(com.quanetec.app.data.PendingCapture).\n"
                  + " Expected:\n" + _infoPendingCaptures + "\n"
                  + " Found:\n" + _existingPendingCaptures);
        }
        final HashMap<String, TableInfo.Column> _columnsOfferCaptures = new HashMap<String, TableInfo.Column>(15);
        _columnsOfferCaptures.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOfferCaptures.put("capturedAt", new TableInfo.Column("capturedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOfferCaptures.put("assignmentId", new TableInfo.Column("assignmentId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOfferCaptures.put("platinum", new TableInfo.Column("platinum", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOfferCaptures.put("payCents", new TableInfo.Column("payCents", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOfferCaptures.put("miles", new TableInfo.Column("miles", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOfferCaptures.put("storeName", new TableInfo.Column("storeName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOfferCaptures.put("latitude", new TableInfo.Column("latitude", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOfferCaptures.put("longitude", new TableInfo.Column("longitude", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOfferCaptures.put("speedMps", new TableInfo.Column("speedMps", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOfferCaptures.put("deliverByAt", new TableInfo.Column("deliverByAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOfferCaptures.put("deliverByText", new TableInfo.Column("deliverByText", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOfferCaptures.put("totalWillBeHigher", new TableInfo.Column("totalWillBeHigher", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOfferCaptures.put("pickupStoreCount", new TableInfo.Column("pickupStoreCount", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOfferCaptures.put("platform", new TableInfo.Column("platform", "TEXT", true, 0, "'doordash'", TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysOfferCaptures = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesOfferCaptures = new HashSet<TableInfo.Index>(1);
        _indicesOfferCaptures.add(new TableInfo.Index("index_offer_captures_assignmentId", true, Arrays.asList("assignmentId"), Arrays.asList("ASC")));
        final TableInfo _infoOfferCaptures = new TableInfo("offer_captures", _columnsOfferCaptures, _foreignKeysOfferCaptures, _indicesOfferCaptures);
        final TableInfo _existingOfferCaptures = TableInfo.read(db, "offer_captures");
        if (!_infoOfferCaptures.equals(_existingOfferCaptures)) {
          return new RoomOpenHelper.ValidationResult(false, "offer_captures(com.quanetec.app.data.OfferCapture).\n"
                  + " Expected:\n" + _infoOfferCaptures + "\n"
                  + " Found:\n" + _existingOfferCaptures);
        }
        final HashMap<String, TableInfo.Column> _columnsZoneSamples = new HashMap<String, TableInfo.Column>(8);
        _columnsZoneSamples.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsZoneSamples.put("capturedAt", new TableInfo.Column("capturedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsZoneSamples.put("waitLowMin", new TableInfo.Column("waitLowMin", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsZoneSamples.put("waitHighMin", new TableInfo.Column("waitHighMin", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsZoneSamples.put("inHotspot", new TableInfo.Column("inHotspot", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsZoneSamples.put("latitude", new TableInfo.Column("latitude", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsZoneSamples.put("longitude", new TableInfo.Column("longitude", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsZoneSamples.put("speedMps", new TableInfo.Column("speedMps", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysZoneSamples = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesZoneSamples = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoZoneSamples = new TableInfo("zone_samples", _columnsZoneSamples, _foreignKeysZoneSamples, _indicesZoneSamples);
        final TableInfo _existingZoneSamples = TableInfo.read(db, "zone_samples");
        if (!_infoZoneSamples.equals(_existingZoneSamples)) {
          return new RoomOpenHelper.ValidationResult(false, "zone_samples(com.quanetec.app.data.ZoneSample).\n"
                  + " Expected:\n" + _infoZoneSamples + "\n"
                  + " Found:\n" + _existingZoneSamples);
        }
        final HashMap<String, TableInfo.Column> _columnsWaitSamples = new HashMap<String, TableInfo.Column>(15);
        _columnsWaitSamples.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWaitSamples.put("capturedAt", new TableInfo.Column("capturedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWaitSamples.put("waitSeconds", new TableInfo.Column("waitSeconds", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWaitSamples.put("latitude", new TableInfo.Column("latitude", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWaitSamples.put("longitude", new TableInfo.Column("longitude", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWaitSamples.put("speedMps", new TableInfo.Column("speedMps", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWaitSamples.put("endedWhileWaiting", new TableInfo.Column("endedWhileWaiting", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWaitSamples.put("zoneEstStartLowMin", new TableInfo.Column("zoneEstStartLowMin", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWaitSamples.put("zoneEstStartHighMin", new TableInfo.Column("zoneEstStartHighMin", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWaitSamples.put("zoneEstLastLowMin", new TableInfo.Column("zoneEstLastLowMin", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWaitSamples.put("zoneEstLastHighMin", new TableInfo.Column("zoneEstLastHighMin", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWaitSamples.put("zoneEstChanges", new TableInfo.Column("zoneEstChanges", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWaitSamples.put("endedAt", new TableInfo.Column("endedAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWaitSamples.put("appsOnline", new TableInfo.Column("appsOnline", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWaitSamples.put("endedBy", new TableInfo.Column("endedBy", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysWaitSamples = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesWaitSamples = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoWaitSamples = new TableInfo("wait_samples", _columnsWaitSamples, _foreignKeysWaitSamples, _indicesWaitSamples);
        final TableInfo _existingWaitSamples = TableInfo.read(db, "wait_samples");
        if (!_infoWaitSamples.equals(_existingWaitSamples)) {
          return new RoomOpenHelper.ValidationResult(false, "wait_samples(com.quanetec.app.data.WaitSample).\n"
                  + " Expected:\n" + _infoWaitSamples + "\n"
                  + " Found:\n" + _existingWaitSamples);
        }
        final HashMap<String, TableInfo.Column> _columnsZoneVertices = new HashMap<String, TableInfo.Column>(5);
        _columnsZoneVertices.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsZoneVertices.put("zoneId", new TableInfo.Column("zoneId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsZoneVertices.put("ordinal", new TableInfo.Column("ordinal", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsZoneVertices.put("latitude", new TableInfo.Column("latitude", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsZoneVertices.put("longitude", new TableInfo.Column("longitude", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysZoneVertices = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesZoneVertices = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoZoneVertices = new TableInfo("zone_vertices", _columnsZoneVertices, _foreignKeysZoneVertices, _indicesZoneVertices);
        final TableInfo _existingZoneVertices = TableInfo.read(db, "zone_vertices");
        if (!_infoZoneVertices.equals(_existingZoneVertices)) {
          return new RoomOpenHelper.ValidationResult(false, "zone_vertices(com.quanetec.app.data.ZoneVertex).\n"
                  + " Expected:\n" + _infoZoneVertices + "\n"
                  + " Found:\n" + _existingZoneVertices);
        }
        final HashMap<String, TableInfo.Column> _columnsEngagedSegments = new HashMap<String, TableInfo.Column>(7);
        _columnsEngagedSegments.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEngagedSegments.put("startedAt", new TableInfo.Column("startedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEngagedSegments.put("endedAt", new TableInfo.Column("endedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEngagedSegments.put("miles", new TableInfo.Column("miles", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEngagedSegments.put("baseCents", new TableInfo.Column("baseCents", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEngagedSegments.put("peakCents", new TableInfo.Column("peakCents", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEngagedSegments.put("offerGroupId", new TableInfo.Column("offerGroupId", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysEngagedSegments = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesEngagedSegments = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoEngagedSegments = new TableInfo("engaged_segments", _columnsEngagedSegments, _foreignKeysEngagedSegments, _indicesEngagedSegments);
        final TableInfo _existingEngagedSegments = TableInfo.read(db, "engaged_segments");
        if (!_infoEngagedSegments.equals(_existingEngagedSegments)) {
          return new RoomOpenHelper.ValidationResult(false, "engaged_segments(com.quanetec.app.data.EngagedSegment).\n"
                  + " Expected:\n" + _infoEngagedSegments + "\n"
                  + " Found:\n" + _existingEngagedSegments);
        }
        final HashMap<String, TableInfo.Column> _columnsZones = new HashMap<String, TableInfo.Column>(4);
        _columnsZones.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsZones.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsZones.put("createdAt", new TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsZones.put("active", new TableInfo.Column("active", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysZones = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesZones = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoZones = new TableInfo("zones", _columnsZones, _foreignKeysZones, _indicesZones);
        final TableInfo _existingZones = TableInfo.read(db, "zones");
        if (!_infoZones.equals(_existingZones)) {
          return new RoomOpenHelper.ValidationResult(false, "zones(com.quanetec.app.data.Zone).\n"
                  + " Expected:\n" + _infoZones + "\n"
                  + " Found:\n" + _existingZones);
        }
        final HashMap<String, TableInfo.Column> _columnsReimbursements = new HashMap<String, TableInfo.Column>(5);
        _columnsReimbursements.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsReimbursements.put("date", new TableInfo.Column("date", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsReimbursements.put("amountCents", new TableInfo.Column("amountCents", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsReimbursements.put("capturedAt", new TableInfo.Column("capturedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsReimbursements.put("confirmedAt", new TableInfo.Column("confirmedAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysReimbursements = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesReimbursements = new HashSet<TableInfo.Index>(1);
        _indicesReimbursements.add(new TableInfo.Index("index_reimbursements_date", true, Arrays.asList("date"), Arrays.asList("ASC")));
        final TableInfo _infoReimbursements = new TableInfo("reimbursements", _columnsReimbursements, _foreignKeysReimbursements, _indicesReimbursements);
        final TableInfo _existingReimbursements = TableInfo.read(db, "reimbursements");
        if (!_infoReimbursements.equals(_existingReimbursements)) {
          return new RoomOpenHelper.ValidationResult(false, "reimbursements(com.quanetec.app.data.Reimbursement).\n"
                  + " Expected:\n" + _infoReimbursements + "\n"
                  + " Found:\n" + _existingReimbursements);
        }
        final HashMap<String, TableInfo.Column> _columnsWaitPositions = new HashMap<String, TableInfo.Column>(8);
        _columnsWaitPositions.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWaitPositions.put("waitSampleId", new TableInfo.Column("waitSampleId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWaitPositions.put("observedAt", new TableInfo.Column("observedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWaitPositions.put("latitude", new TableInfo.Column("latitude", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWaitPositions.put("longitude", new TableInfo.Column("longitude", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWaitPositions.put("speedMps", new TableInfo.Column("speedMps", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWaitPositions.put("accuracyM", new TableInfo.Column("accuracyM", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWaitPositions.put("positionSource", new TableInfo.Column("positionSource", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysWaitPositions = new HashSet<TableInfo.ForeignKey>(1);
        _foreignKeysWaitPositions.add(new TableInfo.ForeignKey("wait_samples", "CASCADE", "NO ACTION", Arrays.asList("waitSampleId"), Arrays.asList("id")));
        final HashSet<TableInfo.Index> _indicesWaitPositions = new HashSet<TableInfo.Index>(1);
        _indicesWaitPositions.add(new TableInfo.Index("index_wait_positions_waitSampleId", false, Arrays.asList("waitSampleId"), Arrays.asList("ASC")));
        final TableInfo _infoWaitPositions = new TableInfo("wait_positions", _columnsWaitPositions, _foreignKeysWaitPositions, _indicesWaitPositions);
        final TableInfo _existingWaitPositions = TableInfo.read(db, "wait_positions");
        if (!_infoWaitPositions.equals(_existingWaitPositions)) {
          return new RoomOpenHelper.ValidationResult(false, "wait_positions(com.quanetec.app.data.WaitPosition).\n"
                  + " Expected:\n" + _infoWaitPositions + "\n"
                  + " Found:\n" + _existingWaitPositions);
        }
        final HashMap<String, TableInfo.Column> _columnsOfferTipReadings = new HashMap<String, TableInfo.Column>(8);
        // The primary key position is 1 on offerGroupId, so this table has no id column, matching
        // its CREATE statement.
        _columnsOfferTipReadings.put("offerGroupId", new TableInfo.Column("offerGroupId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOfferTipReadings.put("depth", new TableInfo.Column("depth", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOfferTipReadings.put("legCount", new TableInfo.Column("legCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOfferTipReadings.put("combinedTotalCents", new TableInfo.Column("combinedTotalCents", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOfferTipReadings.put("doorDashPayCents", new TableInfo.Column("doorDashPayCents", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOfferTipReadings.put("basePayCents", new TableInfo.Column("basePayCents", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOfferTipReadings.put("combinedTipCents", new TableInfo.Column("combinedTipCents", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOfferTipReadings.put("readAt", new TableInfo.Column("readAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysOfferTipReadings = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesOfferTipReadings = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoOfferTipReadings = new TableInfo("offer_tip_readings", _columnsOfferTipReadings, _foreignKeysOfferTipReadings, _indicesOfferTipReadings);
        final TableInfo _existingOfferTipReadings = TableInfo.read(db, "offer_tip_readings");
        if (!_infoOfferTipReadings.equals(_existingOfferTipReadings)) {
          return new RoomOpenHelper.ValidationResult(false, "offer_tip_readings(com.quanetec.app.data.OfferTipReading).\n"
                  + " Expected:\n" + _infoOfferTipReadings + "\n"
                  + " Found:\n" + _existingOfferTipReadings);
        }
        final HashMap<String, TableInfo.Column> _columnsOfferTipCandidates = new HashMap<String, TableInfo.Column>(5);
        _columnsOfferTipCandidates.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOfferTipCandidates.put("offerGroupId", new TableInfo.Column("offerGroupId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOfferTipCandidates.put("renderOrder", new TableInfo.Column("renderOrder", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOfferTipCandidates.put("amountCents", new TableInfo.Column("amountCents", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOfferTipCandidates.put("assignedPendingId", new TableInfo.Column("assignedPendingId", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysOfferTipCandidates = new HashSet<TableInfo.ForeignKey>(1);
        _foreignKeysOfferTipCandidates.add(new TableInfo.ForeignKey("offer_tip_readings", "CASCADE", "NO ACTION", Arrays.asList("offerGroupId"), Arrays.asList("offerGroupId")));
        final HashSet<TableInfo.Index> _indicesOfferTipCandidates = new HashSet<TableInfo.Index>(1);
        _indicesOfferTipCandidates.add(new TableInfo.Index("index_offer_tip_candidates_offerGroupId", false, Arrays.asList("offerGroupId"), Arrays.asList("ASC")));
        final TableInfo _infoOfferTipCandidates = new TableInfo("offer_tip_candidates", _columnsOfferTipCandidates, _foreignKeysOfferTipCandidates, _indicesOfferTipCandidates);
        final TableInfo _existingOfferTipCandidates = TableInfo.read(db, "offer_tip_candidates");
        if (!_infoOfferTipCandidates.equals(_existingOfferTipCandidates)) {
          return new RoomOpenHelper.ValidationResult(false, "offer_tip_candidates(com.quanetec.app.data.OfferTipCandidate).\n"
                  + " Expected:\n" + _infoOfferTipCandidates + "\n"
                  + " Found:\n" + _existingOfferTipCandidates);
        }
        final HashMap<String, TableInfo.Column> _columnsDashSessions = new HashMap<String, TableInfo.Column>(13);
        _columnsDashSessions.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDashSessions.put("startedAt", new TableInfo.Column("startedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDashSessions.put("endedAt", new TableInfo.Column("endedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDashSessions.put("lastSeenAt", new TableInfo.Column("lastSeenAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDashSessions.put("idleMiles", new TableInfo.Column("idleMiles", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDashSessions.put("deliveryMiles", new TableInfo.Column("deliveryMiles", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDashSessions.put("pausedMiles", new TableInfo.Column("pausedMiles", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDashSessions.put("startReason", new TableInfo.Column("startReason", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDashSessions.put("endReason", new TableInfo.Column("endReason", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDashSessions.put("apps", new TableInfo.Column("apps", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // Defaults "0" here must match DEFAULT 0 in the CREATE statement textually for validation
        // to pass.
        _columnsDashSessions.put("uberTripMiles", new TableInfo.Column("uberTripMiles", "REAL", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        _columnsDashSessions.put("uberWaitMiles", new TableInfo.Column("uberWaitMiles", "REAL", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        _columnsDashSessions.put("pausedUberOffMiles", new TableInfo.Column("pausedUberOffMiles", "REAL", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysDashSessions = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesDashSessions = new HashSet<TableInfo.Index>(1);
        _indicesDashSessions.add(new TableInfo.Index("index_dash_sessions_startedAt", false, Arrays.asList("startedAt"), Arrays.asList("ASC")));
        final TableInfo _infoDashSessions = new TableInfo("dash_sessions", _columnsDashSessions, _foreignKeysDashSessions, _indicesDashSessions);
        final TableInfo _existingDashSessions = TableInfo.read(db, "dash_sessions");
        if (!_infoDashSessions.equals(_existingDashSessions)) {
          return new RoomOpenHelper.ValidationResult(false, "dash_sessions(com.quanetec.app.data.DashSession).\n"
                  + " Expected:\n" + _infoDashSessions + "\n"
                  + " Found:\n" + _existingDashSessions);
        }
        final HashMap<String, TableInfo.Column> _columnsTipUpdateProposals = new HashMap<String, TableInfo.Column>(8);
        _columnsTipUpdateProposals.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTipUpdateProposals.put("tipEntryId", new TableInfo.Column("tipEntryId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTipUpdateProposals.put("proposedCents", new TableInfo.Column("proposedCents", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTipUpdateProposals.put("recordedCents", new TableInfo.Column("recordedCents", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTipUpdateProposals.put("source", new TableInfo.Column("source", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTipUpdateProposals.put("seenAt", new TableInfo.Column("seenAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTipUpdateProposals.put("status", new TableInfo.Column("status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTipUpdateProposals.put("resolvedAt", new TableInfo.Column("resolvedAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysTipUpdateProposals = new HashSet<TableInfo.ForeignKey>(1);
        _foreignKeysTipUpdateProposals.add(new TableInfo.ForeignKey("tip_entries", "CASCADE", "NO ACTION", Arrays.asList("tipEntryId"), Arrays.asList("id")));
        final HashSet<TableInfo.Index> _indicesTipUpdateProposals = new HashSet<TableInfo.Index>(1);
        _indicesTipUpdateProposals.add(new TableInfo.Index("index_tip_update_proposals_tipEntryId", false, Arrays.asList("tipEntryId"), Arrays.asList("ASC")));
        final TableInfo _infoTipUpdateProposals = new TableInfo("tip_update_proposals", _columnsTipUpdateProposals, _foreignKeysTipUpdateProposals, _indicesTipUpdateProposals);
        final TableInfo _existingTipUpdateProposals = TableInfo.read(db, "tip_update_proposals");
        if (!_infoTipUpdateProposals.equals(_existingTipUpdateProposals)) {
          return new RoomOpenHelper.ValidationResult(false, "tip_update_proposals(com.quanetec.app.data.TipUpdateProposal).\n"
                  + " Expected:\n" + _infoTipUpdateProposals + "\n"
                  + " Found:\n" + _existingTipUpdateProposals);
        }
        final HashMap<String, TableInfo.Column> _columnsStoreLocations = new HashMap<String, TableInfo.Column>(11);
        _columnsStoreLocations.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStoreLocations.put("storeKey", new TableInfo.Column("storeKey", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStoreLocations.put("addressKey", new TableInfo.Column("addressKey", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStoreLocations.put("storeName", new TableInfo.Column("storeName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStoreLocations.put("displayAddress", new TableInfo.Column("displayAddress", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStoreLocations.put("latitude", new TableInfo.Column("latitude", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStoreLocations.put("longitude", new TableInfo.Column("longitude", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStoreLocations.put("locationSource", new TableInfo.Column("locationSource", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStoreLocations.put("firstSeenAt", new TableInfo.Column("firstSeenAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStoreLocations.put("lastSeenAt", new TableInfo.Column("lastSeenAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStoreLocations.put("observations", new TableInfo.Column("observations", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysStoreLocations = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesStoreLocations = new HashSet<TableInfo.Index>(2);
        // Column order in a composite index matters for equality: (storeKey, addressKey) is not
        // the same index as the reverse.
        _indicesStoreLocations.add(new TableInfo.Index("index_store_locations_storeKey_addressKey", true, Arrays.asList("storeKey", "addressKey"), Arrays.asList("ASC", "ASC")));
        _indicesStoreLocations.add(new TableInfo.Index("index_store_locations_storeKey", false, Arrays.asList("storeKey"), Arrays.asList("ASC")));
        final TableInfo _infoStoreLocations = new TableInfo("store_locations", _columnsStoreLocations, _foreignKeysStoreLocations, _indicesStoreLocations);
        final TableInfo _existingStoreLocations = TableInfo.read(db, "store_locations");
        if (!_infoStoreLocations.equals(_existingStoreLocations)) {
          return new RoomOpenHelper.ValidationResult(false, "store_locations(com.quanetec.app.data.StoreLocation).\n"
                  + " Expected:\n" + _infoStoreLocations + "\n"
                  + " Found:\n" + _existingStoreLocations);
        }
        final HashMap<String, TableInfo.Column> _columnsSeenOffers = new HashMap<String, TableInfo.Column>(7);
        _columnsSeenOffers.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSeenOffers.put("displayAddress", new TableInfo.Column("displayAddress", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSeenOffers.put("normalizedAddress", new TableInfo.Column("normalizedAddress", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSeenOffers.put("storeName", new TableInfo.Column("storeName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSeenOffers.put("payCents", new TableInfo.Column("payCents", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSeenOffers.put("miles", new TableInfo.Column("miles", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSeenOffers.put("seenAt", new TableInfo.Column("seenAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysSeenOffers = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesSeenOffers = new HashSet<TableInfo.Index>(1);
        _indicesSeenOffers.add(new TableInfo.Index("index_seen_offers_normalizedAddress", true, Arrays.asList("normalizedAddress"), Arrays.asList("ASC")));
        final TableInfo _infoSeenOffers = new TableInfo("seen_offers", _columnsSeenOffers, _foreignKeysSeenOffers, _indicesSeenOffers);
        final TableInfo _existingSeenOffers = TableInfo.read(db, "seen_offers");
        if (!_infoSeenOffers.equals(_existingSeenOffers)) {
          return new RoomOpenHelper.ValidationResult(false, "seen_offers(com.quanetec.app.data.SeenOffer).\n"
                  + " Expected:\n" + _infoSeenOffers + "\n"
                  + " Found:\n" + _existingSeenOffers);
        }
        final HashMap<String, TableInfo.Column> _columnsWaitGaps = new HashMap<String, TableInfo.Column>(5);
        _columnsWaitGaps.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWaitGaps.put("waitSampleId", new TableInfo.Column("waitSampleId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWaitGaps.put("startAt", new TableInfo.Column("startAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWaitGaps.put("endAt", new TableInfo.Column("endAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWaitGaps.put("kind", new TableInfo.Column("kind", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysWaitGaps = new HashSet<TableInfo.ForeignKey>(1);
        _foreignKeysWaitGaps.add(new TableInfo.ForeignKey("wait_samples", "CASCADE", "NO ACTION", Arrays.asList("waitSampleId"), Arrays.asList("id")));
        final HashSet<TableInfo.Index> _indicesWaitGaps = new HashSet<TableInfo.Index>(1);
        _indicesWaitGaps.add(new TableInfo.Index("index_wait_gaps_waitSampleId", false, Arrays.asList("waitSampleId"), Arrays.asList("ASC")));
        final TableInfo _infoWaitGaps = new TableInfo("wait_gaps", _columnsWaitGaps, _foreignKeysWaitGaps, _indicesWaitGaps);
        final TableInfo _existingWaitGaps = TableInfo.read(db, "wait_gaps");
        if (!_infoWaitGaps.equals(_existingWaitGaps)) {
          return new RoomOpenHelper.ValidationResult(false, "wait_gaps(com.quanetec.app.data.WaitGap).\n"
                  + " Expected:\n" + _infoWaitGaps + "\n"
                  + " Found:\n" + _existingWaitGaps);
        }
        final HashMap<String, TableInfo.Column> _columnsWeekPayLines = new HashMap<String, TableInfo.Column>(7);
        _columnsWeekPayLines.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWeekPayLines.put("weekStartIso", new TableInfo.Column("weekStartIso", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWeekPayLines.put("label", new TableInfo.Column("label", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWeekPayLines.put("cents", new TableInfo.Column("cents", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWeekPayLines.put("lineOrder", new TableInfo.Column("lineOrder", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWeekPayLines.put("kind", new TableInfo.Column("kind", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWeekPayLines.put("capturedAt", new TableInfo.Column("capturedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysWeekPayLines = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesWeekPayLines = new HashSet<TableInfo.Index>(1);
        _indicesWeekPayLines.add(new TableInfo.Index("index_week_pay_lines_weekStartIso_label", true, Arrays.asList("weekStartIso", "label"), Arrays.asList("ASC", "ASC")));
        final TableInfo _infoWeekPayLines = new TableInfo("week_pay_lines", _columnsWeekPayLines, _foreignKeysWeekPayLines, _indicesWeekPayLines);
        final TableInfo _existingWeekPayLines = TableInfo.read(db, "week_pay_lines");
        if (!_infoWeekPayLines.equals(_existingWeekPayLines)) {
          return new RoomOpenHelper.ValidationResult(false, "week_pay_lines(com.quanetec.app.data.WeekPayLine).\n"
                  + " Expected:\n" + _infoWeekPayLines + "\n"
                  + " Found:\n" + _existingWeekPayLines);
        }
        final HashMap<String, TableInfo.Column> _columnsWeekSummaryRows = new HashMap<String, TableInfo.Column>(5);
        _columnsWeekSummaryRows.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWeekSummaryRows.put("weekStartIso", new TableInfo.Column("weekStartIso", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWeekSummaryRows.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWeekSummaryRows.put("valueText", new TableInfo.Column("valueText", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWeekSummaryRows.put("capturedAt", new TableInfo.Column("capturedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysWeekSummaryRows = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesWeekSummaryRows = new HashSet<TableInfo.Index>(1);
        _indicesWeekSummaryRows.add(new TableInfo.Index("index_week_summary_rows_weekStartIso_name", true, Arrays.asList("weekStartIso", "name"), Arrays.asList("ASC", "ASC")));
        final TableInfo _infoWeekSummaryRows = new TableInfo("week_summary_rows", _columnsWeekSummaryRows, _foreignKeysWeekSummaryRows, _indicesWeekSummaryRows);
        final TableInfo _existingWeekSummaryRows = TableInfo.read(db, "week_summary_rows");
        if (!_infoWeekSummaryRows.equals(_existingWeekSummaryRows)) {
          return new RoomOpenHelper.ValidationResult(false, "week_summary_rows(com.quanetec.app.data.WeekSummaryRow).\n"
                  + " Expected:\n" + _infoWeekSummaryRows + "\n"
                  + " Found:\n" + _existingWeekSummaryRows);
        }
        // Reached only when all twenty tables match.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "75d24d689628e24cd0f60a5ed8b15da4", "2bb391ac3a8861c08e909cbbab21152f");
    // The helper is created through the configured factory, so tests or alternative SQLite builds
    // can plug in their own implementation.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  @NonNull
  protected InvalidationTracker createInvalidationTracker() {
    // There are no FTS shadow tables or views, so both maps are empty. Only the listed tables
    // trigger invalidation for observers.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // Every entity table must be listed here, or observable queries on a missing table never
    // refresh after writes.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "addresses","tip_entries","pending_captures","offer_captures","zone_samples","wait_samples","zone_vertices","engaged_segments","zones","reimbursements","wait_positions","offer_tip_readings","offer_tip_candidates","dash_sessions","tip_update_proposals","store_locations","seen_offers","wait_gaps","week_pay_lines","week_summary_rows");
  }

  @Override
  public void clearAllTables() {
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      // Deferring foreign key checks to commit lets parents be deleted before children, as in
      // addresses before tip_entries, without intermediate constraint failures. By commit time
      // every table is empty, so no violation remains.
      _db.execSQL("PRAGMA defer_foreign_keys = TRUE");
      _db.execSQL("DELETE FROM `addresses`");
      _db.execSQL("DELETE FROM `tip_entries`");
      _db.execSQL("DELETE FROM `pending_captures`");
      _db.execSQL("DELETE FROM `offer_captures`");
      _db.execSQL("DELETE FROM `zone_samples`");
      _db.execSQL("DELETE FROM `wait_samples`");
      _db.execSQL("DELETE FROM `zone_vertices`");
      _db.execSQL("DELETE FROM `engaged_segments`");
      _db.execSQL("DELETE FROM `zones`");
      _db.execSQL("DELETE FROM `reimbursements`");
      _db.execSQL("DELETE FROM `wait_positions`");
      _db.execSQL("DELETE FROM `offer_tip_readings`");
      _db.execSQL("DELETE FROM `offer_tip_candidates`");
      _db.execSQL("DELETE FROM `dash_sessions`");
      _db.execSQL("DELETE FROM `tip_update_proposals`");
      _db.execSQL("DELETE FROM `store_locations`");
      _db.execSQL("DELETE FROM `seen_offers`");
      _db.execSQL("DELETE FROM `wait_gaps`");
      _db.execSQL("DELETE FROM `week_pay_lines`");
      _db.execSQL("DELETE FROM `week_summary_rows`");
      // If any DELETE throws, this is skipped and endTransaction rolls everything back, leaving
      // all tables unchanged.
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // Checkpointing in finally flushes the WAL into the main file, so the deleted pages can then
      // be reclaimed.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // VACUUM cannot run inside a transaction. It is skipped if a caller's outer transaction is
      // still open, and only then does the file not shrink.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  @NonNull
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(TipperDao.class, TipperDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  @NonNull
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  @NonNull
  public List<Migration> getAutoMigrations(
      @NonNull final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    final List<Migration> _autoMigrations = new ArrayList<Migration>();
    return _autoMigrations;
  }

  @Override
  public TipperDao tipperDao() {
    if (_tipperDao != null) {
      return _tipperDao;
    } else {
      synchronized(this) {
        if(_tipperDao == null) {
          _tipperDao = new TipperDao_Impl(this);
        }
        return _tipperDao;
      }
    }
  }
}
