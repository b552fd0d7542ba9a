package com.quanetec.app.capture

import android.content.Context
import android.util.Log
import com.quanetec.app.data.DiagnosticsLog
import java.io.File
import java.util.zip.GZIPOutputStream

/**
 * Rolling store for the recon trail: line-oriented files in the app's external files dir,
 * shareable through the export sheet.
 *
 * When a live file exceeds its budget it rolls into `.prev`; whatever `.prev` held before is
 * gzipped into a stamped archive. Archives are then pruned by [ReconRetention]: past the
 * source's `retentionDays`, and beyond the source's own archive ceiling.
 */
object ReconFile {
    private const val TAG = "TipperRecon"
    const val FILE = "tipper_recon.txt"
    const val PREV_FILE = "tipper_recon.prev.txt"
    private const val RETENTION_DAYS = 365

    /** Which trail a write came from: each owns its live/prev file and its retention policy. */
    enum class Source(
        val file: String,
        val prevFile: String,
        val maxBytes: Long,
        val retentionDays: Int,
        val archiveCeilingBytes: Long,
    ) {
        DASHER(FILE, PREV_FILE, 2_000_000, RETENTION_DAYS, 50_000_000),
        UBER("tipper_recon_uber.txt", "tipper_recon_uber.prev.txt", 4_000_000, RETENTION_DAYS, 150_000_000),
    }

    // the archive's stem: the trail's file name without its ".txt" extension
    private val Source.stem: String get() = file.removeSuffix(".txt")
    // every archive of a trail is named "$stem.<stamp>.txt.gz"
    private const val ARCHIVE_SUFFIX = ".txt.gz"

    private fun dir(context: Context) = context.getExternalFilesDir(null)

    /** Append one block. Rolls the trail's live file into its `.prev` when it outgrows its cap. */
    fun append(context: Context, block: String, source: Source = Source.DASHER) {
        try {
            val d = dir(context) ?: return
            val f = File(d, source.file)
            // The check runs before the write, so the live file can exceed maxBytes by up to one
            // block before it rolls.
            if (f.length() > source.maxBytes) rotate(context, d, source, f)
            f.appendText(block)
        } catch (e: Exception) {
            Log.w(TAG, "recon write failed", e)
        }
    }

    /** Roll the live file into `.prev`: archive the displaced `.prev`, then rename and prune. */
    private fun rotate(context: Context, d: File, source: Source, f: File) {
        val prev = File(d, source.prevFile)
        // The archive is stamped with the old .prev's modification time, so archive names order by
        // when that content was last written, not when it was rolled.
        if (prev.exists()) archive(d, source, prev, prev.lastModified())
        // Deletes .prev when archiving left it in place (failed or empty gzip), so the rename
        // below has a free target; that content is then lost.
        if (prev.exists()) prev.delete()
        f.renameTo(prev)
        prune(context, d, source)
    }

    /** GZIP one displaced trail file into its stamped sibling, then delete the plaintext — only
     *  when the gzip came out non-empty, so a failure leaves the source intact. */
    private fun archive(
        d: File,
        source: Source,
        f: File,
        stamp: Long = System.currentTimeMillis(),
    ) {
        if (!f.exists() || f.length() == 0L) return
        val gz = File(d, "${source.stem}.$stamp$ARCHIVE_SUFFIX")
        try {
            f.inputStream().use { input ->
                GZIPOutputStream(gz.outputStream().buffered()).use { out ->
                    input.copyTo(out)
                }
            }
            // Plaintext is removed only once a non-empty archive exists; an empty result is
            // discarded and the source kept.
            if (gz.length() > 0L) f.delete() else gz.delete()
        } catch (e: Exception) {
            Log.w(TAG, "recon archive failed", e)
            if (gz.exists()) gz.delete() // never leave a partial archive behind
        }
    }

