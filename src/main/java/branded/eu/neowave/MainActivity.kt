/*
 * Hosts the app's tabs in one GeckoView: each tab keeps its own GeckoSession, and only the
 * selected one is attached to the view, with a progress bar above it and a row of tab buttons
 * below. onCreate builds the views first, then opens the tabs, selects tab 0, handles the
 * launching intent and asks for permissions. That order matters because selectTab needs geckoView
 * and the sessions, and handleIntent may switch tabs again. Every session shares one delegates
 * object, which is built with this activity, so the public methods below are how it reaches the
 * screen. The tab list is saved as JSON in shared preferences once the saves have paused for a
 * second.
 */
package branded.eu.neowave

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.media.AudioManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.IntentCompat
import androidx.core.content.edit
import androidx.core.net.toUri
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import com.google.gson.Gson
import org.mozilla.geckoview.GeckoResult
import org.mozilla.geckoview.GeckoSession
import org.mozilla.geckoview.GeckoSession.PromptDelegate.FilePrompt
import org.mozilla.geckoview.GeckoSession.PromptDelegate.PromptResponse
import org.mozilla.geckoview.GeckoView

/**
 * The main screen: one GeckoSession per tab, all driven by one NWAGeckoDelegates, with the current
 * tab's session in the middle and a bar below to switch tabs.
 */
class MainActivity : AppCompatActivity() {
    /**
     * The section a tab serves. smartNavigate finds its target tab by this type, and the default
     * list holds one tab of each type, with HOME first.
     */
    enum class TabType { HOME, MAIL, DASH, NEW }

    /**
     * The order here is both the tab bar's order and the index that selectTab takes, and saveTabs
     * writes the whole list.
     */
    val tabs = mutableListOf<NWATabInfo>()
    /**
     * Only selectTab writes this; other code reads it to act on the visible tab.
     */
    var currentTabIndex = 0
        private set
    /** True while saved tabs load their URLs again, so those loads are neither routed nor saved. */
    var isRestoring = false
        private set
    /** A file shared into the app; it answers the next file prompt. */
    var sharedFileUri: Uri? = null
    /**
     * Set while the system picker is open; filePicker answers currentFilePromptResult and then
     * clears both fields.
     */
    var currentFilePrompt: FilePrompt? = null
    var currentFilePromptResult: GeckoResult<PromptResponse>? = null
    val audioManager by lazy { getSystemService(AUDIO_SERVICE) as AudioManager }
    /** Written by NWAApplication as activities resume and pause. */
    val isAppFocused: Boolean
        get() = getSharedPreferences("nwa_state", MODE_PRIVATE).getBoolean("is_focused", false)

    /**
     * One instance serves every role of every tab's session.
     */
    private val delegates = NWAGeckoDelegates(this)
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Kept as a single Runnable instance so that debouncedSaveTabs can remove a pending post
     * before posting it again.
     */
    private val saveTabs = Runnable {
        getSharedPreferences(TABS_PREFS, MODE_PRIVATE).edit { putString(TABS_KEY, Gson().toJson(tabs)) }
    }
    /**
     * These three views are created in onCreate before any method that reads them can run.
     */
    private lateinit var geckoView: GeckoView
    private lateinit var tabBar: LinearLayout
    private lateinit var loadingIndicator: ProgressBar

    /** Enabled only while the current tab can go back; otherwise back is the system's. */
    private val backCallback = object : OnBackPressedCallback(false) {
        override fun handleOnBackPressed() {
            // This is reached only while the callback is enabled, which updateBackCallbackState
            // allows only when the current tab reports canGoBack.
            tabs[currentTabIndex].geckoSession?.goBack()
        }
    }

    /**
     * Registered as a field so it exists before the activity starts, as the activity result API
     * requires.
     */
    private val filePicker = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val prompt = currentFilePrompt ?: return@registerForActivityResult
        val data = result.data
        // Several chosen files arrive as clipData and a single file as data. For example, picking
        // two files gives a list of two uris, and a result with no data gives an empty list.
        val uris = data?.clipData?.let { clip -> List(clip.itemCount) { clip.getItemAt(it).uri } } ?: listOfNotNull(data?.data)
        // A cancelled pick or an empty list dismisses the prompt, so the page gets an answer
        // either way.
        currentFilePromptResult?.complete(
            if (result.resultCode == RESULT_OK && uris.isNotEmpty()) prompt.confirm(this, uris.toTypedArray()) else prompt.dismiss()
        )
        // Both fields are cleared after the answer, so a later result with no open prompt returns
        // early.
        currentFilePrompt = null
        currentFilePromptResult = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // GeckoEngine is set up with LoginManager before openTabs opens sessions on
        // GeckoEngine.runtime.
        LoginManager.init(this)
        GeckoEngine.init(this, LoginManager)

