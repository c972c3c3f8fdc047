package com.belnenia.tv

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import java.io.File
import java.time.Duration
import org.robolectric.Shadows.shadowOf

/**
 * Keeps the rule's activity running in real time for -Dseconds (or [defaultSeconds]), printing the text on screen
 * every 5 s and writing it to target/[name].png: the apps' starts (TvLauncher, CompanionLauncher) run through this.
 */
fun runInRealTime(rule: AndroidComposeTestRule<*, out ComponentActivity>, name: String, defaultSeconds: Long) {
    fun show() {
        rule.waitForIdle()
        val texts = rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text)).fetchSemanticsNodes()
            .flatMap { node -> node.config[SemanticsProperties.Text].map { it.text } }
        println("---- $name ----\n" + texts.joinToString("\n"))
        val root = rule.activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target/$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
    val end = System.currentTimeMillis() + System.getProperty("seconds", "$defaultSeconds").toLong() * 1000
    var step = 0
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        Thread.sleep(200)
        if (step++ % 25 == 0) show()
    }
    show()
}
