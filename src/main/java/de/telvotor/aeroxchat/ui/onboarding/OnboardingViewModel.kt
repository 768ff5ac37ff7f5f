/*
 * Runs onboarding and the user's own profile: it loads or creates the local key pair and derives
 * from it the ID, login code, public-key text and a QR bitmap, all published through one StateFlow
 * of OnboardingUiState. Checking, registering and logging in set isLoading, then end in
 * setupIdentity or a direct state update that clears it again. Display name, avatar path and a
 * logged-out flag live in a private SharedPreferences file that every method reads or writes,
 * while contacts and the session start time go through LocalStorageManager. Profile changes and
 * identity deletion are sent to each non-pending contact as Base64-encoded marker messages through
 * SecureNetworkClient, and failed sends are dropped.
 */
package de.telvotor.aeroxchat.ui.onboarding

import android.app.Application
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.util.Log
import androidx.core.content.edit
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import de.telvotor.aeroxchat.crypto.CryptoManager
import de.telvotor.aeroxchat.util.LocalStorageManager
import de.telvotor.aeroxchat.util.QrCodeGenerator
import java.io.File
import java.io.FileOutputStream
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Construction starts checkExistingIdentity, so a stored identity is loaded into uiState without
 * the UI asking for it.
 */
class OnboardingViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Holds the profile keys display_name, profile_image_uri and logged_out, and
     * regenerateIdentity wipes them all with clear().
     */
    private val prefs = application.getSharedPreferences("trivor_profile_prefs", Context.MODE_PRIVATE)

    /**
     * The only writable copy of the screen state; every change goes through update so that
     * concurrent coroutines do not overwrite each other's fields.
     */
    private val _uiState = MutableStateFlow(OnboardingUiState())
    val uiState: StateFlow<OnboardingUiState> = _uiState.asStateFlow()

    init {
        checkExistingIdentity()
    }

    /**
     * Sets isRegistered from whether a key pair exists and isLoggedIn from the saved logged_out
     * flag. A user who logged out earlier therefore comes back as registered but not logged in,
     * and must enter the login code.
     */
    fun checkExistingIdentity() {
        viewModelScope.launch {
            try {
                _uiState.update { it.copy(isLoading = true) }
                // Reading the key pair runs on the IO dispatcher because it may touch storage. A
                // null result means no identity yet, and the state then shows the registration
                // path.
                val pair = withContext(Dispatchers.IO) {
                    CryptoManager.getKeyPair(getApplication())
                }

                if (pair != null) {
                    val savedName = prefs.getString("display_name", "Trivor User") ?: "Trivor User"
                    val avatarUri = prefs.getString("profile_image_uri", null)
                    val loggedOut = prefs.getBoolean("logged_out", false)
                    setupIdentity(pair, savedName, avatarUri, isLoggedInState = !loggedOut, isRegisteredState = true)
                } else {
                    _uiState.update {
                        it.copy(
                            isLoading = false,
                            isRegistered = false,
                            isLoggedIn = false
                        )
                    }
                }
            } catch (e: Exception) {
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        errorMessage = e.localizedMessage
                    )
                }
            }
        }
    }

    /**
     * Creates or reuses the key pair, saves the profile, tries server registration, then fills the
     * state and starts a new session. onResult(true) is reported even when the server call failed,
     * because that failure is only logged; onResult(false) comes only from local errors.
     */
    fun registerUser(context: Context, name: String, profileImageUri: String?, onResult: (Boolean) -> Unit = {}) {
        viewModelScope.launch {
            try {
                _uiState.update { it.copy(isLoading = true, errorMessage = null) }
                
                val keyPair = withContext(Dispatchers.IO) {
                    CryptoManager.getOrCreateKeyPair(context)
                }
                val generatedTrivorId = CryptoManager.generateTrivorId(keyPair.public)
                val pubKeyBase64 = CryptoManager.getPublicKeyBase64(keyPair.public)

                // Set defaults if blank
                val finalName = if (name.isNotBlank()) name else "Trivor User"
                
                // Save profile data
                var finalAvatarUri: String? = null
                // The picked content URI is copied into a fixed private file so the avatar
                // survives after URI permission is lost. If the copy fails, finalAvatarUri stays
                // null, and putString with null removes any previously stored path.
                if (profileImageUri != null) {
                    try {
                        val avatarFile = File(context.filesDir, "profile_avatar.jpg")
                        context.contentResolver.openInputStream(Uri.parse(profileImageUri))?.use { input ->
                            FileOutputStream(avatarFile).use { output ->
                                input.copyTo(output)
                            }
                        }
                        finalAvatarUri = avatarFile.absolutePath
                    } catch (e: Exception) {
                        // ignore
                    }
                }

                prefs.edit {
                    putString("display_name", finalName)
                    putString("profile_image_uri", finalAvatarUri)
                }

                // Register at the server; a failure only gets logged
                withContext(Dispatchers.IO) {
                    try {
                        sendRegistrationToServer(generatedTrivorId, pubKeyBase64, finalName)
                    } catch (e: Exception) {
                        Log.w("OnboardingViewModel", "Server reg notice: ${e.localizedMessage}")
                    }
                }

                setupIdentity(keyPair, finalName, finalAvatarUri, isLoggedInState = true, isRegisteredState = true)

                // Start a new session
                LocalStorageManager.setSessionStartTime(context, System.currentTimeMillis())
                onResult(true)
            } catch (e: Exception) {
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        errorMessage = "Fehler bei der Registrierung: ${e.localizedMessage}"
                    )
                }
                onResult(false)
            }
        }
    }

    /**
     * Converts a failed Result from registerUser into a thrown Exception whose message falls back
     * to a fixed text when the cause has none.
     */
    private suspend fun sendRegistrationToServer(trivorId: String, publicKey: String, username: String) {
        val baseUrl = "https://messenger.example/api/v1"
        val apiClient = de.telvotor.aeroxchat.network.SecureNetworkClient(baseUrl)
        val result = apiClient.registerUser(trivorId, username, publicKey)
        if (result.isFailure) {
            val error = result.exceptionOrNull()
            val errMsg = error?.message ?: "Unbekannter Serverfehler"
            throw Exception("vServer nicht erreichbar oder Fehler: $errMsg")
        }
    }

    /**
     * Succeeds only if a local key pair exists and the typed code equals the code derived from
     * that pair. On success it also removes the logged_out flag, so the next cold start lands
     * logged in.
     */
    fun loginWithCode(inputCode: String, onResult: (Boolean) -> Unit) {
        viewModelScope.launch {
            try {
                _uiState.update { it.copy(isLoading = true, errorMessage = null) }
                val keyPair = withContext(Dispatchers.IO) {
                    CryptoManager.getKeyPair(getApplication()) // Login with existing identity
                }
                
                if (keyPair != null) {
                    // Generate stable login token text from digest of public key
                    val currentToken = generateLoginCode(keyPair)
                    // The input is trimmed and uppercased before comparing, so " trv-ab12-… "
                    // matches the generated uppercase code.
                    if (inputCode.trim().uppercase() == currentToken) {
                        val savedName = prefs.getString("display_name", "Trivor User") ?: "Trivor User"
                        val avatarUri = prefs.getString("profile_image_uri", null)
                        setupIdentity(keyPair, savedName, avatarUri, isLoggedInState = true, isRegisteredState = true)
                        prefs.edit { remove("logged_out") }
                        LocalStorageManager.setSessionStartTime(getApplication(), System.currentTimeMillis())
                        onResult(true)
                    } else {
                        _uiState.update { it.copy(isLoading = false, errorMessage = "Ungültiger Anmeldeschlüssel!") }
                        onResult(false)
                    }
                } else {
                    _uiState.update { it.copy(isLoading = false, errorMessage = "Keine lokale Identität gefunden. Bitte registrieren.") }
                    onResult(false)
                }
            } catch (e: Exception) {
                _uiState.update { it.copy(isLoading = false, errorMessage = e.localizedMessage) }
                onResult(false)
            }
        }
    }

    /**
     * Derives every identity field from the one key pair, and renders the QR code on the Default
     * dispatcher because the bitmap work is CPU-bound. The final update also clears isLoading,
     * which finishes whichever flow called it.
     */
    private suspend fun setupIdentity(
        keyPair: java.security.KeyPair,
        displayName: String,
        avatarUri: String?,
        isLoggedInState: Boolean,
        isRegisteredState: Boolean = true
    ) {
        val trivorId = CryptoManager.generateTrivorId(keyPair.public)
        val loginCode = generateLoginCode(keyPair)
        val pubKeyBase64 = CryptoManager.getPublicKeyBase64(keyPair.public)
        
        // Generate QR image bitmap
        val generatedBitmap = withContext(Dispatchers.Default) {
            // Encodes the ID as a 600-pixel code in white and a dark charcoal color.
            QrCodeGenerator.generateQrCode(
                trivorId,
                600,
                Color.WHITE,
                0xFF1E1E1E.toInt() // Charcoal
            )
        }

        _uiState.update {
            it.copy(
                trivorId = trivorId,
                loginCode = loginCode,
                publicKeyBase64 = pubKeyBase64,
                qrCodeBitmap = generatedBitmap,
                isLoading = false,
                isLoggedIn = isLoggedInState,
                isRegistered = isRegisteredState,
                displayName = displayName,
                profileImageUri = avatarUri
            )
        }
    }

    /**
     * Deterministic for a given public key, so the same code comes back after restarts as long as
     * the key pair is kept.
     */
    private fun generateLoginCode(keyPair: java.security.KeyPair): String {
        // Hash our public key to get a stable login token string (8 groups of 4 hex characters)
        val md = MessageDigest.getInstance("SHA-256")
        val digest = md.digest(keyPair.public.encoded ?: byteArrayOf())
        // SHA-256 gives 32 bytes. The first 16 are formatted as two uppercase hex digits each, so
        // 16 × 2 = 32 characters; a byte of -1 prints as "FF".
        val hex = digest.take(16).joinToString("") { "%02X".format(it) } // 32 chars
        // Splits the 32 characters into eight groups of four after the prefix, giving 4 + 32 + 7
        // dashes = 43 characters in all.
        return "TRV-${hex.substring(0, 4)}-${hex.substring(4, 8)}-${hex.substring(8, 12)}-${hex.substring(12, 16)}-${hex.substring(16, 20)}-${hex.substring(20, 24)}-${hex.substring(24, 28)}-${hex.substring(28, 32)}"
    }

    /**
     * Order matters: contacts are notified while the current ID is still in uiState, and only then
     * are keys and local data deleted. The ID is read before anything is cleared.
     */
    fun regenerateIdentity() {
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                val context = getApplication<Application>()
                // Notifiziere vor Löschen alle Kontakte
                try {
                    // Pending contacts are skipped. One exception from any send leaves the loop,
                    // and the remaining contacts get no notice, but deletion still goes ahead.
                    val contacts = LocalStorageManager.getContacts(context).filter { !it.isPending }
                    val myTrivorId = _uiState.value.trivorId
                    if (myTrivorId.isNotBlank() && contacts.isNotEmpty()) {
                        val baseUrl = "https://messenger.example/api/v1"
                        val apiClient = de.telvotor.aeroxchat.network.SecureNetworkClient(baseUrl)
                        
                        contacts.forEach { contact ->
                            val timestampStr = System.currentTimeMillis().toString()
                            val invPayload = "[TRIVOR_ACCOUNT_DELETED]"
                            // The marker text is only Base64-encoded here, and the same text goes
                            // into every envelope.
                            val encodedPayload = java.util.Base64.getEncoder().encodeToString(invPayload.toByteArray())
                            
                            val envelope = de.telvotor.aeroxchat.network.EncryptedMessageEnvelope(
                                messageId = timestampStr,
                                senderId = myTrivorId,
                                recipientId = contact.trivorId,
                                encryptedPayloadBase64 = encodedPayload,
                                ivBase64 = "MOCK_IV",
                                signatureBase64 = "MOCK_SIGNATURE"
                            )
                            apiClient.sendMessage(envelope)
                        }
                    }
                } catch (e: Exception) {
                    // ignore send failures
                }

                // Runs after the notification attempt whatever its outcome, and a new session
                // start time is set right after the data is cleared.
                CryptoManager.deleteIdentity(context)
                LocalStorageManager.clearAllData(context)
                LocalStorageManager.setSessionStartTime(context, System.currentTimeMillis())
            }
            // Clearing the prefs also drops logged_out, and the state is reset to a fresh
            // OnboardingUiState with isRegistered and isLoggedIn false.
            prefs.edit { clear() }
            _uiState.update { OnboardingUiState(isLoading = false, isRegistered = false, isLoggedIn = false) }
        }
    }

    /**
     * Sets only the flag and isLoggedIn. Keys, ID and profile stay in the state, so loginWithCode
     * can restore the session.
     */
    fun logout() {
        // Log out locally on app (keeps local storage data but requires login code/registration),
        // also on the next start
        prefs.edit { putBoolean("logged_out", true) }
        _uiState.update { it.copy(isLoggedIn = false) }
    }

    /**
     * Copies whatever ID is currently in the state, which is the default value if no identity has
     * been loaded yet.
     */
    fun copyIdToClipboard(context: Context) {
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip = ClipData.newPlainText("Aerox ID", _uiState.value.trivorId)
        clipboard.setPrimaryClip(clip)
    }

    /**
     * Copies the same code that loginWithCode accepts, so whoever has it can log in.
     */
    fun copyLoginCodeToClipboard(context: Context) {
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip = ClipData.newPlainText("Geheimer Anmeldeschlüssel", _uiState.value.loginCode)
        clipboard.setPrimaryClip(clip)
    }

    /**
     * Copies the Base64 text from CryptoManager.getPublicKeyBase64 that setupIdentity stored.
     */
    fun copyPublicKeyToClipboard(context: Context) {
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip = ClipData.newPlainText("Trivor Public Key", _uiState.value.publicKeyBase64)
        clipboard.setPrimaryClip(clip)
    }

    /**
     * Runs on the IO dispatcher and does nothing when there are no non-pending contacts or no ID
     * yet. Each contact gets its own envelope with the current time in milliseconds as its message
     * ID.
     */
    fun broadcastProfileUpdate(context: Context) {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val contacts = LocalStorageManager.getContacts(context).filter { !it.isPending }
                if (contacts.isEmpty()) return@launch
                
                // A blank stored name is sent as the default name, matching what registerUser
                // would have saved.
                val currentName = _uiState.value.displayName.ifBlank { "Trivor User" }
                val myTrivorId = _uiState.value.trivorId
                if (myTrivorId.isBlank()) return@launch

                val avatarBase64 = de.telvotor.aeroxchat.ui.contacts.getAvatarBase64(_uiState.value.profileImageUri)

                // Name and avatar are joined with colons inside the marker, so any receiver has to
                // split on them.
                val updatePayload = "[TRIVOR_PROFILE_UPDATE:$currentName:$avatarBase64]"
                val baseUrl = "https://messenger.example/api/v1"
                val apiClient = de.telvotor.aeroxchat.network.SecureNetworkClient(baseUrl)

                contacts.forEach { contact ->
                    val timestampStr = System.currentTimeMillis().toString()
                    val encodedPayload = java.util.Base64.getEncoder().encodeToString(updatePayload.toByteArray())
                    
                    val envelope = de.telvotor.aeroxchat.network.EncryptedMessageEnvelope(
                        messageId = timestampStr,
                        senderId = myTrivorId,
                        recipientId = contact.trivorId,
                        encryptedPayloadBase64 = encodedPayload,
                        ivBase64 = "MOCK_IV",
                        signatureBase64 = "MOCK_SIGNATURE"
                    )
                    apiClient.sendMessage(envelope)
                }
            } catch (e: Exception) {
                // ignore send failures
            }
        }
    }

    /**
     * Compares the trimmed candidate with the current name and then with every contact name,
     * ignoring case. For example, with the current name "Anna", " anna " returns false, and a
     * contact named "Ben " makes "ben" return true.
     */
    fun isNameTaken(context: Context, candidateName: String): Boolean {
        val trimmed = candidateName.trim()
        if (trimmed.equals(_uiState.value.displayName, ignoreCase = true)) {
            return false // Own current name
        }
        val contacts = LocalStorageManager.getContacts(context)
        return contacts.any { it.name.trim().equals(trimmed, ignoreCase = true) }
    }

    /**
     * With a null context the name is saved without the duplicate check and without any broadcast.
     * A blank name is still saved here.
     */
    fun updateDisplayName(name: String, context: Context? = null): Boolean {
        val trimmed = name.trim()
        if (context != null && isNameTaken(context, trimmed)) {
            _uiState.update { it.copy(errorMessage = "Name bereits vergeben!") }
            return false
        }
        prefs.edit {
            putString("display_name", trimmed)
        }
        _uiState.update { it.copy(displayName = trimmed, errorMessage = null) }
        // The broadcast reads the name just written to uiState on the line above, so the update
        // has to come first.
        context?.let { broadcastProfileUpdate(it) }
        return true
    }

    /**
     * Overwrites the same private avatar file that registerUser uses, as JPEG at quality 90, then
     * stores its path.
     */
    fun updateProfileImageBitmap(context: Context, bitmap: Bitmap) {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val file = File(context.filesDir, "profile_avatar.jpg")
                FileOutputStream(file).use { outputStream ->
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, outputStream)
                }
                val path = file.absolutePath
                prefs.edit {
                    putString("profile_image_uri", path)
                }
                // Switches to Main for the state update and the broadcast; broadcastProfileUpdate
                // then starts its own IO coroutine. Any failure leaves both the prefs and the
                // state as they were before the call, because the catch block swallows it.
                withContext(Dispatchers.Main) {
                    _uiState.update { it.copy(profileImageUri = path) }
                    broadcastProfileUpdate(context)
                }
            } catch (e: Exception) {
                // ignore
            }
        }
    }
}
