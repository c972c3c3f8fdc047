package com.belnenia.companion

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.belnenia.tv.FreshViewModelFactory
import com.belnenia.tv.runInRealTime
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.ConscryptMode
import org.robolectric.annotation.GraphicsMode

/**
 * The companion's start here: MainActivity under Robolectric, kept running in real time for -Dseconds (default 10);
 * prints the text on screen every 5 s and writes target/companion-screen.png.
 * Not a test (surefire's default names leave it out): run it with -Dtest=CompanionLauncher.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(qualifiers = "w411dp-h891dp-mdpi")
class CompanionLauncher {
    @get:Rule(order = 0) val freshFactory = FreshViewModelFactory()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    @Test fun run() = runInRealTime(rule, "companion-screen", 10)
}
