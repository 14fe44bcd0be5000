/*
 * Robolectric tests that drive the password vault through MainActivity's options menu and dialogs,
 * and login autofill through the engine's storage and prompt delegates, checking results against
 * LoginManager's stored entries. Each test gets its own activity and media provider and first
 * empties the shared LoginManager vault, so no test sees entries another one stored. The helpers
 * find views by position: openVault keeps the vault dialog in a field, vaultButton and the list
 * read fixed child indexes of its layout, and press and typePassword act on the newest
 * AlertDialog, so each must run after the dialog it means has opened. Saves finish asynchronously,
 * so results are read only after waitUntil has seen them arrive.
 */
package branded.eu.neowave

import android.app.Activity
import android.app.AlertDialog
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricManager.Authenticators.BIOMETRIC_STRONG
import android.hardware.biometrics.BiometricManager.Authenticators.DEVICE_CREDENTIAL
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.mozilla.geckoview.Autocomplete
import org.mozilla.geckoview.GeckoSession.PromptDelegate.AutocompleteRequest
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenu
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowToast

/** Jobs 8 and 9: the vault screen and login autofill, both over LoginManager. */
@RunWith(RobolectricTestRunner::class)
class VaultTest {
    /**
     * setup() takes the activity through create, start and resume, so its options menu and first
     * tab exist before any test step.
     */
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val media = TestMediaProvider.install()

    /**
     * Runs after the two property initializers above, in declaration order, and empties the vault
     * so each test starts from no entries.
     */
    init {
        runBlocking { LoginManager.saveVaultEntries(emptyList()) }
    }

    /**
     * Set only by openVault; vaultButton and the list lookups read it, so calling them before
     * openVault throws UninitializedPropertyAccessException.
     */
    private lateinit var vault: AlertDialog

    private fun stored() = runBlocking { LoginManager.loadVaultEntries() }

    /**
     * Runs the tasks posted to the main looper, so dialogs the app opens or closes in response to
     * a click exist before the next step looks for them.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * ShadowAlertDialog tracks framework android.app.AlertDialog instances, so this finds only
     * dialogs of that class.
     */
    private fun latest() = ShadowAlertDialog.getLatestAlertDialog()

    /**
     * button is one of the DialogInterface.BUTTON_ constants, pressed on whichever AlertDialog
     * opened last.
     */
    private fun press(button: Int) {
        latest().getButton(button).performClick()
        idle()
    }

    /**
     * Expects the newest dialog's custom view to be the EditText itself, not a layout holding it.
     */
    private fun typePassword(password: String) {
        (shadowOf(latest()).view as EditText).setText(password)
        press(DialogInterface.BUTTON_POSITIVE)
    }

    /**
     * A fresh RoboMenu is filled by the activity, and its item 0 is clicked as the vault entry;
     * the dialog that opens is kept in vault because later steps stack other dialogs above it.
     */
    private fun openVault() {
        val menu = RoboMenu(activity)
        activity.onCreateOptionsMenu(menu)
        (menu.getItem(0) as RoboMenuItem).click()
        idle()
        vault = latest()
    }

    /**
     * The vault's root layout holds the entry list at child 0 and a row of buttons at child 1; the
     * button is matched by its label text, and first() throws NoSuchElementException when no label
     * matches.
     */
    private fun vaultButton(name: Int): Button {
        val root = shadowOf(vault).view as LinearLayout
        val row = root.getChildAt(1) as LinearLayout
        return (0 until row.childCount).map { row.getChildAt(it) as Button }.first { it.text == activity.getString(name) }
    }

