/*
 * Robolectric tests that call the home tab's delegates as the engine would and answer the dialogs
 * and activities the app opens: page prompts, file pickers, downloads and permission requests. The
 * NWAGeckoDelegates object taken from the session's prompt delegate also handles external
 * responses and permission requests, so every test calls it directly. Each prompt returns a
 * GeckoResult whose value is read only after a button, list item or activity result has completed
 * it, and the main looper is idled after each action so the app's posted work runs first.
 * Downloads land in a TestMediaProvider, whose saved map is keyed by file name.
 */
package branded.eu.neowave

import android.Manifest
import android.app.Activity
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.ClipData
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.widget.EditText
import android.widget.FrameLayout
import androidx.appcompat.app.AlertDialog
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayInputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.mozilla.geckoview.GeckoResult
import org.mozilla.geckoview.GeckoSession.PermissionDelegate
import org.mozilla.geckoview.GeckoSession.PermissionDelegate.MediaSource
import org.mozilla.geckoview.GeckoSession.PromptDelegate
import org.mozilla.geckoview.GeckoSession.PromptDelegate.PromptResponse
import org.mozilla.geckoview.WebResponse
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Jobs 4 to 7: page dialogs, file upload, downloads and permissions, as the engine calls them. */
@RunWith(RobolectricTestRunner::class)
class WebContentTest {
    /**
     * The controller is kept so the shared-file test can deliver a new intent to the running
     * activity.
     */
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val activity = controller.get()
    private val home = activity.tabs[0].geckoSession!!
    private val delegates = home.promptDelegate as NWAGeckoDelegates

    /**
     * Prompt dialogs are appcompat AlertDialogs, while the date and time pickers are framework
     * dialogs, so the appcompat cast is tried first and the framework one is the fallback.
     */
    private fun click(button: Int) {
        (latestDialog() as? AlertDialog)?.getButton(button)?.performClick()
            ?: (latestDialog() as android.app.AlertDialog).getButton(button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Gives the value the page would receive; null stands for a dismissed prompt.
     */
    private fun answer(result: GeckoResult<PromptResponse>) = result.await().value

    @Test
    fun pageDialogsAnswerOrDismissTheirPrompts() {
        val alert = delegates.onAlertPrompt(home, PromptDelegate.AlertPrompt("Note", "Saved"))
        click(DialogInterface.BUTTON_POSITIVE)
        // An alert has nothing to answer, so closing it yields null.
        assertNull(answer(alert))

        val button = delegates.onButtonPrompt(home, PromptDelegate.ButtonPrompt("Leave?", "Unsaved changes"))
        click(DialogInterface.BUTTON_NEGATIVE)
        // The negative button maps to ButtonPrompt.Type.NEGATIVE, which is 2.
        assertEquals(PromptDelegate.ButtonPrompt.Type.NEGATIVE, answer(button))

        val text = delegates.onTextPrompt(home, PromptDelegate.TextPrompt("Name", null, "draft"))
        // The text field sits in appcompat's custom frame and starts with the prompt's default
        // value.
        val field = latestDialog().findViewById<FrameLayout>(androidx.appcompat.R.id.custom)!!.getChildAt(0) as EditText
        assertEquals("draft", field.text.toString())
        field.setText("Ada")
        click(DialogInterface.BUTTON_POSITIVE)
        assertEquals("Ada", answer(text))

        val choices = arrayOf(PromptDelegate.ChoicePrompt.Choice("a", "First"), PromptDelegate.ChoicePrompt.Choice("b", "Second"))
        // Clicking position 1 picks the Second choice, and the page receives its id, b, not its
        // label.
        val choice = delegates.onChoicePrompt(home, PromptDelegate.ChoicePrompt("Pick", choices))
        (latestDialog() as AlertDialog).listView.performItemClick(null, 1, 1)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("b", answer(choice))

        // updateDate takes a zero-based month, so 2026, 0, 5 must come back as 2026-01-05, with
        // the month raised by one and both parts padded to two digits.
        val date = delegates.onDateTimePrompt(home, PromptDelegate.DateTimePrompt("Day", PromptDelegate.DateTimePrompt.Type.DATE))
        (latestDialog() as DatePickerDialog).updateDate(2026, 0, 5)
        click(DialogInterface.BUTTON_POSITIVE)
        assertEquals("2026-01-05", answer(date))

        // Cancelling the time picker dismisses the prompt, so the page receives null.
        val time = delegates.onDateTimePrompt(home, PromptDelegate.DateTimePrompt("At", PromptDelegate.DateTimePrompt.Type.TIME))
        (latestDialog() as TimePickerDialog).cancel()
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(answer(time))
    }

    @Test
    fun filePromptsAreAnsweredByThePickerOrBySharedFile() {
        // A MULTIPLE prompt opens ACTION_GET_CONTENT with EXTRA_ALLOW_MULTIPLE set.
        val many = delegates.onFilePrompt(home, PromptDelegate.FilePrompt("Attach", PromptDelegate.FilePrompt.Type.MULTIPLE))
        shadowOf(Looper.getMainLooper()).idle()
        val picker = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_GET_CONTENT, picker.action)
        assertTrue(picker.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false))
        val (a, b) = Uri.parse("content://files/a") to Uri.parse("content://files/b")
        // Several picked files come back as ClipData items, and the answer lists them in the same
        // order, a then b.
        val picked = Intent().apply { clipData = ClipData.newRawUri("", a).apply { addItem(ClipData.Item(b)) } }
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, picked)
        assertEquals(listOf(a, b), answer(many))

