package com.belnenia.tv

import android.content.Context
import com.belnenia.shared.MosqueSettings
import kotlinx.serialization.json.Json

/** The TV's MosqueSettings, kept as JSON in SharedPreferences; defaults when absent or unreadable. */
class SettingsStore(context: Context) {
    private val prefs = context.getSharedPreferences("jasma_tv_settings", Context.MODE_PRIVATE)
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    fun load(): MosqueSettings {
        val stored = prefs.getString(KEY, null) ?: return MosqueSettings()
        return runCatching { json.decodeFromString(MosqueSettings.serializer(), stored) }.getOrDefault(MosqueSettings())
    }

    fun save(settings: MosqueSettings) {
        prefs.edit().putString(KEY, json.encodeToString(MosqueSettings.serializer(), settings)).apply()
    }

    private companion object {
        const val KEY = "mosque_settings_json"
    }
}
