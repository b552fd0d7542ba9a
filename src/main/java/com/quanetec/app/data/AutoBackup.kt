package com.quanetec.app.data

import android.content.Context
import android.util.Log
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Rolling JSON backups, kept in a "backups" folder in the app's external files
 * storage. At most one is written per day.
 */
object AutoBackup {
    const val KEEP = 3
    private const val DIR = "backups"
    private const val PREFIX = "tipper-auto-"
    private const val TEMP_PREFIX = ".writing-"
    private const val BEFORE_DEMO = "tipper-before-demo.json"
    private const val MOVED_DEMO_PREFIX = "tipper-before-demo-"
    private const val BEFORE_RESTORE_PREFIX = "tipper-before-restore-"
    private const val DEMO_LOADED = ".demo-loaded"
    private const val MIN_INTERVAL_MS = 24 * 60 * 60 * 1000L
    private const val TAG = "TipperAutoBackup"

    private fun dir(context: Context): File? =
        context.getExternalFilesDir(null)?.let { File(it, DIR).apply { mkdirs() } }

    /** Auto-backups, newest first. */
    fun list(context: Context): List<File> = dir(context)?.let(::listIn) ?: emptyList()

    internal fun listIn(dir: File): List<File> =
        (dir.listFiles { f -> f.isFile && f.name.startsWith(PREFIX) } ?: emptyArray<File>())
            .sortedByDescending { it.lastModified() }

    /** Timestamp of the newest auto-backup, or null if there is none. */
    fun lastBackupTime(context: Context): Long? = list(context).firstOrNull()?.lastModified()

    /**
     * Writes a rolling backup if one is due (none at all yet, or the newest is a
     * day old) and at least one delivery is recorded.
     */
    suspend fun runIfDue(context: Context, repository: TipperRepository) {
        try {
            val dir = dir(context) ?: return
            // A pre-demo snapshot left without a marker is resolved against the current data first.
            BackupSafety.asOneUnit {
                // Running inside asOneUnit keeps the snapshot check and the marker or move-aside
                // decision together, so a demo load in between cannot split them.
                reconcileLegacyIn(dir, stamp()) {
                    BackupSafety.looksLikeDemo(repository.exportData(context), DemoData.build())
                }
            }
            if (demoLoadedIn(dir)) {
                Log.w(TAG, "auto-backup skipped: demo data is loaded (resumes after a restore or Clear all)")
                return
            }
            // Checked before counting deliveries so the repository is not queried on the common
            // not-yet-due path.
            if (!dueIn(dir, System.currentTimeMillis())) return
            // An empty database is never backed up, so a cleared app cannot push real backups out
            // of the rotation.
            if (repository.deliveryCount() == 0) return
            val data = repository.exportData(context)
            val json = BackupCodec.toJson(data)
            val stamp = stamp()
            if (rotate(dir, stamp, json, data)) {
                Log.d(TAG, "auto-backup written: $PREFIX$stamp.json")
            } else {
                Log.w(TAG, "auto-backup did not verify; older backups kept untouched")
            }
        } catch (e: Exception) {
            Log.w(TAG, "auto-backup failed", e)
        }
    }

    private fun beforeDemoPath(context: Context): File? = dir(context)?.let { File(it, BEFORE_DEMO) }

    /** The pre-demo snapshot, only while demo data is loaded (see realSnapshotIn). */
    fun beforeDemoBackup(context: Context): File? = dir(context)?.let(::realSnapshotIn)

    internal fun realSnapshotIn(dir: File): File? {
        val snap = File(dir, BEFORE_DEMO)
        return if (snap.exists() && demoLoadedIn(dir)) snap else null
    }

    /** True while the loaded demo is the app's current state. */
    fun isDemoLoaded(context: Context): Boolean = dir(context)?.let(::demoLoadedIn) ?: false

    internal fun demoLoadedIn(dir: File): Boolean = File(dir, DEMO_LOADED).exists()

    /** The backup folder is reachable (app storage is mounted). */
    fun hasFolder(context: Context): Boolean = dir(context) != null

