/*
 * Connects GeckoView sessions to MainActivity by implementing the engine's navigation, progress,
 * prompt, content, permission, history, scroll and media delegates in one object. Each navigation
 * request passes through a fixed chain of checks: push-login pseudo-URLs, direct downloads, a
 * hand-off to an outside app for untrusted hosts, and routing of trusted addresses to the tab type
 * that owns their section. Web prompts become Android dialogs whose button or cancel handlers
 * complete a pending GeckoResult. Title changes on the home tab start or stop the call service,
 * and the most recently activated media session is kept so it can be paused when a call becomes
 * active.
 */
package branded.eu.neowave

import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioManager
import android.net.Uri
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import com.onesignal.OneSignal
import java.util.Calendar
import java.util.Locale
import org.mozilla.geckoview.AllowOrDeny
import org.mozilla.geckoview.Autocomplete
import org.mozilla.geckoview.GeckoResult
import org.mozilla.geckoview.GeckoSession
import org.mozilla.geckoview.GeckoSession.ContentDelegate.ContextElement
import org.mozilla.geckoview.GeckoSession.MediaDelegate.RecordingDevice
import org.mozilla.geckoview.GeckoSession.PermissionDelegate.Callback
import org.mozilla.geckoview.GeckoSession.PermissionDelegate.ContentPermission
import org.mozilla.geckoview.GeckoSession.PermissionDelegate.MediaCallback
import org.mozilla.geckoview.GeckoSession.PermissionDelegate.MediaSource
import org.mozilla.geckoview.GeckoSession.PromptDelegate.AlertPrompt
import org.mozilla.geckoview.GeckoSession.PromptDelegate.AutocompleteRequest
import org.mozilla.geckoview.GeckoSession.PromptDelegate.ButtonPrompt
import org.mozilla.geckoview.GeckoSession.PromptDelegate.ChoicePrompt
import org.mozilla.geckoview.GeckoSession.PromptDelegate.DateTimePrompt
import org.mozilla.geckoview.GeckoSession.PromptDelegate.FilePrompt
import org.mozilla.geckoview.GeckoSession.PromptDelegate.PromptResponse
import org.mozilla.geckoview.GeckoSession.PromptDelegate.TextPrompt
import org.mozilla.geckoview.MediaSession
import org.mozilla.geckoview.WebResponse

/**
 * A single instance serves the sessions of all tabs. Callbacks hold no per-tab state and instead
 * look up the tab by comparing the incoming session with each entry of activity.tabs.
 */