    /** This trail's archives, oldest stamp first. Filtered to this trail's stem so trails never
     *  pick up each other's files. */
    private fun archives(d: File, source: Source): List<File> =
        d.listFiles { f ->
            f.name.startsWith("${source.stem}.") && f.name.endsWith(ARCHIVE_SUFFIX)
        }?.sortedBy { stampOf(it, source) } ?: emptyList()

    /** Delete the archives [ReconRetention] plans to drop and log a note for expired and
     *  over-ceiling ones. */
    private fun prune(context: Context, d: File, source: Source) {
        val retentionDays = source.retentionDays
        val archives = archives(d, source).map {
            ReconRetention.Archive(it.name, it.length(), stampOf(it, source))
        }
        val plan = ReconRetention.plan(
            archives,
            System.currentTimeMillis(),
            retentionDays,
            source.archiveCeilingBytes,
        )
        // Nothing to drop means no deletes and no diagnostics entries.
        if (plan.isEmpty) return
        for (archive in plan.all) File(d, archive.name).delete()
        if (plan.expired.isNotEmpty()) {
            // Integer division: archives totalling under 1024 bytes report as 0 KB.
            val kb = plan.expired.sumOf { it.sizeBytes } / 1024
            DiagnosticsLog.record(
                context,
                "recon: ${source.name} archives expired (past $retentionDays days)" +
                    " — ${plan.expired.size} file(s), $kb KB"
            )
        }
        if (plan.overCeiling.isNotEmpty()) {
            val kb = plan.overCeiling.sumOf { it.sizeBytes } / 1024
            DiagnosticsLog.record(
                context,
                "recon: ${source.name} archives dropped for SPACE (over ${source.archiveCeilingBytes / 1_000_000} MB)" +
                    " — ${plan.overCeiling.size} file(s), $kb KB." +
                    " Retention is now shorter than $retentionDays days."
            )
        }
    }

    /** The archive's stamp taken from its name, falling back to its modification time when the
     *  name carries no numeric stamp. */
    private fun stampOf(f: File, source: Source): Long {
        // Example: "tipper_recon.1700000000000.txt.gz" yields 1700000000000; a non-numeric token
        // falls back to lastModified.
        val token = f.name.removePrefix(source.stem + ".").removeSuffix(ARCHIVE_SUFFIX)
        return token.toLongOrNull() ?: f.lastModified()
    }

    /** Every recon file of this trail that exists and has content — archives oldest first, then
     *  `.prev`, then the live file. */
    private fun filesFor(d: File, source: Source): List<File> = buildList {
        // Order is oldest first, so an export or listing reads chronologically from archives to
        // the live file.
        addAll(archives(d, source)); add(File(d, source.prevFile)); add(File(d, source.file))
    }.filter { it.exists() && it.length() > 0 }

    /**
     * Export targets for sharing — the external files stay canonical, these are cache copies
     * under the same names.
     */
    fun exportForShare(context: Context): List<File> = try {
        // A missing external dir (storage unavailable) returns an empty list early from the whole
        // function.
        val d = dir(context) ?: return emptyList()
        val targets = File(context.cacheDir, "recon")
        // Copies overwrite same-named files left from a previous export, so repeated shares don't
        // accumulate duplicates.
        targets.mkdirs()
        // every trail's files in one export
        Source.entries.flatMap { source ->
            filesFor(d, source).map { f -> File(targets, f.name).also { f.copyTo(it, overwrite = true) } }
        }
    } catch (e: Exception) {
        Log.w(TAG, "recon export failed", e)
        emptyList()
    }

    /** Total bytes of everything recon writes across all trails — live files, prevs and archives. */
    fun sizeBytes(context: Context): Long {
        // No external dir counts as zero bytes rather than an error.
        val d = dir(context) ?: return 0L
        return Source.entries.sumOf { src -> filesFor(d, src).sumOf { it.length() } }
    }

    /** Delete every recon file across all trails (live, prev, and archives). */
    fun clear(context: Context) {
        val d = dir(context) ?: return
        Source.entries.forEach { src -> filesFor(d, src).forEach { it.delete() } }
    }
}
