/*
 * Shows a Compose TV display screen driven by a view model and keeps the display awake. State
 * flows from the view model's uiState into TvDisplayScreen, and the screen's callbacks send
 * commands, city changes and settings toggles back to the view model. Remote keys open and close
 * the quick menu.
 */
package com.belnenia.tv

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.KeyEvent
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue

class MainActivity : ComponentActivity() {
    private val viewModel: TvDisplayViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // FLAG_KEEP_SCREEN_ON keeps the display awake only while this window is visible.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setContent {
            // The screen recomposes on each uiState emission; the toggle lambdas flip one flag on
            // a copy of this snapshot's settings.
            val state by viewModel.uiState.collectAsState()
            TvDisplayScreen(
                state,
                onCommand = { command -> viewModel.handleCommand(command) },
                onCycleCity = { viewModel.selectNextCityPreset() },
                onToggleSound = {
                    val current = state.settings
                    viewModel.updateSettings(current.copy(soundEnabled = !current.soundEnabled))
                },
                onToggleAutoStart = {
                    val current = state.settings
                    viewModel.updateSettings(current.copy(autoStartOnBoot = !current.autoStartOnBoot))
                },
                onRequestOverlayPermission = {
                    runCatching {
                        // runCatching swallows any failure to open the overlay settings screen, so
                        // the tap does nothing instead of crashing.
                        startActivity(
                            Intent(
                                Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                Uri.parse("package:$packageName")
                            )
                        )
                    }
                },
                onCloseMenu = { viewModel.toggleQuickMenu(false) }
            )
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        val state = viewModel.uiState.value
        // With the menu closed, MENU, D-pad center or Enter opens it. With it open, Back closes it
        // instead of leaving the activity. Both cases consume the key.
        if (!state.quickMenuOpen && (keyCode == KeyEvent.KEYCODE_MENU ||
                    keyCode == KeyEvent.KEYCODE_DPAD_CENTER ||
                    keyCode == KeyEvent.KEYCODE_ENTER)
        ) {
            viewModel.toggleQuickMenu(true)
            return true
        }
        if (state.quickMenuOpen && keyCode == KeyEvent.KEYCODE_BACK) {
            viewModel.toggleQuickMenu(false)
            return true
        }
        return super.onKeyDown(keyCode, event)
    }
}