class NWAGeckoDelegates(private val activity: MainActivity) :
    GeckoSession.NavigationDelegate,
    GeckoSession.ProgressDelegate,
    GeckoSession.PromptDelegate,
    GeckoSession.ContentDelegate,
    GeckoSession.PermissionDelegate,
    GeckoSession.HistoryDelegate,
    GeckoSession.ScrollDelegate,
    GeckoSession.MediaDelegate,
    MediaSession.Delegate {

    /**
     * Set in onActivated and cleared in onDeactivated. onTitleChange reads it to pause playback
     * when a call turns active.
     */
    private var currentMediaSession: MediaSession? = null

/**
 * Returning null tells the engine not to create a new session for a window-opening request. The
 * address is instead handed to smartNavigate on the UI thread, so a popup lands in one of the
 * existing tabs.
 */
override fun onNewSession(session: GeckoSession, uri: String): GeckoResult<GeckoSession?> {
        activity.runOnUiThread { activity.smartNavigate(uri) }
        return GeckoResult.fromValue(null)
    }

override fun onLoadRequest(session: GeckoSession, request: GeckoSession.NavigationDelegate.LoadRequest): GeckoResult<AllowOrDeny> {
        val uri = request.uri

        // This is the first check. Blank pages, and every load made while tabs are being restored,
        // pass before any interception or routing.
        if (uri == "about:blank" || activity.isRestoring) return GeckoResult.fromValue(AllowOrDeny.ALLOW)

        // The web app uses this pseudo-scheme to pass its user id to the push SDK. The load is
        // denied, so nothing navigates. An empty id after the prefix skips the login call but is
        // still denied.
        if (uri.startsWith("onesignal://setUserId/")) {
            val userId = uri.substringAfter("onesignal://setUserId/")
            if (userId.isNotEmpty()) OneSignal.login(userId)
            return GeckoResult.fromValue(AllowOrDeny.DENY)
        }

        if (uri.startsWith("onesignal://logout")) {
            OneSignal.logout()
            return GeckoResult.fromValue(AllowOrDeny.DENY)
        }

        // A direct download is denied as a navigation and offered as a file instead. The filename
        // comes from the address alone because no response headers exist yet. The cancel callback
        // does nothing, since no response body is open.
        if (DownloadManager.shouldHandleAsDirectDownload(uri)) {
            val filename = DownloadManager.extractFilename(null, uri)
            activity.runOnUiThread {
                activity.showAdvancedFilenameInputDialog(filename, { finalFilename ->
                    DownloadManager.downloadFile(activity, uri, finalFilename)
                }, {})
            }
            return GeckoResult.fromValue(AllowOrDeny.DENY)
        }

        val parsedUri = Uri.parse(uri)
        val host = parsedUri.host?.lowercase() ?: ""
        val path = parsedUri.path?.lowercase() ?: ""
        // The tab lookup comes before the trust check. A session that belongs to no tab is allowed
        // without host or section checks.
        val tab = activity.tabs.find { it.geckoSession == session } ?: return GeckoResult.fromValue(AllowOrDeny.ALLOW)

        // A missing host becomes the empty string before it reaches isTrustedHost. Untrusted
        // addresses open outside the app, and the in-app load is denied.
        if (!activity.isTrustedHost(host)) {
            activity.runOnUiThread { activity.openExternalUrl(uri) }
            return GeckoResult.fromValue(AllowOrDeny.DENY)
        }

        // Each tab type only loads its own section; other URLs are routed to the matching tab
        val allowedType = tabTypeFor(host, path)

        // If the tab's own type matches, the load proceeds. Otherwise smartNavigate moves the
        // address to the right tab and this tab stays where it was.
        return if (tab.type == allowedType) {
            GeckoResult.fromValue(AllowOrDeny.ALLOW)
        } else {
            activity.runOnUiThread { activity.smartNavigate(uri) }
            GeckoResult.fromValue(AllowOrDeny.DENY)
        }
  }

/** The tab type whose section a trusted host and path belong to; smartNavigate uses it too. */
fun tabTypeFor(host: String, path: String) = when {
            // Checks run top to bottom, so the wp-admin test wins. For example, path
            // "/wp-admin/post.php" on the home host yields DASH, not HOME. Hosts that match
            // nothing fall back to HOME.
            path.contains("wp-admin") || host.contains("wp-admin") -> MainActivity.TabType.DASH
            host == "mail.portal.example" -> MainActivity.TabType.MAIL
            host == "portal.example" || host == "www.portal.example" -> MainActivity.TabType.HOME
            activity.isNewTabDomain(host) -> MainActivity.TabType.NEW
            else -> MainActivity.TabType.HOME
        }

/**
 * Called for responses the engine will not render itself. Each branch either hands the body to a
 * download or closes it.
 */
override fun onExternalResponse(session: GeckoSession, response: WebResponse) {
        val uri = response.uri
        val contentDisposition = response.headers["Content-Disposition"]
        // A missing Content-Type is treated as octet-stream. That value starts with
        // "application/", so such a response is offered as a download.
        val contentType = response.headers["Content-Type"] ?: "application/octet-stream"

        val body = response.body ?: return

        val isAttachment = contentDisposition?.contains("attachment", ignoreCase = true) == true
        // Any application/ type counts here. For example, "application/pdf" without a disposition
        // header is downloaded, while "text/html" without "attachment" is closed.
        val isMedia = contentType.startsWith("application/") || contentType.startsWith("audio/") || contentType.startsWith("video/")

        if (isAttachment || isMedia) {
            val filename = DownloadManager.extractFilename(contentDisposition, uri)

            activity.runOnUiThread {
                // The body and its type go to downloadFile only when the user confirms the name.
                // Cancelling closes the stream and ignores any close error.
                activity.showAdvancedFilenameInputDialog(filename, { finalFilename ->
                    DownloadManager.downloadFile(activity, uri, finalFilename, body, contentType)
                }, {
                    try { body.close() } catch (e: Exception) {}
                })
            }
        } else {
            try { body.close() } catch (e: Exception) {}
        }
  }

/**
 * Only home-tab titles are inspected. Titles from other tabs, or from sessions without a tab,
 * change nothing.
 */
override fun onTitleChange(session: GeckoSession, title: String?) {
        val tab = activity.tabs.find { it.geckoSession == session } ?: return

        if (tab.type == MainActivity.TabType.HOME) {
            // The web app signals call state through markers in the page title
            val isIncoming = title?.contains("NWA-Incoming-Call", ignoreCase = true) == true
            val isActive = title?.contains("NWA-Call-Active", ignoreCase = true) == true

            // Every home-tab title change either starts or stops the call service. A title without
            // the active marker stops it, and Android treats stopping a service that is not
            // running as a no-op.
            if (isActive) {
                currentMediaSession?.pause()
                val serviceIntent = Intent(activity, CallService::class.java)
                activity.startForegroundService(serviceIntent)
            } else {
                val serviceIntent = Intent(activity, CallService::class.java)
                activity.stopService(serviceIntent)
            }

            // The incoming and active markers are tested separately, so one title can carry both.
            // Tab 0 is selected and full screen left only when another tab is showing.
            if (isIncoming) {
                if (activity.currentTabIndex != 0) {
                    activity.runOnUiThread {
                        activity.selectTab(0)
                        activity.exitFullScreen()
                    }
                }
                if (!activity.isAppFocused) activity.bringToForeground()
            }

            // Runs after the service start or stop for every home-tab title, whether or not a
            // marker was found.
            activity.runOnUiThread { activity.syncCallLifecycle() }
        }
  }

/**
 * Blank and empty addresses are ignored, so they never overwrite a tab's stored address.
 */
override fun onLocationChange(session: GeckoSession, url: String?, permissions: List<ContentPermission>, canGoBack: Boolean) {
        if (url.isNullOrEmpty() || url == "about:blank") return

        val tab = activity.tabs.find { it.geckoSession == session }

        // canGoBack is updated only when the address actually changes. Saving is debounced and
        // skipped during restore, so replaying saved tabs does not write them back.
        if (tab != null && tab.url != url) {
            tab.url = url
            tab.canGoBack = canGoBack

            if (!activity.isRestoring) activity.debouncedSaveTabs()
        }
  }

override fun onFullScreen(session: GeckoSession, fullScreen: Boolean) {
        if (fullScreen) activity.enterFullScreen() else activity.exitFullScreen()
  }

override fun onPageStart(session: GeckoSession, url: String) {
        // Only the visible tab drives the loading indicator. Background tabs can start and stop
        // pages without touching it.
        if (session == activity.tabs.getOrNull(activity.currentTabIndex)?.geckoSession) activity.showLoadingIndicator()
  }

override fun onPageStop(session: GeckoSession, success: Boolean) {
        if (session == activity.tabs.getOrNull(activity.currentTabIndex)?.geckoSession) activity.hideLoadingIndicator()
  }

override fun onAlertPrompt(session: GeckoSession, prompt: AlertPrompt): GeckoResult<PromptResponse> {
        // Each dialog below completes its GeckoResult exactly once, from whichever button or
        // cancel handler fires. Until then the page's script stays blocked on the prompt.
        val res = GeckoResult<PromptResponse>()

        AlertDialog.Builder(activity)
            .setTitle(prompt.title)
            .setMessage(prompt.message)
            .setPositiveButton(android.R.string.ok) { _, _ -> res.complete(prompt.dismiss()) }
            .setOnCancelListener { res.complete(prompt.dismiss()) }
            .setCancelable(false)
            .show()

        return res
  }

override fun onButtonPrompt(session: GeckoSession, prompt: ButtonPrompt): GeckoResult<PromptResponse> {
        val res = GeckoResult<PromptResponse>()

        AlertDialog.Builder(activity)
            .setTitle(prompt.title ?: "")
            .setMessage(prompt.message ?: "")
            .setPositiveButton(android.R.string.ok) { _, _ ->
                res.complete(prompt.confirm(ButtonPrompt.Type.POSITIVE))
            }
            .setNegativeButton(R.string.cancel) { _, _ ->
                res.complete(prompt.confirm(ButtonPrompt.Type.NEGATIVE))
            }
            .setOnCancelListener {
                // Back or outside taps are routed to the negative answer, the same as the cancel
                // button.
                res.complete(prompt.confirm(ButtonPrompt.Type.NEGATIVE))
            }
            .setCancelable(false)
            .show()

        return res
  }

override fun onTextPrompt(session: GeckoSession, prompt: TextPrompt): GeckoResult<PromptResponse> {
        val res = GeckoResult<PromptResponse>()
        // The field is pre-filled with the page's default value. Its text is read only when OK is
        // pressed.
        val inputField = EditText(activity).apply { setText(prompt.defaultValue) }

        AlertDialog.Builder(activity)
            .setTitle(prompt.title)
            .setMessage(prompt.message)
            .setView(inputField)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                res.complete(prompt.confirm(inputField.text.toString()))
            }
            .setNegativeButton(R.string.cancel) { _, _ ->
                res.complete(prompt.dismiss())
            }
            .setOnCancelListener {
                res.complete(prompt.dismiss())
            }
            .show()

        return res
  }

