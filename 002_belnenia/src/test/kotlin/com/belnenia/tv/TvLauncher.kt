package com.belnenia.tv

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The TV app's start here: MainActivity under Robolectric, kept running in real time for -Dseconds (default 60)
 * with the HTTP API on 8765; prints the text on screen every 5 s and writes target/tv-screen.png.
 * Not a test (surefire's default names leave it out): run it with -Dtest=TvLauncher.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
class TvLauncher {
    @get:Rule(order = 0) val freshFactory = FreshViewModelFactory()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    @Test fun run() = runInRealTime(rule, "tv-screen", 60)
}
