package org.zalvotix.vault

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import org.zalvotix.admin.vpn.VaultControl
import org.zalvotix.vault.ui.VaultApp
import org.zalvotix.vault.ui.VaultModel

/**
 * The vault's launcher activity. It hosts [VaultApp], lends the model its [LibreVaultApp.Hands]
 * (system pickers, share sheet, going back to the caller) and takes the UNLOCK intent that
 * another app sends to bring the vault forward.
 */
class MainActivity : ComponentActivity() {

    private lateinit var model: VaultModel

    // One pending result a picker: the model asks for one at a time.
    private var saveThen: ((Boolean) -> Unit)? = null
    private var saveData: ByteArray? = null
    private var openThen: ((String?) -> Unit)? = null
    private var shareThen: ((Boolean) -> Unit)? = null

    private val saveDoc = registerForActivityResult(ActivityResultContracts.CreateDocument("*/*")) { uri ->
        val then = saveThen; val data = saveData
        saveThen = null; saveData = null
        val ok = uri != null && data != null && runCatching {
            contentResolver.openOutputStream(uri)!!.use { it.write(data) }
        }.isSuccess
        then?.invoke(ok)
    }

    private val openDoc = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        val then = openThen
        openThen = null
        val text = uri?.let { u -> runCatching { contentResolver.openInputStream(u)!!.use { it.readBytes().decodeToString() } }.getOrNull() }
        then?.invoke(text)
    }

    private val share = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        val then = shareThen
        shareThen = null
        then?.invoke(true)
    }

    private val hands = object : LibreVaultApp.Hands {
        override fun goBack() {
            if (!moveTaskToBack(true)) finish()
        }

        override fun saveText(name: String, text: String, then: (Boolean) -> Unit) =
            saveBytes(name, text.encodeToByteArray(), then)

        override fun saveBytes(name: String, bytes: ByteArray, then: (Boolean) -> Unit) {
            saveThen = then; saveData = bytes
            saveDoc.launch(name)
        }

        override fun shareText(name: String, text: String, then: (Boolean) -> Unit) {
            shareThen = then
            val send = Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, name).putExtra(Intent.EXTRA_TEXT, text)
            share.launch(Intent.createChooser(send, name))
        }

        override fun openText(then: (String?) -> Unit) {
            openThen = then
            openDoc.launch(arrayOf("*/*"))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        model = LibreVaultApp.model(this)
        LibreVaultApp.hands = hands
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (!model.back()) moveTaskToBack(true)
            }
        })
        take(intent)
        setContent { VaultApp(model) }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        take(intent)
    }

    /** Another app opened the vault to have it unlocked, and expects its screen back after. */
    private fun take(intent: Intent?) {
        if (intent?.action != VaultControl.ACTION_UNLOCK) return
        model.openedByCaller = true
        model.unlockReason = intent.getStringExtra("why")
    }

    override fun onResume() {
        super.onResume()
        model.screenOn = true
        model.onResume()
    }

    override fun onPause() {
        model.screenOn = false
        super.onPause()
    }

    override fun onDestroy() {
        if (LibreVaultApp.hands === hands) LibreVaultApp.hands = null
        super.onDestroy()
    }
}
