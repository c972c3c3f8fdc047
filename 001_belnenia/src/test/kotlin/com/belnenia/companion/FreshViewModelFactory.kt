package com.belnenia.companion

import androidx.lifecycle.ViewModelProvider
import org.junit.rules.ExternalResource

/**
 * Robolectric makes a new Application for each test, but AndroidViewModelFactory keeps the first one in a static,
 * so later view models would read an earlier test's files and preferences: drop it before the activity starts.
 */
class FreshViewModelFactory : ExternalResource() {
    override fun before() {
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
    }
}
