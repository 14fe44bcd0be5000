/*
 * Holds one browser tab's title, address, icon, type, GeckoView session and navigation flags; the
 * session is excluded from serialization.
 */
package branded.eu.neowave

import org.mozilla.geckoview.GeckoSession

data class NWATabInfo(
    val title: String,
    var url: String,
    val iconRes: Int,
    val type: MainActivity.TabType,
    @Transient var geckoSession: GeckoSession? = null,
    var canGoBack: Boolean = false,
    var canGoForward: Boolean = false,
    var isVisible: Boolean = true
)
