/*
 * Saves a file from a URL or a caller-supplied stream into the shared Download/NWA folder through
 * MediaStore, then offers to open it. downloadFile shows a toast, then on an IO coroutine picks a
 * MIME type, picks a name not yet used in that folder, opens an HTTP stream if none was given, and
 * writes it with saveFile. Results go back to the main thread as toasts and a dialog.
 * extractFilename, getMimeType and shouldHandleAsDirectDownload are helpers a caller can use
 * before starting a download.
 */
package branded.eu.neowave

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URI
import java.net.URLConnection
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object DownloadManager {

    private const val SUBFOLDER = "NWA"
    /**
     * The SupervisorJob keeps one failed child from cancelling the scope, so later downloads can
     * still launch.
     */
    private val downloadScope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    fun downloadFile(
        context: Context,
        url: String,
        filename: String,
        inputStream: InputStream? = null,
        mimeType: String? = null
    ) {
        Toast.makeText(context, "Download starting: $filename", Toast.LENGTH_SHORT).show()

        // Everything in this block runs on an IO thread, so each UI call below switches to Main
        // first.
        downloadScope.launch {
            try {
                val detectedMime = mimeType ?: getMimeType(filename)
                val uniqueFilename = generateUniqueFilename(context, filename)

                // A supplied stream is used as is and url is then ignored; saveFile closes
                // whichever stream is used.
                val streamToUse = inputStream ?: openStreamSafe(url)
                val savedUri = saveFile(context, streamToUse, uniqueFilename, detectedMime)

                withContext(Dispatchers.Main) {
                    // Null means the MediaStore insert failed or the write threw, since saveFile
                    // catches its own errors.
                    if (savedUri != null) {
                        Toast.makeText(context, "Saved to Download/$SUBFOLDER", Toast.LENGTH_SHORT).show()
                        showOpenFilePrompt(context, uniqueFilename, savedUri)
                    } else {
                        Toast.makeText(context, "Failed to save file", Toast.LENGTH_SHORT).show()
                    }
                }
            } catch (e: Exception) {
                // Reached for errors outside saveFile, such as a failed connection or an HTTP
                // error status raised when the input stream is read.
                withContext(Dispatchers.Main) {
                    Toast.makeText(context, "Download failed: ${e.localizedMessage}", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    fun extractFilename(contentDisposition: String?, url: String): String {
        // Falls back to the URL's last path segment when the header gives no name
        val fromHeader = contentDisposition?.let {
            // Group 1 holds either a quoted value, whose quote character is group 2 and is matched
            // again by \2, or an unquoted run up to ';' or a newline. For example, attachment;
            // filename="report.pdf" gives "report.pdf", and the replace then strips the quotes.
            val regex = Regex("filename[^;=\n]*=((['\"]).*?\\2|[^;\n]*)")
            regex.find(it)?.groups?.get(1)?.value?.replace("\"", "")
        }
        return fromHeader ?: Uri.parse(url).lastPathSegment ?: "downloaded_file"
    }

    private fun openStreamSafe(urlString: String): InputStream {
        // A URL whose scheme is not HTTP or HTTPS fails this cast, and downloadFile's catch
        // reports the error.
        val connection = URI(urlString).toURL().openConnection() as HttpURLConnection
        // The timeouts are in milliseconds: 15 s to connect and 30 s of silence allowed between
        // reads.
        connection.connectTimeout = 15000
        connection.readTimeout = 30000
        connection.instanceFollowRedirects = true
        return connection.inputStream
    }

    private fun saveFile(context: Context, inputStream: InputStream, filename: String, mimeType: String): Uri? {
        val resolver = context.contentResolver
        val collection = MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)

        val contentValues = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, filename)
            put(MediaStore.MediaColumns.MIME_TYPE, mimeType)
            put(MediaStore.MediaColumns.RELATIVE_PATH, "${Environment.DIRECTORY_DOWNLOADS}/$SUBFOLDER/")
            // IS_PENDING set to 1 hides the entry from other apps until the write completes and
            // the flag is cleared below.
            put(MediaStore.MediaColumns.IS_PENDING, 1)
        }

        val uri = resolver.insert(collection, contentValues) ?: return null

        return try {
            resolver.openOutputStream(uri)?.use { outputStream ->
                inputStream.copyTo(outputStream)
            }

            contentValues.clear()
            contentValues.put(MediaStore.MediaColumns.IS_PENDING, 0)
            resolver.update(uri, contentValues, null, null)

            uri
        } catch (e: Exception) {
            // Removes the partly written entry so that no empty file is left in the folder.
            resolver.delete(uri, null, null)
            null
        } finally {
            // The stream is closed on every outcome, and any error from closing is ignored.
            try {
                inputStream.close()
            } catch (_: Exception) {
            }
        }
    }

    private fun generateUniqueFilename(context: Context, filename: String): String {
        // For "photo.tar.gz" this gives base "photo.tar" and ext ".gz"; for "README" it gives base
        // "README" and ext "".
        val base = filename.substringBeforeLast('.')
        val ext = filename.substringAfterLast('.', "").let { if (it.isNotEmpty()) ".$it" else "" }
        var newName = filename
        var counter = 1
        val existingNames = mutableSetOf<String>()

        // query existing filenames
        context.contentResolver.query(
            MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY),
            arrayOf(MediaStore.MediaColumns.DISPLAY_NAME),
            "${MediaStore.MediaColumns.RELATIVE_PATH} = ?",
            arrayOf("Download/$SUBFOLDER/"),
            null
        )?.use { cursor ->
            while (cursor.moveToNext()) {
                // Only names under the same relative path that saveFile writes to are collected.
                existingNames.add(cursor.getString(0))
            }
        }

        // If "report.pdf" and "report (1).pdf" both exist, this tries "report (1).pdf" and then
        // settles on "report (2).pdf".
        while (existingNames.contains(newName)) {
            newName = "$base ($counter)$ext"
            counter++
        }

        return newName
    }

    fun getMimeType(filename: String): String {
        // The guess uses only the extension, and unknown extensions fall back to a generic binary
        // type.
        return URLConnection.guessContentTypeFromName(filename) ?: "application/octet-stream"
    }

    private fun showOpenFilePrompt(context: Context, filename: String, uri: Uri) {
        AlertDialog.Builder(context)
            .setTitle("Download Complete")
            .setMessage("The file '$filename' has been saved. Would you like to open it now?")
            .setPositiveButton("Open") { _, _ -> openFile(context, uri, filename) }
            .setNegativeButton("Later", null)
            .show()
    }

    private fun openFile(context: Context, uri: Uri, filename: String) {
        // The type stored by MediaStore is preferred, and the extension guess is used only when
        // none is stored.
        val mimeType = context.contentResolver.getType(uri) ?: getMimeType(filename)
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, mimeType)
            // The read grant lets the viewer open the content URI, and NEW_TASK allows starting
            // from a context that is not an Activity.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
        }

        try {
            context.startActivity(intent)
        } catch (e: Exception) {
            Toast.makeText(context, "No app found to open this file type", Toast.LENGTH_SHORT).show()
        }
    }

    fun shouldHandleAsDirectDownload(url: String): Boolean {
        val extensions = listOf(
            ".pdf", ".jpg", ".jpeg", ".doc", ".docx", ".txt",
            ".xls", ".xlsx", ".png", ".gif", ".webp", ".bmp",
            ".mp3", ".avi", ".mkv", ".tif", ".tiff", ".wav",
            ".flac", ".epub", ".mobi", ".ppt", ".pptx", ".rtf",
            ".csv", ".svg", ".ogg", ".oga", ".m4a", ".m4v",
            ".aac", ".zip", ".rar", ".7z", ".tar", ".gz",
            ".bz2", ".iso", ".apk", ".exe", ".bat", ".sh",
            ".vcf"
        )
        // Only the end of the URL is checked, so "a.pdf?x=1" does not match while "A.PDF" does.
        return extensions.any { url.endsWith(it, ignoreCase = true) }
    }
}