    /**
     * Writes the marker that flags demo data as current. Returns false when storage
     * is unreachable or the marker can't be created.
     */
    fun markDemoLoaded(context: Context): Boolean = dir(context)?.let(::markIn) ?: false

    internal fun markIn(dir: File): Boolean = try {
        val marker = File(dir, DEMO_LOADED)
        marker.exists() || marker.createNewFile()
    } catch (e: Exception) {
        false
    }

    /** Backs out of a demo load: sets any pre-demo snapshot aside and removes the marker. */
    fun abandonDemoLoad(context: Context) {
        dir(context)?.let { abandonIn(it, stamp()) }
    }

    internal fun abandonIn(dir: File, stamp: String) {
        // The marker is removed only once no pre-demo snapshot remains in place, so a failed move
        // leaves the demo state flagged.
        if (!File(dir, BEFORE_DEMO).exists() || moveAside(dir, stamp)) {
            File(dir, DEMO_LOADED).delete()
        }
    }

    /**
     * Resolves a pre-demo snapshot that has no marker: when the current data looks
     * like demo the marker is written, otherwise the snapshot is set aside.
     */
    internal suspend fun reconcileLegacyIn(dir: File, stamp: String, looksLikeDemo: suspend () -> Boolean) {
        // A snapshot that already has its marker is in a known state and needs no decision.
        if (!File(dir, BEFORE_DEMO).exists() || demoLoadedIn(dir)) return
        if (looksLikeDemo()) markIn(dir) else moveAside(dir, stamp)
    }

    /** Keeps the current data before demo data replaces it. False when the folder is unreachable. */
    fun snapshotBeforeDemo(context: Context, json: String, expected: BackupData): Boolean =
        snapshotIn(dir(context), json, expected, stamp())

    internal fun snapshotIn(dir: File?, json: String, expected: BackupData, stamp: String): Boolean {
        // An unreachable folder reports false so the caller can refuse to load demo data without a
        // snapshot.
        dir ?: return false
        // With demo already loaded the current data is kept as a before-restore copy;
        // an older pre-demo snapshot is set aside rather than overwritten.
        if (demoLoadedIn(dir)) {
            // Writing here instead of to the pre-demo name keeps the first real snapshot from
            // being replaced by demo data.
            return saveBeforeReplaceIn(dir, stamp, json, expected)
        }
        val before = File(dir, BEFORE_DEMO)
        // If the older snapshot cannot be moved, nothing is written, so it is never lost.
        if (before.exists() && !moveAside(dir, stamp)) return false
        return writeVerified(before, json, expected)
    }

    /**
     * Keeps the user's data that a restore or Clear-all is about to replace.
     * [force] keeps a copy even when no demo data is loaded.
     */
    fun saveBeforeReplace(context: Context, json: String, expected: BackupData, force: Boolean = false): Boolean =
        dir(context)?.let { saveBeforeReplaceIn(it, stamp(), json, expected, force) } ?: !force

    /**
     * Sets the pre-demo snapshot aside as a kept file and removes the marker.
     * Returns false when the snapshot could not be moved.
     */
    fun settleDemo(context: Context): Boolean = dir(context)?.let { settleIn(it, stamp()) } ?: true

    internal fun settleIn(dir: File, stamp: String, move: (File, String) -> Boolean = ::moveAside): Boolean {
        // The marker stays when the move fails, so the snapshot is still reported as pre-demo.
        if (File(dir, BEFORE_DEMO).exists() && !move(dir, stamp)) return false
        File(dir, DEMO_LOADED).delete()
        return true
    }

    /** Keeps the outgoing data beside the pre-demo snapshot rather than overwriting anything. */
    internal fun saveBeforeReplaceIn(dir: File, stamp: String, json: String, expected: BackupData, force: Boolean = false): Boolean {
        // Only moments with current demo data have earlier work to protect.
        if (!force && !demoLoadedIn(dir)) return true
        var target = File(dir, "$BEFORE_RESTORE_PREFIX$stamp.json")
        var n = 1
        // Several saves in the same minute share a stamp, so a counter is added: the second
        // becomes "-2", then "-3".
        while (target.exists()) {
            n++
            target = File(dir, "$BEFORE_RESTORE_PREFIX$stamp-$n.json")
        }
        return writeVerified(target, json, expected)
    }

