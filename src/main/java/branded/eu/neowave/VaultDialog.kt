/*
 * Shows the stored credentials from LoginManager in a dialog and lets the user copy, add, edit or
 * delete them, and export or import password-encrypted backups. onCreateDialog builds the list and
 * a row of three buttons. It then either asks for biometric or device-credential authentication
 * first or loads the entries right away. refresh fills vaultEntries and the adapter together, so a
 * tapped row position picks the matching entry. Saves, deletes and imports write through
 * LoginManager and then call refresh to reload. Export and import both ask for a password through
 * showPasswordPrompt before they run.
 */
package branded.eu.neowave

import android.app.AlertDialog
import android.app.Dialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.Toast

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.core.net.toUri
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.lifecycleScope

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import java.util.UUID

class VaultDialog : DialogFragment() {

    /**
     * Holds the entries in the same order as the adapter's rows, because the item click listener
     * indexes this list by row position.
     */
    private val vaultEntries = mutableListOf<VaultEntry>()
    private lateinit var adapter: ArrayAdapter<String>

    /**
     * Registered when the fragment is constructed, since result launchers must be registered
     * before the fragment is started. A null uri means the picker was cancelled, and then nothing
     * happens.
     */
    private val pickFile: ActivityResultLauncher<Array<String>> = registerForActivityResult(
        ActivityResultContracts.OpenDocument()
    ) { uri -> uri?.let { showPasswordPrompt { pass -> import(it, pass) } } }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val ctx = requireContext()
        val root = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(40, 30, 40, 30)
        }

        val listView = ListView(ctx).apply {
            // A height of 0 with weight 1 lets the list take whatever space the button row leaves.
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                0, 1f
            )
            dividerHeight = 2
            setOnItemClickListener { _, _, pos, _ -> showOptions(vaultEntries[pos]) }
        }
        adapter = ArrayAdapter(ctx, android.R.layout.simple_list_item_1, mutableListOf())
        listView.adapter = adapter
        root.addView(listView)

        val buttonRow = LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL
            setPadding(0, 20, 0, 0)
        }

        // All three buttons share this instance, and each has width 0 and weight 1, so they split
        // the row evenly.
        val lp = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)

        buttonRow.addView(Button(ctx).apply {
            text = ctx.getString(R.string.vault_add)
            layoutParams = lp
            setOnClickListener { showEdit(null) }
        })

        buttonRow.addView(Button(ctx).apply {
            text = ctx.getString(R.string.vault_export)
            layoutParams = lp
            setOnClickListener {
                showPasswordPrompt { pass ->
                    lifecycleScope.launch {
                        val ok = LoginManager.exportEncryptedBackup(requireContext(), pass)
                        Toast.makeText(requireContext(), if (ok) "Encrypted Backup Saved" else "Failed", Toast.LENGTH_SHORT).show()
                    }
                }
            }
        })

        buttonRow.addView(Button(ctx).apply {
            text = ctx.getString(R.string.vault_import)
            layoutParams = lp
            setOnClickListener { pickFile.launch(arrayOf("*/*")) }
        })

        root.addView(buttonRow)

        // With biometrics the list stays empty until authentication succeeds.
        if (LoginManager.canUseBiometrics(ctx)) authenticate() else refresh()

        // The positive button has the cancel label and no listener, so it only closes the dialog.
        return AlertDialog.Builder(ctx)
            .setTitle(R.string.vault_title)
            .setView(root)
            .setPositiveButton(R.string.cancel, null)
            .create()
    }

    /**
     * The text is passed exactly as typed, even if empty. Dismissing the prompt without Confirm
     * never calls onConfirm.
     */
    private fun showPasswordPrompt(onConfirm: (String) -> Unit) {
        val input = EditText(requireContext()).apply {
            inputType = android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD
        }
        AlertDialog.Builder(requireContext())
            .setTitle("Vault Password")
            .setView(input)
            .setPositiveButton("Confirm") { _, _ -> onConfirm(input.text.toString()) }
            .show()
    }

    private fun authenticate() {
        val executor = ContextCompat.getMainExecutor(requireContext())
        // Only onAuthenticationError closes the vault. A biometric that is not recognised leaves
        // the system prompt open for another try.
        val prompt = BiometricPrompt(this, executor,
            object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) { refresh() }
                override fun onAuthenticationError(errorCode: Int, errString: CharSequence) { dismiss() }
            })
        val info = BiometricPrompt.PromptInfo.Builder()
            .setTitle(requireContext().getString(R.string.vault_title))
            .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG or BiometricManager.Authenticators.DEVICE_CREDENTIAL)
            .build()
        prompt.authenticate(info)
    }

    fun refresh() {
        lifecycleScope.launch {
            val entries = LoginManager.loadVaultEntries()
            // The backing list and the adapter are replaced in the same step, so row positions
            // keep matching entries.
            vaultEntries.clear(); vaultEntries.addAll(entries)
            adapter.clear()
            adapter.addAll(entries.map { "${it.title ?: "Account"}\n${try { it.url?.toUri()?.host ?: it.url } catch (e: Exception) { it.url }}" })
        }
    }

    private fun showOptions(entry: VaultEntry) {
        val opts = arrayOf("Copy Username", "Copy Password", "Copy URL", "Edit", "Delete")
        AlertDialog.Builder(requireContext()).setTitle(entry.title).setItems(opts) { _, which ->
            when (which) {
                0 -> copy(entry.username)
                1 -> copy(entry.password)
                2 -> copy(entry.url)
                3 -> showEdit(entry)
                4 -> delete(entry)
            }
        }.show()
    }

    private fun showEdit(entry: VaultEntry?) {
        val ctx = requireContext()
        val t = EditText(ctx).apply { hint = getString(R.string.hint_title); setText(entry?.title) }
        val u = EditText(ctx).apply { hint = getString(R.string.hint_username); setText(entry?.username) }
        val p = EditText(ctx).apply { hint = getString(R.string.hint_password); setText(entry?.password) }
        val l = EditText(ctx).apply { hint = getString(R.string.hint_url); setText(entry?.url) }
        val n = EditText(ctx).apply { hint = "Note"; setText(entry?.note) }
        val layout = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL; setPadding(50, 20, 50, 20); addView(t); addView(u); addView(p); addView(l); addView(n) }

        AlertDialog.Builder(ctx)
            .setTitle(if (entry == null) R.string.add_credential else R.string.edit_credential)
            .setView(layout)
            .setPositiveButton(R.string.save) { _, _ ->
                lifecycleScope.launch {
                    // Keeping the existing guid makes the upsert replace that entry. A new entry
                    // gets a random UUID.
                    val newGuid = entry?.guid ?: UUID.randomUUID().toString()
                    // Empty fields are saved as empty strings. formActionOrigin and httpRealm are
                    // not editable here, so they are carried over from the old entry, or null for
                    // a new one.
                    LoginManager.upsertVaultEntry(VaultEntry(newGuid, t.text.toString(), u.text.toString(), p.text.toString(), l.text.toString(), n.text.toString(), entry?.formActionOrigin, entry?.httpRealm))
                    refresh()
                }
            }
            .setNegativeButton(R.string.cancel, null).show()
    }

    private fun delete(entry: VaultEntry) {
        // The entry is removed by guid only after the user confirms, and the list is then
        // reloaded.
        AlertDialog.Builder(requireContext()).setMessage(R.string.delete).setPositiveButton("Yes") { _, _ ->
            lifecycleScope.launch { LoginManager.deleteVaultEntry(entry.guid); refresh() }
        }.setNegativeButton("No", null).show()
    }

    private fun copy(txt: String?) {
        val cb = requireContext().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // A null value is copied as an empty string.
        cb.setPrimaryClip(ClipData.newPlainText("NWA", txt ?: ""))
        Toast.makeText(requireContext(), R.string.copy_success, Toast.LENGTH_SHORT).show()
    }

    private fun import(uri: Uri, pass: String) {
        // This runs on the Default dispatcher, so every toast and the refresh switch to Main.
        lifecycleScope.launch(Dispatchers.Default) {
            // Any exception from reading, decrypting, decoding or saving is shown as a toast with
            // its message.
            try {
                // The whole file is read as UTF-8 text. If the stream cannot be opened, the import
                // stops without a message.
                val b64 = requireContext().contentResolver.openInputStream(uri)?.use { it.readBytes().toString(Charsets.UTF_8) } ?: return@launch
                val plain = LoginManager.decryptBackup(b64, pass)
                // An empty result from decryptBackup counts as a failed import, and nothing is
                // saved.
                if (plain.isEmpty()) { withContext(Dispatchers.Main) { Toast.makeText(requireContext(), R.string.import_failed, Toast.LENGTH_SHORT).show() }; return@launch }
                val entries = LoginManager.jsonConfig.decodeFromString<List<VaultEntry>>(plain)
                LoginManager.saveVaultEntries(entries)
                withContext(Dispatchers.Main) { refresh(); Toast.makeText(requireContext(), R.string.import_success, Toast.LENGTH_SHORT).show() }
            } catch (e: Exception) { withContext(Dispatchers.Main) { Toast.makeText(requireContext(), "Import error: ${e.localizedMessage}", Toast.LENGTH_SHORT).show() } }
        }
    }
}