    @Test
    fun vaultScreenAddsEditsCopiesDeletesExportsAndImports() {
        openVault()

        // The add dialog's fields are, in order, title, username, password, url and note, matching
        // the five strings by index.
        vaultButton(R.string.vault_add).performClick()
        val fields = shadowOf(latest()).view as LinearLayout
        listOf("Portal", "ada", "s3cret", "https://portal.example/login", "work").forEachIndexed { i, text ->
            (fields.getChildAt(i) as EditText).setText(text)
        }
        press(DialogInterface.BUTTON_POSITIVE)
        // The save completes asynchronously, so the store is polled until the single entry
        // appears.
        waitUntil { stored().size == 1 }
        val added = stored().single()
        assertEquals(listOf("Portal", "ada", "s3cret", "https://portal.example/login", "work"),
            listOf(added.title, added.username, added.password, added.url, added.note))

        val list = (shadowOf(vault).view as LinearLayout).getChildAt(0) as ListView
        waitUntil { list.adapter.count == 1 }
        // Tapping row 0 opens a menu for that entry; as the steps below use it, item 1 copies the
        // password, item 3 edits and item 4 deletes.
        list.performItemClick(null, 0, 0)
        shadowOf(latest()).clickOnItem(1)
        idle()
        val clipboard = activity.getSystemService(ClipboardManager::class.java)!!
        assertEquals("s3cret", clipboard.primaryClip!!.getItemAt(0).text)

        list.performItemClick(null, 0, 0)
        // In the edit dialog child 2 is the password field, the same position as in the add
        // dialog.
        shadowOf(latest()).clickOnItem(3)
        ((shadowOf(latest()).view as LinearLayout).getChildAt(2) as EditText).setText("n3w")
        press(DialogInterface.BUTTON_POSITIVE)
        waitUntil { stored().single().password == "n3w" }
        // The edit keeps the guid, so the entry is replaced in place rather than stored as a
        // second one.
        assertEquals(added.guid, stored().single().guid)

        vaultButton(R.string.vault_export).performClick()
        // Export asks for a backup password; single() then fails unless exactly one file was
        // saved.
        typePassword("backup pass")
        waitUntil { ShadowToast.getTextOfLatestToast() == "Encrypted Backup Saved" }
        val backup = media.saved().values.single()

        list.performItemClick(null, 0, 0)
        shadowOf(latest()).clickOnItem(4)
        // Deleting needs the positive button of a confirmation dialog.
        press(DialogInterface.BUTTON_POSITIVE)
        waitUntil { stored().isEmpty() }

        vaultButton(R.string.vault_import).performClick()
        idle()
        // Import opens the system document picker; the test answers it with the URI of the backup
        // saved above.
        val pick = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.action)
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, Intent().setData(backup))
        idle()
        // With the wrong password the import fails and the vault stays empty, so a failed
        // decryption adds no entries.
        typePassword("wrong pass")
        waitUntil { ShadowToast.getTextOfLatestToast() == activity.getString(R.string.import_failed) }
        assertEquals(emptyList<VaultEntry>(), stored())

        vaultButton(R.string.vault_import).performClick()
        idle()
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(backup))
        idle()
        typePassword("backup pass")
        waitUntil { ShadowToast.getTextOfLatestToast() == activity.getString(R.string.import_success) }
        // The right password restores the one entry with its edited password, n3w.
        assertEquals(listOf("n3w"), stored().map { it.password })
    }

    @Test
    fun withBiometricsTheVaultShowsNothingBeforeAuthentication() {
        // The shadow reports that a strong biometric or the device credential can authenticate,
        // which makes the vault require authentication.
        Shadow.extract<ShadowBiometricManager>(activity.getSystemService(BiometricManager::class.java)).apply {
            setCanAuthenticate(true)
            setAuthenticatorType(BIOMETRIC_STRONG or DEVICE_CREDENTIAL)
        }
        runBlocking { LoginManager.saveVaultEntries(listOf(VaultEntry("1", "Portal", "ada", "pw", "portal.example"))) }
        openVault()
        val list = (shadowOf(vault).view as LinearLayout).getChildAt(0) as ListView
        // The store holds one entry, yet the list shows none, because nothing has authenticated
        // yet.
        assertEquals(0, list.adapter.count)
    }

    /**
     * Reflection reaches LoginManager's private getDataStore(Context), giving the DataStore in
     * which the vault JSON lives under the key vault_entries.
     */
    private fun vaultStore() = LoginManager::class.java.getDeclaredMethod("getDataStore", Context::class.java)
        .apply { isAccessible = true }.invoke(LoginManager, activity) as DataStore<Preferences>

    /** Stores this vault JSON and empties the cache, as a new process finds the vault. */
    private fun storeRaw(json: String) = runBlocking {
        LoginManager::class.java.getDeclaredField("cachedEntries").apply { isAccessible = true }.set(LoginManager, null)
        vaultStore().edit { it[stringPreferencesKey("vault_entries")] = json }
    }

    @Test
    fun concurrentSavesAllLandAndAnUnreadableVaultIsNeverOverwritten() {
        // An empty JSON array is a readable, empty vault.
        storeRaw("[]")
        val storage = GeckoEngine.runtime.autocompleteStorageDelegate!!
        // Eight saves with guids g0 to g7 are sent back to back; all eight must be stored, so no
        // save may overwrite another's result.
        repeat(8) { storage.onLoginSave(Autocomplete.LoginEntry.Builder().guid("g$it").origin("https://portal.example").username("u$it").password("pw").build()) }
        waitUntil { stored().size == 8 }

        // Cut-off JSON that cannot be parsed.
        val unreadable = "[{\"guid\": \"1\", \"username\": "
        storeRaw(unreadable)
        // Upsert, delete and export each meet the unreadable vault: export reports false, and the
        // raw string is compared afterwards to show that none of the three rewrote it.
        runBlocking {
            LoginManager.upsertVaultEntry(VaultEntry("2", "Portal", "ada", "pw", "portal.example"))
            LoginManager.deleteVaultEntry("1")
            assertFalse(LoginManager.exportEncryptedBackup(activity, "backup pass"))
            assertEquals(unreadable, vaultStore().data.first()[stringPreferencesKey("vault_entries")])
        }
    }

    @Test
    fun autofillFetchesByDomainAndSavesThroughTheSaveDialog() {
        runBlocking {
            LoginManager.saveVaultEntries(listOf(
                VaultEntry("1", "Portal", "ada", "pw", "https://www.portal.example/login"),
                VaultEntry("2", "Other", "bob", "pw2", "other.test")
            ))
        }
        val storage = GeckoEngine.runtime.autocompleteStorageDelegate!!
        assertEquals(listOf("ada"), storage.onLoginFetch("mail.portal.example")!!.await().map { it.username })
        assertEquals(listOf("ada"), storage.onLoginFetch("https://portal.example")!!.await().map { it.username })
        assertEquals(emptyList<String>(), storage.onLoginFetch("elsewhere.test")!!.await().map { it.username })

        val home = activity.tabs[0].geckoSession!!
        val login = Autocomplete.LoginEntry.Builder().origin("https://shop.test").username("cy").password("pw3").build()
        // The tab's prompt delegate returns an unanswered result for the save request; pressing
        // the positive button below confirms it.
        val saved = home.promptDelegate!!.onLoginSave(home, AutocompleteRequest(arrayOf(Autocomplete.LoginSaveOption(login))))!!
        idle()
        (latestDialog() as androidx.appcompat.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        // The engine hands a confirmed save option to its storage delegate.
        storage.onLoginSave((saved.await().value as Autocomplete.LoginSaveOption).value)
        // The entry takes its username from the login and its url from the login's origin.
        waitUntil { stored().any { it.username == "cy" && it.url == "https://shop.test" } }
    }
}