    /** Kept backups (never rotated away), newest first. */
    fun listKept(context: Context): List<File> = dir(context)?.let(::listKeptIn) ?: emptyList()

    internal fun listKeptIn(dir: File): List<File> =
        (dir.listFiles { f -> f.isFile && isKept(f) } ?: emptyArray<File>())
            .sortedByDescending { it.lastModified() }

    fun isKept(file: File): Boolean =
        file.name.endsWith(".json") &&
            (file.name.startsWith(MOVED_DEMO_PREFIX) || file.name.startsWith(BEFORE_RESTORE_PREFIX))

    fun keptLabel(file: File): String = when {
        file.name.startsWith(BEFORE_RESTORE_PREFIX) -> "Saved before Tipper replaced your data"
        else -> "Saved before demo data"
    }

    internal fun writeVerified(target: File, json: String, expected: BackupData): Boolean {
        val temp = File(target.parentFile, "$TEMP_PREFIX${target.name}")
        return try {
            // An existing file is never overwritten; callers pick a fresh name first, so a clash
            // means failure rather than replacement.
            if (target.exists()) return false
            temp.writeText(json)
            val written = BackupCodec.parse(temp.readText())
            // Verification compares per-table counts of the parsed temp file with the expected
            // data, so a truncated or unparsable write never replaces anything.
            if (BackupSafety.tableCounts(written) != BackupSafety.tableCounts(expected)) {
                temp.delete()
                false
            } else if (temp.renameTo(target)) {
                true
            } else {
                temp.delete()
                false
            }
        } catch (e: Exception) {
            temp.delete()
            false
        }
    }

    internal fun moveAside(dir: File, stamp: String): Boolean {
        val from = File(dir, BEFORE_DEMO)
        var target = File(dir, "$MOVED_DEMO_PREFIX$stamp.json")
        var n = 1
        // Same suffixing as before-restore copies, so repeated move-asides in one minute never
        // collide.
        while (target.exists()) {
            n++
            target = File(dir, "$MOVED_DEMO_PREFIX$stamp-$n.json")
        }
        return from.renameTo(target)
    }

    /**
     * Minute precision with Locale.US keeps digits ASCII and names sortable, e.g.
     * "2024-01-05-0930".
     */
    fun stamp(): String = SimpleDateFormat("yyyy-MM-dd-HHmm", Locale.US).format(Date())

    internal fun dueIn(dir: File, nowMs: Long): Boolean {
        // Demo data is never backed up, so rotation cannot push real backups out.
        if (demoLoadedIn(dir)) return false
        val newest = listIn(dir).firstOrNull() ?: return true
        // Measured from the newest file's modification time; MIN_INTERVAL_MS is 86,400,000 ms, one
        // day.
        return nowMs - newest.lastModified() >= MIN_INTERVAL_MS
    }

    /**
     * Clears stray temporary files, writes the new backup, prunes down to [KEEP],
     * and deletes nothing until the replacement has passed verification.
     */
    internal fun rotate(dir: File, stamp: String, json: String, expected: BackupData): Boolean {
        // Leftover temp files from an interrupted write are cleared first; they start with a
        // dot-prefix that listIn never matches, so they are never counted as backups.
        dir.listFiles { f -> f.isFile && f.name.startsWith(TEMP_PREFIX) }?.forEach { it.delete() }
        val target = File(dir, "$PREFIX$stamp.json")
        if (!writeVerified(target, json, expected)) return false
        // Pruning runs only after the new file verified; with KEEP = 3 and four files present, the
        // oldest by modification time is deleted.
        listIn(dir).drop(KEEP).forEach { it.delete() }
        return true
    }
}
