package branded.eu.neowave

import android.content.Context
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.CompletableDeferred
import org.mozilla.geckoview.Autocomplete
import org.mozilla.geckoview.GeckoRuntime
import org.mozilla.geckoview.GeckoRuntimeSettings

/**
 * Holds the one GeckoRuntime for the process; callers that need it before init has run can suspend
 * in awaitRuntime.
 */
object GeckoEngine {
    lateinit var runtime: GeckoRuntime
        private set
    /**
     * Completed only by init, after the storage delegate is attached, so an awaiter never gets a
     * runtime without it.
     */
    private val runtimeReady = CompletableDeferred<GeckoRuntime>()

    fun init(context: Context, storageDelegate: Autocomplete.StorageDelegate) {
        if (::runtime.isInitialized) return // Prevent double initialization

        // --- COPY BUNDLED GECKO PROFILE ---
        val profileFile = File(context.filesDir, "nwa_gecko_profile.yaml")
        // The asset is copied over the file on every launch. If the copy fails, a file left from
        // an earlier launch is still passed to the runtime, and the failure goes unreported.
        try {
            context.assets.open("nwa_gecko_profile.yaml").use { input ->
                FileOutputStream(profileFile).use { output ->
                    input.copyTo(output)
                }
            }
        } catch (e: Exception) {
            // Only report the failure when no profile file is available at all.
            if (!profileFile.exists()) e.printStackTrace()
        }
        // ----------------------------------------

        val runtimeSettings = GeckoRuntimeSettings.Builder()
            .javaScriptEnabled(true) // Allows JavaScript execution.
            .configFilePath(profileFile.absolutePath) // Points GeckoView to the copied YAML profile.
            .aboutConfigEnabled(false) // Disables the 'about:config' page.
            .webFontsEnabled(true) // Allows custom web fonts on websites.
            .webManifest(true) // Enables processing of web app manifests.
            .debugLogging(false) // Keeps verbose internal GeckoView logging off.
            .consoleOutput(false) // Keeps JavaScript console output out of logcat.
            .fissionEnabled(true) // Isolates websites in their own content processes.
            .useMaxScreenDepth(true) // Renders with the maximum screen color depth.
            .loginAutofillEnabled(true) // Lets GeckoView call our storage delegate for login autofill.
            .inputAutoZoomEnabled(true) // Zooms into the text box a user is typing in.
            .forceUserScalableEnabled(true) // Keeps pinch-to-zoom available even on pages that try to disable it.
            .automaticFontSizeAdjustment(true) // Adjusts the font size automatically.
            .preferredColorScheme(GeckoRuntimeSettings.COLOR_SCHEME_SYSTEM) // Follows the system color scheme.
            .build()

        // The application context keeps the runtime from holding on to the Activity that triggered
        // init.
        runtime = GeckoRuntime.create(context.applicationContext, runtimeSettings)
        runtime.autocompleteStorageDelegate = storageDelegate

        runtimeReady.complete(runtime)
    }

    suspend fun awaitRuntime(context: Context): GeckoRuntime {
        // If nothing called init first, LoginManager becomes the autofill storage delegate.
        if (!::runtime.isInitialized) init(context.applicationContext, LoginManager)
        return runtimeReady.await()
    }
}