override fun onChoicePrompt(session: GeckoSession, prompt: ChoicePrompt): GeckoResult<PromptResponse> {
        val res = GeckoResult<PromptResponse>()
        // Labels are shown in the same order as prompt.choices, so the tapped index picks the
        // matching choice object.
        val choices = prompt.choices.map { it.label }.toTypedArray<CharSequence>()

        AlertDialog.Builder(activity)
            .setTitle(prompt.title)
            .setItems(choices) { _, which ->
                res.complete(prompt.confirm(prompt.choices[which]))
            }
            .setNegativeButton(R.string.cancel) { _, _ ->
                res.complete(prompt.dismiss())
            }
            .setOnCancelListener {
                res.complete(prompt.dismiss())
            }
            .show()

        return res
  }

override fun onLoginSave(session: GeckoSession, request: AutocompleteRequest<Autocomplete.LoginSaveOption>): GeckoResult<PromptResponse> {
        val res = GeckoResult<PromptResponse>()
        // Null entries are dropped, and only the first remaining option is offered. With none
        // left, the request is dismissed without showing a dialog.
        val option = request.options.filterNotNull().firstOrNull()

        if (option == null) return GeckoResult.fromValue(request.dismiss())

        activity.runOnUiThread {
            AlertDialog.Builder(activity)
                .setTitle("Save Credentials")
                .setMessage("Would you like to save the login for '${option.value.username}' to your Vault?")
                .setPositiveButton("Save") { _, _ -> res.complete(request.confirm(option)) }
                .setNegativeButton("Not Now") { _, _ -> res.complete(request.dismiss()) }
                .setCancelable(false)
                .show()
        }
        return res
  }

