/*
 * Checks DownloadManager's rules for file names and direct downloads, and LoginManager's JSON
 * decoding and backup decryption, against fixed inputs.
 */
package branded.eu.neowave

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules that downloads and vault imports rest on. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    @Test
    fun downloadNamesComeFromTheHeaderElseTheUrl() {
        // A quoted name keeps its space, an unquoted name ends at the semicolon, and with no
        // header the URL's last path segment is used.
        assertEquals("a b.pdf", DownloadManager.extractFilename("attachment; filename=\"a b.pdf\"", "https://portal.example/d"))
        assertEquals("plain.txt", DownloadManager.extractFilename("attachment; filename=plain.txt; size=3", "https://portal.example/d"))
        assertEquals("file.zip", DownloadManager.extractFilename(null, "https://portal.example/d/file.zip"))
        // The pdf check is expected to ignore case, fail when a query follows, and fail on a bare
        // pdf segment with no dot.
        assertTrue(DownloadManager.shouldHandleAsDirectDownload("https://portal.example/Report.PDF"))
        assertFalse(DownloadManager.shouldHandleAsDirectDownload("https://portal.example/file.pdf?x=1"))
        assertFalse(DownloadManager.shouldHandleAsDirectDownload("https://portal.example/pdf"))
    }

    @Test
    fun olderVaultDataDecodesAndABadBackupDecryptsToNothing() {
        val json = """[{"guid":"1","title":null,"username":"ada","password":"pw","url":"portal.example","unknown":1}]"""
        // The unknown key and the null title must both decode, so the shared jsonConfig has to
        // tolerate fields it does not know.
        assertEquals(listOf(VaultEntry("1", null, "ada", "pw", "portal.example")), LoginManager.jsonConfig.decodeFromString<List<VaultEntry>>(json))
        // Input that is not a backup decrypts to an empty string rather than throwing.
        assertEquals("", LoginManager.decryptBackup("not a backup", "pw"))
    }
}
