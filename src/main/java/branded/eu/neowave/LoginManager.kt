/*
 * Stores saved website logins for GeckoView as a JSON list in a DataStore preference and answers
 * GeckoView's fetch, save and use callbacks from that list. Every read goes through
 * loadVaultEntries, which serves an in-memory copy once one exists. Every edit loads, changes and
 * rewrites the whole list while holding vaultLock, and saveVaultEntries refreshes the cache before
 * writing. init must run before any of this, because the DataStore is reached through appContext.
 * The same list can be exported as a password-encrypted file in Downloads, and decryptBackup reads
 * that format back.
 */
package branded.eu.neowave

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.provider.MediaStore
import android.util.Base64

import androidx.biometric.BiometricManager
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore

import java.security.SecureRandom
import java.util.UUID

import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

import org.mozilla.geckoview.Autocomplete
import org.mozilla.geckoview.Autocomplete.LoginEntry
import org.mozilla.geckoview.GeckoResult

object LoginManager : Autocomplete.StorageDelegate {
    /**
     * The delegate makes one DataStore per process for this file name, shared by every access
     * through any Context.
     */
    private val Context.dataStore by preferencesDataStore(name = "vault_datastore")
    /**
     * SupervisorJob keeps one failed launched task from cancelling the others that are queued on
     * this scope.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    /**
     * Must be set by init before any load or save, or the lateinit access throws.
     */
    private lateinit var appContext: Context
    /**
     * Null means the stored list has not been decoded yet; once set, loads return this list
     * without reading the DataStore.
     */
    private var cachedEntries: List<VaultEntry>? = null
    // Set while the stored vault fails to decode, so that no edit writes its empty stand-in over it.
    private var vaultUnreadable = false
    // Each read-modify-write of the vault holds this, so that concurrent edits do not drop each other.
    private val vaultLock = Mutex()

    private const val PBKDF2_ITERATIONS = 600000