override fun onLoginSelect(session: GeckoSession, request: AutocompleteRequest<Autocomplete.LoginSelectOption>): GeckoResult<PromptResponse> {
        val res = GeckoResult<PromptResponse>()
        val options = request.options.filterNotNull()

        if (options.isEmpty()) {
            res.complete(request.dismiss())
            return res
        }

        // A login with an empty username is listed as "Saved Login". The list keeps the order of
        // options, so the tapped index maps back to the same entry.
        val displayNames = options.map { it.value.username.ifEmpty { "Saved Login" } }.toTypedArray()

        activity.runOnUiThread {
            AlertDialog.Builder(activity)
                .setTitle("Autofill Credentials")
                .setItems(displayNames) { _, which ->
                    res.complete(request.confirm(options[which]))
                }
                .setNegativeButton("Manual Input") { _, _ ->
                    res.complete(request.dismiss())
                }
                .setOnCancelListener {
                    res.complete(request.dismiss())
                }
                .setCancelable(true)
                .show()
        }
        return res
  }

override fun onFilePrompt(session: GeckoSession, prompt: FilePrompt): GeckoResult<PromptResponse> {
        // A file shared into the app answers the next file prompt directly
        val localUri = activity.sharedFileUri
        // The shared address is cleared before confirming, so it answers only one file prompt.
        // Later prompts open the picker.
        if (localUri != null) {
            activity.sharedFileUri = null
            return GeckoResult.fromValue(prompt.confirm(activity, arrayOf(localUri)))
        }

        val res = GeckoResult<PromptResponse>()

        activity.runOnUiThread {
            // The result is left pending here. It is stored on the activity together with the
            // prompt so the picker's outcome can complete it later.
            activity.currentFilePrompt = prompt
            activity.currentFilePromptResult = res

            val intent = Intent(Intent.ACTION_GET_CONTENT).apply {
                type = "*/*"
                addCategory(Intent.CATEGORY_OPENABLE)
                // Multiple selection is requested only for prompts of type MULTIPLE. Single
                // prompts get a one-file picker.
                if (prompt.type == FilePrompt.Type.MULTIPLE) {
                    putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
                }
            }

            activity.openFilePicker(intent)
        }

        return res
  }

