/*
 * Immutable onboarding state holding identity strings, an optional QR bitmap, profile data, and
 * loading, registration, login and error flags, each with a default.
 */
package de.telvotor.aeroxchat.ui.onboarding

import android.graphics.Bitmap

/**
 * A null bitmap, image URI or error message means that value is absent.
 */
data class OnboardingUiState(
    val trivorId: String = "",
    val loginCode: String = "",
    val publicKeyBase64: String = "",
    val qrCodeBitmap: Bitmap? = null,
    val displayName: String = "Trivor User",
    val profileImageUri: String? = null,
    val isLoading: Boolean = false,
    val isRegistered: Boolean = false,
    val isLoggedIn: Boolean = false,
    val errorMessage: String? = null,
)