        loadingIndicator = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply {
            isIndeterminate = true
            visibility = View.GONE
        }
        geckoView = GeckoView(this).apply {
            // A height of 0 with weight 1 makes the view take whatever height the progress bar and
            // tab bar leave.
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f)
        }
        tabBar = LinearLayout(this)
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(loadingIndicator)
            addView(geckoView)
            addView(tabBar)
        })
        // Registered with this activity as its owner, so the callback is removed when the activity
        // is destroyed.
        onBackPressedDispatcher.addCallback(this, backCallback)

        // The tabs must exist before selectTab(0) attaches one, and the intent is handled after
        // that so it can switch tabs.
        openTabs()
        selectTab(0)
        handleIntent(intent)
        setupPermissions()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleIntent(intent)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menu.add(R.string.vault_title).setOnMenuItemClickListener {
            VaultDialog().show(supportFragmentManager, "vault")
            true
        }
        return true
    }

    /** Opens the saved tabs, or the four default ones on a first start, each in its own session. */
    private fun openTabs() {
        val saved = getSharedPreferences(TABS_PREFS, MODE_PRIVATE).getString(TABS_KEY, null)
        // A saved list replaces the defaults entirely. The four default tabs, with HOME at index
        // 0, appear only when nothing has been saved.
        tabs += saved?.let { Gson().fromJson(it, Array<NWATabInfo>::class.java).toList() } ?: listOf(
            NWATabInfo("Home", "https://portal.example/", android.R.drawable.ic_menu_myplaces, TabType.HOME),
            NWATabInfo("Mail", "https://mail.portal.example/", android.R.drawable.ic_dialog_email, TabType.MAIL),
            NWATabInfo("Dashboard", "https://portal.example/wp-admin/", android.R.drawable.ic_menu_manage, TabType.DASH),
            NWATabInfo("New", "https://$NEW_TAB_DOMAIN/", android.R.drawable.ic_menu_add, TabType.NEW)
        )
        isRestoring = saved != null
        tabs.forEach { tab ->
            tab.geckoSession = GeckoSession().apply {
                navigationDelegate = delegates
                progressDelegate = delegates
                promptDelegate = delegates
                contentDelegate = delegates
                permissionDelegate = delegates
                historyDelegate = delegates
                scrollDelegate = delegates
                mediaDelegate = delegates
                mediaSessionDelegate = delegates
                // A session has to be opened on the runtime before loadUri can load anything in
                // it.
                open(GeckoEngine.runtime)
                loadUri(tab.url)
            }
        }
        isRestoring = false
    }

    /** launch_url opens in its tab; a call's answer or view intent brings the HOME tab first. */
    private fun handleIntent(intent: Intent) {
        if (intent.action == Intent.ACTION_SEND) {
            sharedFileUri = IntentCompat.getParcelableExtra(intent, Intent.EXTRA_STREAM, Uri::class.java)
        }
        // This assumes that HOME sits at index 0, as it does in the default list.
        if (intent.getBooleanExtra("is_incoming_call", false)) selectTab(0)
        intent.getStringExtra("launch_url")?.let { smartNavigate(it) }
    }

    fun selectTab(index: Int) {
        currentTabIndex = index
        // A GeckoView shows one session at a time, so the old session is released before the new
        // one is attached.
        geckoView.releaseSession()
        geckoView.session = tabs[index].geckoSession
        // The bar is rebuilt on every switch so the highlight follows the index. Each click
        // listener captures its own i.
        tabBar.removeAllViews()
        tabs.forEachIndexed { i, tab ->
            tabBar.addView(TextView(this).apply {
                text = tab.title
                gravity = Gravity.CENTER
                setCompoundDrawablesWithIntrinsicBounds(0, tab.iconRes, 0, 0)
                // The current tab stands on a tinted ground; the others on none.
                setBackgroundColor(if (i == index) SELECTED_TAB_COLOR else Color.TRANSPARENT)
                layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                setOnClickListener { selectTab(i) }
            })
        }
        updateBackCallbackState()
    }

    /** Opens a link in the tab whose section it is, by the rule of onLoadRequest. */
    fun smartNavigate(uri: String) {
        // The host and path are compared in lower case. A host outside the portal goes to another
        // app instead, and a trusted host selects the tab whose type matches tabTypeFor's answer.
        val parsed = uri.toUri()
        val host = parsed.host?.lowercase() ?: ""
        if (!isTrustedHost(host)) return openExternalUrl(uri)
        val index = tabs.indexOfFirst { it.type == delegates.tabTypeFor(host, parsed.path?.lowercase() ?: "") }
        selectTab(index)
        tabs[index].geckoSession?.loadUri(uri)
    }

    fun isTrustedHost(host: String) = host == PORTAL_DOMAIN || host.endsWith(".$PORTAL_DOMAIN") || isNewTabDomain(host)

    fun isNewTabDomain(host: String) = host == NEW_TAB_DOMAIN || host.endsWith(".$NEW_TAB_DOMAIN")

    fun openExternalUrl(uri: String) {
        // startActivity throws when no app handles the view intent. In that case the user sees a
        // toast and the app does not crash.
        try {
            startActivity(Intent(Intent.ACTION_VIEW, uri.toUri()))
        } catch (e: Exception) {
            Toast.makeText(this, "No app found to open this link", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Each call pushes the save back. For example, calls at 0 ms and 600 ms give a single save at
     * 1600 ms.
     */
    fun debouncedSaveTabs() {
        handler.removeCallbacks(saveTabs)
        handler.postDelayed(saveTabs, SAVE_DELAY_MS)
    }

    fun updateBackCallbackState() {
        // getOrNull guards an index past the end of the list. A null or false canGoBack disables
        // the callback, so back is handled by the system.
        backCallback.isEnabled = tabs.getOrNull(currentTabIndex)?.canGoBack == true
    }

    fun enterFullScreen() {
        supportActionBar?.hide()
        tabBar.visibility = View.GONE
        // The action bar, tab bar and system bars are hidden together, and exitFullScreen shows
        // the same three again.
        WindowCompat.getInsetsController(window, window.decorView).hide(WindowInsetsCompat.Type.systemBars())
    }

    fun exitFullScreen() {
        supportActionBar?.show()
        tabBar.visibility = View.VISIBLE
        WindowCompat.getInsetsController(window, window.decorView).show(WindowInsetsCompat.Type.systemBars())
    }

    fun showLoadingIndicator() {
        loadingIndicator.visibility = View.VISIBLE
    }

    fun hideLoadingIndicator() {
        loadingIndicator.visibility = View.GONE
    }

    /** Asks for a download's file name; the name is preselected without its extension. */
    fun showAdvancedFilenameInputDialog(filename: String, onConfirm: (String) -> Unit, onCancel: () -> Unit) {
        val input = EditText(this).apply {
            setText(filename)
            // Only the part before the last dot is selected, so report.pdf selects report. A name
            // with no dot is selected whole, and a blank entry on Save falls back to the given
            // name.
            setSelection(0, filename.substringBeforeLast('.').length)
        }
        AlertDialog.Builder(this)
            .setTitle("Save File As")
            .setView(input)
            .setPositiveButton(R.string.save) { _, _ -> onConfirm(input.text.toString().trim().ifEmpty { filename }) }
            .setNegativeButton(R.string.cancel) { _, _ -> onCancel() }
            .setOnCancelListener { onCancel() }
            .show()
    }

    /**
     * The picked files come back in filePicker's callback, which answers currentFilePromptResult.
     */
    fun openFilePicker(intent: Intent) = filePicker.launch(intent)

    /** Asks for the runtime permissions that pages and notifications need and the app lacks. */
    fun setupPermissions() {
        val missing = arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)
            .filter { checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
        // No request is made when every listed permission is already granted.
        if (missing.isNotEmpty()) requestPermissions(missing.toTypedArray(), PERMISSIONS_REQUEST)
    }

    fun bringToForeground() {
        // REORDER_TO_FRONT brings an existing MainActivity forward rather than stacking a new one
        // on top.
        startActivity(Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT))
    }

    /**
     * Runs on every HOME title change, when the page has taken the call over: its ringing
     * notification goes, and the audio mode returns to normal unless a call runs.
     */
    fun syncCallLifecycle() {
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // Notifications are matched by channel rather than by id, so every notification on the
        // incoming-calls channel is removed.
        nm.activeNotifications.filter { it.notification.channelId == "nwa_incoming_calls_v8" }.forEach { nm.cancel(it.id) }
        // While CallService runs, the audio mode is left as it is, so the call in progress keeps
        // its mode.
        if (!CallService.isRunning()) audioManager.mode = AudioManager.MODE_NORMAL
    }

    companion object {
        const val PORTAL_DOMAIN = "portal.example"
        const val NEW_TAB_DOMAIN = "new.portal.example"
        private const val TABS_PREFS = "nwa_tabs"
        private const val TABS_KEY = "tabs"
        private const val SAVE_DELAY_MS = 1000L
        private const val PERMISSIONS_REQUEST = 1
        /**
         * 0xFFD6E4F5 is a Long literal above Int.MAX_VALUE; toInt keeps its bits as the signed
         * ARGB int that setBackgroundColor takes.
         */
        private const val SELECTED_TAB_COLOR = 0xFFD6E4F5.toInt()
    }
}