override fun onDateTimePrompt(session: GeckoSession, prompt: DateTimePrompt): GeckoResult<PromptResponse> {
        val res = GeckoResult<PromptResponse>()
        // Both pickers start at the current date or time rather than at any value the page
        // supplied.
        val now = Calendar.getInstance()

        when (prompt.type) {
            DateTimePrompt.Type.DATE -> {
                val datePicker = android.app.DatePickerDialog(
                    activity,
                    { _, year, month, dayOfMonth ->
                        val formattedDate = String.format(Locale.US, "%04d-%02d-%02d", year, month + 1, dayOfMonth)
                        res.complete(prompt.confirm(formattedDate))
                    },
                    now.get(Calendar.YEAR),
                    now.get(Calendar.MONTH),
                    now.get(Calendar.DAY_OF_MONTH)
                )
                datePicker.setOnCancelListener { res.complete(prompt.dismiss()) }
                datePicker.show()
            }
            DateTimePrompt.Type.TIME -> {
                val timePicker = android.app.TimePickerDialog(
                    activity,
                    { _, hourOfDay, minute ->
                        val formattedTime = String.format(Locale.US, "%02d:%02d", hourOfDay, minute)
                        res.complete(prompt.confirm(formattedTime))
                    },
                    now.get(Calendar.HOUR_OF_DAY),
                    now.get(Calendar.MINUTE),
                    true
                )
                timePicker.setOnCancelListener { res.complete(prompt.dismiss()) }
                timePicker.show()
            }
            else -> {
                // Other prompt kinds, such as month or week inputs, are dismissed at once with no
                // dialog.
                res.complete(prompt.dismiss())
            }
        }

        return res
  }

override fun onContextMenu(session: GeckoSession, screenX: Int, screenY: Int, element: ContextElement) {}

