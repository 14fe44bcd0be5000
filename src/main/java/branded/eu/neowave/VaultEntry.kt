/*
 * Holds one saved login as a serializable record and turns it into a GeckoView autocomplete login
 * entry, sending empty strings where origin, username or password are null.
 */
package branded.eu.neowave

import kotlinx.serialization.Serializable
import org.mozilla.geckoview.Autocomplete

@Serializable
data class VaultEntry(
    val guid: String,
    val title: String?,
    val username: String?,
    val password: String?,
    val url: String?,
    val note: String = "",
    val formActionOrigin: String? = null,
    val httpRealm: String? = null,
    val lastUsed: Long = 0,
) {
    /**
     * The title, note and lastUsed values are not passed on; formActionOrigin and httpRealm are
     * passed through as they are, null included.
     */
    fun toGeckoLoginEntry(): Autocomplete.LoginEntry = Autocomplete.LoginEntry.Builder()
        .guid(guid)
        .origin(url ?: "")
        .username(username ?: "")
        .password(password ?: "")
        .formActionOrigin(formActionOrigin)
        .httpRealm(httpRealm)
        .build()
}
