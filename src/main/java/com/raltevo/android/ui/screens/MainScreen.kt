/*
 * Builds the app's two-tab main screen. A vertical gradient backdrop sits behind a transparent
 * Scaffold, a glass-style top bar holds the tab switcher and the theme toggle, and either the
 * dashboard or the settings content is shown below it. MainScreen keeps only the selected-tab
 * index itself. Every other value comes in as a parameter and every change goes back out through
 * the callbacks, so the screen holds no settings state of its own. TranslatorTopBar writes the tab
 * index through onTabSelected, and TabPill draws each tab button.
 */
package com.raltevo.android.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Dashboard
import androidx.compose.material.icons.filled.DarkMode
import androidx.compose.material.icons.filled.LightMode
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Translate
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

import com.raltevo.android.diagnostics.DiagnosticsState
import com.raltevo.android.model.TranslatorSettings
import com.raltevo.android.ui.components.ApiKeyStatus
import com.raltevo.android.ui.theme.DesignColors
import com.raltevo.android.ui.theme.LocalIsDarkTheme

/**
 * Passes most inputs straight through to DashboardTab or SettingsTab. The dashboard gets only the
 * settings, the service state and start/stop, while the settings tab also gets the draft API key
 * and model, the key status, the permissions and the diagnostics.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MainScreen(
    settings: TranslatorSettings,
    diagnostics: DiagnosticsState,
    permissions: PermissionState,
    apiKeyDraft: String,
    geminiModelDraft: String,
    apiKeyStatus: ApiKeyStatus,
    apiKeyStatusMessage: String,
    serviceRunning: Boolean,
    isDarkMode: Boolean,
    onToggleDarkMode: () -> Unit,
    onSettingsChanged: (TranslatorSettings) -> Unit,
    onApiKeyChanged: (String) -> Unit,
    onGeminiModelChanged: (String) -> Unit,
    onApiKeyTest: () -> Unit,
    onApiKeySave: () -> Unit,
    onRequestPermission: (String) -> Unit,
    onStart: () -> Unit,
    onStop: () -> Unit,
    onExportDiagnostics: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Index of the shown tab: 0 is the dashboard and 1 is settings. rememberSaveable keeps it
    // across configuration changes such as rotation. Any value other than 0 shows the settings
    // tab.
    var selectedTab by rememberSaveable { mutableStateOf(0) }

    // The backdrop colors follow the LocalIsDarkTheme composition local, not the isDarkMode
    // parameter.
    val isDark = LocalIsDarkTheme.current
    // The gradient runs start, mid, end and then back to mid, so the bottom edge returns to the
    // middle tone instead of ending on the end color.
    val gradient = if (isDark) Brush.verticalGradient(
        colors = listOf(DesignColors.GradientStart, DesignColors.GradientMid, DesignColors.GradientEnd, DesignColors.GradientMid)
    ) else Brush.verticalGradient(
        colors = listOf(DesignColors.GradientStartLight, DesignColors.GradientMidLight, DesignColors.GradientEndLight, DesignColors.GradientMidLight)
    )

    Box(modifier = modifier.fillMaxSize().background(gradient), contentAlignment = Alignment.TopStart) {
    // The Scaffold is transparent so the gradient Box behind it shows through. Its content padding
    // is handed to each tab as Modifier.padding so the tab content starts below the top bar.
    Scaffold(
        containerColor = Color.Transparent,
        topBar = {
            TranslatorTopBar(
                selectedTab = selectedTab,
                onTabSelected = { selectedTab = it },
                isDarkMode = isDarkMode,
                onToggleTheme = onToggleDarkMode
            )
        }
    ) { padding ->
        if (selectedTab == 0) {
            DashboardTab(
                settings = settings,
                onSettingsChanged = onSettingsChanged,
                serviceRunning = serviceRunning,
                onStart = onStart,
                onStop = onStop,
                modifier = Modifier.padding(padding)
            )
        } else {
            // The settings tab also receives onStart and onStop, so the service can be started or
            // stopped from either tab.
            SettingsTab(
                settings = settings,
                diagnostics = diagnostics,
                permissions = permissions,
                apiKeyDraft = apiKeyDraft,
                geminiModelDraft = geminiModelDraft,
                apiKeyStatus = apiKeyStatus,
                apiKeyStatusMessage = apiKeyStatusMessage,
                serviceRunning = serviceRunning,
                onSettingsChanged = onSettingsChanged,
                onApiKeyChanged = onApiKeyChanged,
                onGeminiModelChanged = onGeminiModelChanged,
                onApiKeyTest = onApiKeyTest,
                onApiKeySave = onApiKeySave,
                onRequestPermission = onRequestPermission,
                onStart = onStart,
                onStop = onStop,
                onExportDiagnostics = onExportDiagnostics,
                modifier = Modifier.padding(padding)
            )
        }
    }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun TranslatorTopBar(
    selectedTab: Int,
    onTabSelected: (Int) -> Unit,
    isDarkMode: Boolean,
    onToggleTheme: () -> Unit
) {
    val isDark = LocalIsDarkTheme.current

    // statusBarsPadding is applied to the inner Row rather than to this Surface. The glass color
    // therefore fills the area behind the system status bar, while the logo, tabs and buttons sit
    // below it.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        color = if (isDark) DesignColors.GlassCard else DesignColors.GlassCardLight.copy(alpha = 0.6f)
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .statusBarsPadding()
                .padding(horizontal = 12.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Center
        ) {
            // Logo
            Box(
                modifier = Modifier.size(32.dp).clip(RoundedCornerShape(10.dp))
                    .background(Brush.linearGradient(listOf(DesignColors.NeonPurple, DesignColors.NeonCyan))),
                contentAlignment = Alignment.Center
            ) {
                Icon(Icons.Default.Translate, null, modifier = Modifier.size(16.dp), tint = Color.White)
            }
            
            // This spacer and the one after the tab group each take an equal share of the leftover
            // width. That places the tab group between the logo and the right-hand buttons.
            Spacer(modifier = Modifier.weight(1f))
            
            // Tabs (center)
            Surface(
                shape = RoundedCornerShape(14.dp),
                color = if (isDark) DesignColors.GlassCard else DesignColors.GlassBorderLightMode.copy(alpha = 0.1f)
            ) {
                Row(modifier = Modifier.padding(3.dp), horizontalArrangement = Arrangement.spacedBy(2.dp), verticalAlignment = Alignment.Top) {
                    // Each pill reports a fixed index and is highlighted by comparing that index
                    // with selectedTab. The highlight moves only after the caller updates
                    // selectedTab through onTabSelected.
                    TabPill(Icons.Default.Dashboard, selectedTab == 0) { onTabSelected(0) }
                    TabPill(Icons.Default.Settings, selectedTab == 1) { onTabSelected(1) }
                }
            }
            
            Spacer(modifier = Modifier.weight(1f))
            
            // Right side
            IconButton(onClick = { }, modifier = Modifier.size(32.dp)) {
            }
            IconButton(onClick = onToggleTheme, modifier = Modifier.size(32.dp)) {
                // The icon follows the isDarkMode parameter: the light-mode icon appears while
                // dark mode is on and the dark-mode icon otherwise.
                Icon(if (isDarkMode) Icons.Default.LightMode else Icons.Default.DarkMode, "Toggle theme",
                    modifier = Modifier.size(16.dp), tint = DesignColors.NeonCyan)
            }
            Surface(
                modifier = Modifier.clip(RoundedCornerShape(8.dp)).clickable { },
                shape = RoundedCornerShape(8.dp),
                color = if (isDark) DesignColors.GlassCardElevated else DesignColors.GlassBorderLightMode.copy(alpha = 0.1f)
            ) {
            }
        }
    }
}

/**
 * Draws one icon-only tab button. A selected tab gets a translucent cyan fill and a cyan icon; an
 * unselected one gets a transparent fill and the theme's onSurfaceVariant tint.
 */
@Composable
private fun TabPill(icon: ImageVector, selected: Boolean, onClick: () -> Unit) {
    Surface(
        modifier = Modifier.clip(RoundedCornerShape(12.dp)).clickable(onClick = onClick),
        shape = RoundedCornerShape(12.dp),
        color = if (selected) DesignColors.NeonCyan.copy(alpha = 0.18f) else Color.Transparent
    ) {
        Box(modifier = Modifier.padding(horizontal = 18.dp, vertical = 10.dp), contentAlignment = Alignment.Center) {
            Icon(icon, null, modifier = Modifier.size(18.dp), tint = if (selected) DesignColors.NeonCyan else MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}