        val shared = Uri.parse("content://files/shared")
        // A file shared to the app with ACTION_SEND answers the next file prompt at once, without
        // opening a picker.
        controller.newIntent(Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, shared))
        val one = PromptDelegate.FilePrompt("Attach", PromptDelegate.FilePrompt.Type.SINGLE)
        assertEquals(listOf(shared), answer(delegates.onFilePrompt(home, one)))

        // The shared file is used only once: this prompt opens the picker again, and a cancelled
        // pick yields null.
        val cancelled = delegates.onFilePrompt(home, one)
        shadowOf(Looper.getMainLooper()).idle()
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertNull(answer(cancelled))
    }

    @Test
    fun downloadsAreSavedIntoNwaUnderUniqueNames() {
        // Port 0 lets the system choose a free loopback port, read back from server.address.
        val media = TestMediaProvider.install()
        val pdf = "%PDF-1.4 test".toByteArray()
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            createContext("/files/report.pdf") { it.sendResponseHeaders(200, pdf.size.toLong()); it.responseBody.use { out -> out.write(pdf) } }
            start()
        }
        try {
            // Loading the PDF address leads to a download: the positive button confirms saving,
            // and the negative button declines the dialog shown after the save.
            home.loadUri("http://localhost:${server.address.port}/files/report.pdf")
            shadowOf(Looper.getMainLooper()).idle()
            click(DialogInterface.BUTTON_POSITIVE)
            waitUntil { ShadowToast.getTextOfLatestToast() == "Saved to Download/NWA" }
            click(DialogInterface.BUTTON_NEGATIVE)
            assertArrayEquals(pdf, media.read(media.saved()["report.pdf"]!!))
        } finally {
            server.stop(0)
        }
        // The tab's address is still the home page, so the download did not navigate the tab.
        assertEquals("https://portal.example/", activity.tabs[0].url)

        val attachment = "a,b\n1,2\n".toByteArray()
        val headers = mapOf("Content-Disposition" to "attachment; filename=\"report.pdf\"", "Content-Type" to "text/csv")
        // The Content-Disposition name report.pdf is already taken, so the file is saved as report
        // (1).pdf; the text/csv type does not change the extension.
        delegates.onExternalResponse(home, WebResponse("https://portal.example/export", headers, ByteArrayInputStream(attachment)))
        shadowOf(Looper.getMainLooper()).idle()
        click(DialogInterface.BUTTON_POSITIVE)
        // Waits for the fourth toast shown so far in this test.
        waitUntil { ShadowToast.shownToastCount() == 4 }
        assertArrayEquals(attachment, media.read(media.saved()["report (1).pdf"]!!))

        var closed = false
        // close is overridden to record that the app released the body.
        val body = object : ByteArrayInputStream(attachment) {
            override fun close() { closed = true }
        }
        delegates.onExternalResponse(home, WebResponse("https://portal.example/f.zip", mapOf("Content-Type" to "application/zip"), body))
        shadowOf(Looper.getMainLooper()).idle()
        // Declining the zip download must close its stream and save nothing, leaving the two
        // earlier files.
        click(DialogInterface.BUTTON_NEGATIVE)
        assertTrue(closed)
        assertEquals(2, media.saved().size)
    }

    @Test
    fun permissionsFollowTheHostAndTheAppsGrants() {
        val granted = mutableListOf<String>()
        val media = object : PermissionDelegate.MediaCallback {
            override fun grant(video: MediaSource?, audio: MediaSource?) { granted += "media" }
            override fun reject() { granted += "media refused" }
        }
        val camera = arrayOf(MediaSource())
        // The request from elsewhere.test is refused and the one from mail.portal.example is
        // granted, so media access follows the home host and its subdomains.
        delegates.onMediaPermissionRequest(home, "https://elsewhere.test", camera, null, media)
        delegates.onMediaPermissionRequest(home, "https://mail.portal.example", camera, null, media)

        val android = object : PermissionDelegate.Callback {
            override fun grant() { granted += "android" }
            override fun reject() { granted += "android refused" }
        }
        // While CAMERA is not granted to the app, the request asks the system for it and the
        // page's callback is rejected.
        delegates.onAndroidPermissionsRequest(home, arrayOf(Manifest.permission.CAMERA), android)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(Manifest.permission.CAMERA in shadowOf(activity).lastRequestedPermission.requestedPermissions)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        // Once the app holds CAMERA, the same request is granted.
        delegates.onAndroidPermissionsRequest(home, arrayOf(Manifest.permission.CAMERA), android)

        assertEquals(listOf("media refused", "media", "android refused", "android"), granted)
        // Content permission is allowed on a subdomain of the home host, denied on another host,
        // and denied on the home host when the request comes from an embedded frame of another
        // origin.
        val content = { uri: String, frame: String? -> delegates.onContentPermissionRequest(home, PermissionDelegate.ContentPermission(uri, frame)).await() }
        assertEquals(PermissionDelegate.ContentPermission.VALUE_ALLOW, content("https://mail.portal.example/", null))
        assertEquals(PermissionDelegate.ContentPermission.VALUE_DENY, content("https://elsewhere.test/", null))
        assertEquals(PermissionDelegate.ContentPermission.VALUE_DENY, content("https://portal.example/", "https://elsewhere.test"))
    }
}