/** Whether an origin or address names a trusted host; media and content permissions ask it. */
private fun isTrustedOrigin(origin: String): Boolean {
        // An origin with no host, such as "about:blank" or a malformed string, gives the empty
        // string and is rejected.
        val originHost = Uri.parse(origin).host?.lowercase() ?: ""
        return originHost.isNotEmpty() && activity.isTrustedHost(originHost)
  }

override fun onMediaPermissionRequest(session: GeckoSession, origin: String, videoSources: Array<out MediaSource>?, audioSources: Array<out MediaSource>?, callback: MediaCallback) {
        if (!isTrustedOrigin(origin)) {
            callback.reject()
            return
        }

        // Only the first offered source of each kind is granted. A null or empty array leaves that
        // kind null.
        val videoSrc = videoSources?.firstOrNull()
        val audioSrc = audioSources?.firstOrNull()
        callback.grant(videoSrc, audioSrc)
  }

override fun onAndroidPermissionsRequest(session: GeckoSession, permissions: Array<out String>?, callback: Callback) {
        var missingPermission = false
        // A single permission that the app lacks is enough to reject. A null permission array
        // grants.
        permissions?.forEach { p -> if (activity.checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED) missingPermission = true }

        if (missingPermission) {
            callback.reject()
            activity.runOnUiThread {
                // The engine's request has already been rejected at this point. Granting system
                // permissions here does not re-answer it; the page has to ask again.
                activity.setupPermissions()
            }
        } else {
            callback.grant()
        }
  }

override fun onContentPermissionRequest(session: GeckoSession, permission: ContentPermission): GeckoResult<Int> {
        // Both the page address and any third-party origin must pass the host check. A trusted
        // page embedding an untrusted origin is denied.
        val trusted = listOfNotNull(permission.uri, permission.thirdPartyOrigin).all { isTrustedOrigin(it) }
        return GeckoResult.fromValue(if (trusted) ContentPermission.VALUE_ALLOW else ContentPermission.VALUE_DENY)
  }

// The engine has closed the session and kept no page: reopen it and load the tab's last address.
override fun onCrash(session: GeckoSession) {
        activity.runOnUiThread { session.open(GeckoEngine.runtime); session.loadUri(activity.tabs.first { it.geckoSession == session }.url) }
  }

/**
 * A killed session gets the same reopen-and-reload handling as a crashed one.
 */
override fun onKill(session: GeckoSession) = onCrash(session)

override fun onRecordingStatusChanged(session: GeckoSession, devices: Array<out RecordingDevice>) {
        // The audio mode is switched to in-communication only while the call service runs. Nothing
        // in this class switches it back.
        if (CallService.isRunning()) {
            activity.audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
        }
  }

override fun onCanGoBack(session: GeckoSession, canGoBack: Boolean) {
        val tab = activity.tabs.find { it.geckoSession == session }
        if (tab != null) tab.canGoBack = canGoBack
        // Refreshed on every callback, even when no tab matched the session. The back handling
        // then reflects the current tabs.
        activity.runOnUiThread {
            activity.updateBackCallbackState()
        }
  }

override fun onCanGoForward(session: GeckoSession, canGoForward: Boolean) {
        val tab = activity.tabs.find { it.geckoSession == session }
        // Unlike onCanGoBack, this does not refresh any activity state.
        if (tab != null) tab.canGoForward = canGoForward
  }

override fun onScrollChanged(session: GeckoSession, scrollX: Int, scrollY: Int) {}

override fun onActivated(session: GeckoSession, mediaSession: MediaSession) {
        // A later activation replaces the earlier one, so only the newest media session is paused
        // on calls.
        currentMediaSession = mediaSession
  }

override fun onDeactivated(session: GeckoSession, mediaSession: MediaSession) {
        // Clearing happens only when the same session is deactivated. A late deactivation of an
        // older session leaves a newer one in place.
        if (currentMediaSession == mediaSession) {
            currentMediaSession = null
        }
  }
}
