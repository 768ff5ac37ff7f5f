/*
 * Shows the app's main screen after onboarding: a two-tab area (contacts and profile) with a
 * floating bottom bar, plus full-screen chat and security-info views that replace the tabs while
 * open. Three remembered flags (tab index, open contact, security-info flag) decide what is drawn,
 * with security info first, then chat, then the tabs. Side effects run once or when their key
 * changes: the notification permission is asked for, the open chat's id is passed to
 * LocalStorageManager, and the background service is started once a non-blank id is in the view
 * model's state. TelegramNavItem draws one animated entry of the bar.
 */
package de.telvotor.aeroxchat.ui.main

import android.content.Intent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.SizeTransform
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.People
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import de.telvotor.aeroxchat.model.Contact
import de.telvotor.aeroxchat.service.TrivorBackgroundService
import de.telvotor.aeroxchat.ui.chat.ChatScreen
import de.telvotor.aeroxchat.ui.contacts.ContactsScreen
import de.telvotor.aeroxchat.ui.onboarding.OnboardingViewModel
import de.telvotor.aeroxchat.ui.profile.ProfileScreen
import de.telvotor.aeroxchat.ui.security.SecurityInfoScreen
import de.telvotor.aeroxchat.ui.theme.appBorder
import de.telvotor.aeroxchat.ui.theme.appGreenAccent
import de.telvotor.aeroxchat.ui.theme.appSurface
import de.telvotor.aeroxchat.ui.theme.appTextMuted
import de.telvotor.aeroxchat.util.LocalStorageManager

/**
 * Shares one OnboardingViewModel with the chat, contacts and profile screens, so all of them read
 * the same uiState.
 */
@Composable
fun MainScreen(model: OnboardingViewModel = viewModel()) {
    // Recomposes whenever the view model's state flow emits; the service effect below is keyed on
    // the id inside it.
    val uiState by model.uiState.collectAsState()
    val context = LocalContext.current
    var selectedTab by remember { mutableIntStateOf(0) } // 0: Contacts, 1: Profile
    // A non-null value opens the chat and hides the bottom bar; the back callback sets it to null
    // again.
    var selectedContact by remember { mutableStateOf<Contact?>(null) }
    // Takes priority over both the chat and the tabs while true.
    var showSecurityInfo by remember { mutableStateOf(false) }
    
    // Permission launcher for Android 13+ notifications
    val launcher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission()
    ) { }

    // Request notification permission once
    LaunchedEffect(Unit) {
        // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU), so older devices
        // skip the request; the launcher's callback ignores the answer either way.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            launcher.launch(android.Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    // Melde den aktiven Chat an den Storage Manager
    LaunchedEffect(selectedContact) {
        // Runs again on each change of the open contact and writes null when the chat closes, so
        // the storage manager always holds the id of the chat on screen or nothing.
        LocalStorageManager.activeChatId = selectedContact?.trivorId
    }

    // Service starten, wenn eine ID vorhanden ist
    LaunchedEffect(uiState.trivorId) {
        // A blank id skips the start; when the id changes later, the effect restarts and the
        // service gets a new intent with the new id.
        if (uiState.trivorId.isNotBlank()) {
            val intent = Intent(context, TrivorBackgroundService::class.java).apply {
                putExtra(TrivorBackgroundService.EXTRA_TRIVOR_ID, uiState.trivorId)
            }
            // Android expects a service started this way to call startForeground shortly
            // afterwards.
            context.startForegroundService(intent)
        }
    }

    // With zero content insets the Scaffold adds no system-bar padding of its own; the bottom bar
    // applies navigationBarsPadding itself.
    val customInsets = WindowInsets(0, 0, 0, 0)
    Scaffold(
        bottomBar = {
            if (selectedContact == null && !showSecurityInfo) {
                // The bar only exists on the tab views, so in chat or security info the Scaffold's
                // bottom padding drops to zero and those screens fill the height.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .navigationBarsPadding()
                        .padding(horizontal = 24.dp, vertical = 12.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Surface(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(62.dp),
                        shape = RoundedCornerShape(32.dp),
                        color = appSurface,
                        tonalElevation = 0.dp,
                        shadowElevation = 8.dp,
                        border = BorderStroke(1.dp, appBorder)
                    ) {
                        Row(
                            modifier = Modifier
                                .fillMaxSize()
                                .padding(horizontal = 12.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.SpaceAround
                        ) {
                            // Index 0 must match the contacts branch of the when below, and index
                            // 1 the profile branch.
                            TelegramNavItem(
                                label = "Kontakte",
                                icon = Icons.Default.People,
                                selected = selectedTab == 0,
                                onClick = { selectedTab = 0 }
                            )
                            TelegramNavItem(
                                label = "Profil",
                                icon = Icons.Default.Person,
                                selected = selectedTab == 1,
                                onClick = { selectedTab = 1 }
                            )
                        }
                    }
                }
            }
        },
        containerColor = MaterialTheme.colorScheme.background,
        contentWindowInsets = customInsets
    ) { paddingValues ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(
                    bottom = paddingValues.calculateBottomPadding()
                )
        ) {
            Box(modifier = Modifier.fillMaxSize()) {
                // The order of these checks sets precedence: if both flags were set, security info
                // would show and the chat would stay hidden underneath the state.
                if (showSecurityInfo) {
                    SecurityInfoScreen(onBack = { showSecurityInfo = false })
                } else if (selectedContact != null) {
                    // This branch is reached only when the null check above found a contact, which
                    // the !! relies on.
                    ChatScreen(
                        contact = selectedContact!!,
                        model = model,
                        onBack = { selectedContact = null }
                    )
                } else {
                    // Only the tab content is animated; switching into chat or security info
                    // replaces it without a transition.
                    AnimatedContent(
                        targetState = selectedTab,
                        transitionSpec = {
                            (if (targetState > initialState) {
                                // Moving from tab 0 to 1, the target is greater, so the profile
                                // slides in from the right (offset equal to its full width) while
                                // contacts slides out to the left; going back runs the mirror
                                // image.
                                slideInHorizontally { it } + fadeIn() togetherWith slideOutHorizontally { -it } + fadeOut()
                            } else {
                                slideInHorizontally { -it } + fadeIn() togetherWith slideOutHorizontally { it } + fadeOut()
                            }).using(SizeTransform(clip = false))
                        },
                        label = "TabSwitch"
                    ) { tab ->
                        when (tab) {
                            // Tapping a contact opens the chat only if the request is confirmed; a
                            // pending contact only shows a short toast and leaves the state
                            // unchanged.
                            0 -> ContactsScreen(
                                viewModel = model,
                                onContactClick = { contact -> 
                                    if (!contact.isPending) {
                                        selectedContact = contact
                                    } else {
                                        android.widget.Toast.makeText(context, "Bitte bestätigen Sie die Anfrage zuerst oder warten Sie auf Bestätigung.", android.widget.Toast.LENGTH_SHORT).show()
                                    }
                                }
                            )
                            // The profile screen can open security info, which then replaces all
                            // content and hides the bottom bar.
                            1 -> ProfileScreen(model, onSecurityInfo = { showSecurityInfo = true })
                        }
                    }
                }
            }
        }
    }
}