    /**
     * ignoreUnknownKeys lets unknown fields in stored JSON pass. coerceInputValues turns invalid
     * values, such as null for a non-null property that has a default, into that default.
     * encodeDefaults writes every property out.
     */
    val jsonConfig = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
        coerceInputValues = true
    }

    fun init(context: Context) {
        // The application context is kept so that the singleton does not hold an Activity.
        this.appContext = context.applicationContext
    }

    // Called by GeckoView when a page requests logins for a domain
    override fun onLoginFetch(domain: String): GeckoResult<Array<LoginEntry>> {
        // The result is returned at once and completed later from the IO coroutine; any exception
        // completes it with an empty array, never an error.
        val result = GeckoResult<Array<LoginEntry>>()
        scope.launch {
            try {
                val allEntries = loadVaultEntries()
                // Filter entries that match the current domain
                val cleanDomain = try {
                    val uri = if (domain.contains("://")) Uri.parse(domain) else Uri.parse("https://$domain")
                    uri.host ?: domain
                } catch (e: Exception) {
                    domain
                }.lowercase().removePrefix("www.")

                val matches = allEntries.filter { entry ->
                    val url = entry.url ?: ""
                    val entryHost = try {
                        val uri = if (url.contains("://")) Uri.parse(url) else Uri.parse("https://$url")
                        uri.host ?: url
                    } catch (e: Exception) {
                        url
                    }.lowercase().removePrefix("www.")

                    // Matching works in both directions across subdomains. An entry for
                    // "accounts.example.com" matches the page "example.com", and an entry for
                    // "example.com" matches "mail.example.com". An entry with no url reduces to an
                    // empty host, which matches only an empty domain.
                    entryHost == cleanDomain || entryHost.endsWith(".$cleanDomain") || cleanDomain.endsWith(".$entryHost")
                }.map { it.toGeckoLoginEntry() }
                result.complete(matches.toTypedArray())
            } catch (e: Exception) {
                result.complete(emptyArray())
            }
        }
        return result
    }

    override fun onLoginSave(entry: LoginEntry) {
        scope.launch {
            // A login from GeckoView without a guid gets a random UUID, so the upsert below
            // appends it; an existing guid replaces that entry in place.
            val vaultEntry = VaultEntry(
                guid = entry.guid ?: UUID.randomUUID().toString(),
                title = "Saved Login",
                username = entry.username,
                password = entry.password,
                url = entry.origin,
                formActionOrigin = entry.formActionOrigin,
                httpRealm = entry.httpRealm,
                lastUsed = System.currentTimeMillis()
            )
            upsertVaultEntry(vaultEntry)
        }
    }

    override fun onLoginUsed(entry: LoginEntry, reason: Int) {
        // If the vault could not be decoded, the loaded list is empty, no index is found and
        // nothing is written.
        scope.launch { vaultLock.withLock {
            val entries = loadVaultEntries().toMutableList()
            val index = entries.indexOfFirst { it.guid == entry.guid }
            if (index != -1) {
                entries[index] = entries[index].copy(lastUsed = System.currentTimeMillis())
                saveVaultEntries(entries)
            }
        } }
    }

    suspend fun loadVaultEntries(): List<VaultEntry> = withContext(Dispatchers.IO) {
        cachedEntries?.let { return@withContext it }
        val key = stringPreferencesKey("vault_entries")
        val prefs = appContext.dataStore.data.first()
        // A missing key yields an empty list without filling the cache, so the next load reads the
        // store again.
        val data = prefs[key] ?: return@withContext emptyList()
        return@withContext try {
            jsonConfig.decodeFromString<List<VaultEntry>>(data).let {
                // A save made while this read ran has already cached the newer list.
                synchronized(this@LoginManager) { cachedEntries ?: it.also { cachedEntries = it } }
            }
        } catch (e: Exception) {
            // A failed decode is not cached either, so each later load retries the decode and
            // keeps the flag set until a save clears it.
            vaultUnreadable = true
            emptyList()
        }
    }

    suspend fun saveVaultEntries(entries: List<VaultEntry>) {
        // The cache is updated before the DataStore write, so a load that runs during the write
        // already sees the new list.
        synchronized(this) { cachedEntries = entries }
        vaultUnreadable = false
        val json = jsonConfig.encodeToString(entries)
        appContext.dataStore.edit { prefs ->
            prefs[stringPreferencesKey("vault_entries")] = json
        }
    }

    suspend fun upsertVaultEntry(entry: VaultEntry) = vaultLock.withLock {
        val entries = loadVaultEntries().toMutableList()
        // The flag is checked after loading, because loading is what sets it.
        if (vaultUnreadable) return@withLock
        val index = entries.indexOfFirst { it.guid == entry.guid }
        if (index != -1) {
            entries[index] = entry
        } else {
            entries.add(entry)
        }
        saveVaultEntries(entries)
    }

    suspend fun deleteVaultEntry(guid: String) = vaultLock.withLock {
        val entries = loadVaultEntries().toMutableList()
        if (vaultUnreadable) return@withLock
        // Deleting an unknown guid removes nothing but still rewrites the unchanged list.
        entries.removeAll { it.guid == guid }
        saveVaultEntries(entries)
    }

    suspend fun exportEncryptedBackup(context: Context, pass: String): Boolean = withContext(Dispatchers.IO) {
        try {
            val entries = loadVaultEntries()
            if (vaultUnreadable) return@withContext false
            val jsonStr = jsonConfig.encodeToString(entries)
            val encrypted = encryptWithPassword(jsonStr, pass)
            
            val fileName = "nwa_vault_backup_${System.currentTimeMillis()}.nwa"
            val contentValues = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
                put(MediaStore.MediaColumns.RELATIVE_PATH, "Download/NWA/Vault/")
                // IS_PENDING set to 1 keeps the new Downloads item hidden from other apps until it
                // is cleared below. MediaStore.Downloads needs API 29 or higher.
                put(MediaStore.MediaColumns.IS_PENDING, 1)
            }
            
            val resolver = context.contentResolver
            val uri = resolver.insert(MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), contentValues)
            uri?.let { targetUri ->
                resolver.openOutputStream(targetUri)?.use { out ->
                    out.write(encrypted.toByteArray(Charsets.UTF_8))
                }
                contentValues.clear()
                // Clearing the pending flag publishes the finished file.
                contentValues.put(MediaStore.MediaColumns.IS_PENDING, 0)
                resolver.update(targetUri, contentValues, null, null)
                return@withContext true
            }
            return@withContext false
        } catch (e: Exception) {
            return@withContext false
        }
    }

    /**
     * Any failure in Base64 decoding, key derivation or the GCM tag check is caught here rather
     * than passed to the caller.
     */
    fun decryptBackup(encryptedData: String, pass: String): String {
        return try {
            decryptWithPassword(encryptedData, pass)
        } catch (e: Exception) {
            ""
        }
    }

    private fun encryptWithPassword(data: String, pass: String): String {
        val salt = ByteArray(16)
        SecureRandom().nextBytes(salt)
        val factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
        // The password is stretched with PBKDF2 over a fresh random salt into a 256-bit AES key,
        // so the same password gives a different key for each backup.
        val spec = PBEKeySpec(pass.toCharArray(), salt, PBKDF2_ITERATIONS, 256)
        val key = SecretKeySpec(factory.generateSecret(spec).encoded, "AES")
        
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, key)
        // The cipher generates its own random IV at init, and decryptWithPassword expects that IV
        // to be 12 bytes long.
        val iv = cipher.iv
        val encrypted = cipher.doFinal(data.toByteArray(Charsets.UTF_8))
        
        // Layout: 16-byte salt, 12-byte IV, then ciphertext
        val combined = salt + iv + encrypted
        return Base64.encodeToString(combined, Base64.NO_WRAP)
    }

    private fun decryptWithPassword(enc: String, pass: String): String {
        val combined = Base64.decode(enc, Base64.NO_WRAP)
        val salt = combined.copyOfRange(0, 16)
        // The offsets follow the layout written by encryptWithPassword: bytes 0 to 15 are the
        // salt, 16 to 27 the IV, and the rest is ciphertext with the 16-byte GCM tag at its end.
        val iv = combined.copyOfRange(16, 28)
        val encryptedData = combined.copyOfRange(28, combined.size)
        
        val factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
        val skeySpec = PBEKeySpec(pass.toCharArray(), salt, PBKDF2_ITERATIONS, 256)
        val key = SecretKeySpec(factory.generateSecret(skeySpec).encoded, "AES")
        
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // A 128-bit tag length matches the GCM default used when encrypting; doFinal throws if the
        // tag does not verify.
        val spec = GCMParameterSpec(128, iv)
        cipher.init(Cipher.DECRYPT_MODE, key, spec)
        
        return String(cipher.doFinal(encryptedData), Charsets.UTF_8)
    }

    fun canUseBiometrics(context: Context): Boolean {
        val biometricManager = BiometricManager.from(context)
        // Returns true only when a strong biometric or the device PIN, pattern or password can be
        // used right now. Any other status, such as none enrolled, gives false.
        return biometricManager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG or BiometricManager.Authenticators.DEVICE_CREDENTIAL) == BiometricManager.BIOMETRIC_SUCCESS
    }
}
