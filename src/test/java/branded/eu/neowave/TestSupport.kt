/*
 * Helpers shared by the tests. waitUntil pumps the main looper in 10 ms steps for up to ten
 * seconds, and await turns a GeckoResult into its value through waitUntil. TestMediaProvider is
 * registered under MediaStore's authority, keeping rows in an in-memory SQLite table and file
 * bytes in cache files named by row id. saved() lists the rows no longer pending.
 */
package branded.eu.neowave

import android.app.Dialog
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import java.io.File
import org.junit.Assert.assertTrue
import org.mozilla.geckoview.GeckoResult
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Runs the main looper's due work until the condition holds, while background work goes on. */
fun waitUntil(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!condition()) {
        // The test fails once ten seconds have passed without the condition holding.
        assertTrue("timed out", System.currentTimeMillis() < end)
        shadowOf(Looper.getMainLooper()).idle()
        // The sleep gives other threads time to finish the work that the condition waits on.
        Thread.sleep(10)
    }
}

fun latestDialog(): Dialog = ShadowDialog.getLatestDialog()

fun <T> GeckoResult<T>.await(): T {
    var value: Result<T>? = null
    // accept runs when the result completes, and the loop waits until it has.
    accept { value = Result.success(it) }
    waitUntil { value != null }
    return value!!.getOrThrow()
}

/**
 * Robolectric has no media provider: this one keeps MediaStore rows in SQLite and their files in
 * the cache folder, so that downloads and vault exports can be saved and read back.
 */
class TestMediaProvider : ContentProvider() {
    private val db by lazy {
        // A null path gives an in-memory database that lives as long as this provider.
        SQLiteDatabase.create(null).apply {
            execSQL("CREATE TABLE media (_id INTEGER PRIMARY KEY, _display_name TEXT, mime_type TEXT, relative_path TEXT, is_pending INTEGER)")
        }
    }

    override fun onCreate() = true
    override fun getType(uri: Uri): String? = null
    /**
     * The new row id is appended to the given uri; row 3, for example, yields that uri ending in
     * /3.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri = ContentUris.withAppendedId(uri, db.insert("media", null, values))
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?) =
        db.query("media", projection, selection, args, null, null, order)
    /**
     * update and delete ignore the selection and take the row id from the uri's last segment.
     */
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) =
        db.update("media", values, "_id = ?", arrayOf(uri.lastPathSegment))
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = db.delete("media", "_id = ?", arrayOf(uri.lastPathSegment))
    /**
     * Each row's bytes live in a cache file called media- followed by its id, for both reading and
     * writing.
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File(context!!.cacheDir, "media-${uri.lastPathSegment}"), ParcelFileDescriptor.parseMode(mode))

    /** The finished files: their display names and uris. */
    fun saved(): Map<String, Uri> =
        db.query("media", arrayOf("_id", "_display_name"), "is_pending = ?", arrayOf("0"), null, null, null).use { c ->
            generateSequence { if (c.moveToNext()) c.getString(1) to ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, c.getLong(0)) else null }.toMap()
        }

    fun read(uri: Uri) = context!!.contentResolver.openInputStream(uri)!!.use { it.readBytes() }

    companion object {
        /**
         * Registering under MediaStore.AUTHORITY makes resolver calls for MediaStore uris reach
         * this provider.
         */
        fun install(): TestMediaProvider = Robolectric.setupContentProvider(TestMediaProvider::class.java, MediaStore.AUTHORITY)
    }
}