/**
 * Draws one bar entry whose background, icon size and colors animate toward the selected or
 * unselected look whenever selected flips.
 */
@Composable
fun TelegramNavItem(label: String, icon: androidx.compose.ui.graphics.vector.ImageVector, selected: Boolean, onClick: () -> Unit) {
    // The selected entry gets a 22 percent alpha tint of the accent as a pill behind it;
    // unselected it fades to transparent.
    val bgColor by androidx.compose.animation.animateColorAsState(
        targetValue = if (selected) appGreenAccent.copy(alpha = 0.22f) else androidx.compose.ui.graphics.Color.Transparent,
        label = "bgIndicator"
    )
    // At 1.12 the 22 dp icon draws at about 24.6 dp; scale only changes drawing, so the bar's
    // layout does not shift.
    val scale by androidx.compose.animation.core.animateFloatAsState(
        targetValue = if (selected) 1.12f else 1.0f,
        label = "iconScale"
    )
    val contentColor by androidx.compose.animation.animateColorAsState(
        targetValue = if (selected) appGreenAccent else appTextMuted,
        label = "contentColor"
    )

    // Clipping comes before background and clickable so both the fill and the touch ripple keep
    // the rounded shape, and the padding after clickable widens the touch area.
    Column(
        modifier = Modifier
            .clip(RoundedCornerShape(22.dp))
            .background(bgColor)
            .clickable { onClick() }
            .padding(horizontal = 20.dp, vertical = 6.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The label doubles as the accessibility description, and icon and text share the animated
        // color.
        Icon(
            imageVector = icon,
            contentDescription = label,
            modifier = Modifier
                .size(22.dp)
                .scale(scale),
            tint = contentColor
        )
        Spacer(Modifier.height(2.dp))
        // Bold versus medium weight switches instantly, while the colors around it fade.
        Text(
            text = label,
            color = contentColor,
            fontSize = 11.5.sp,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium
        )
    }
}
