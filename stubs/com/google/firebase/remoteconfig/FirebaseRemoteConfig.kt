// Stand-in for Firebase Remote Config (firebase-config is not served): fetch reads key=value pairs
// (java.util.Properties) from the file path or local URL named by the system property
// firebase.remoteconfig.source, and activate makes them the values getString returns.
package com.google.firebase.remoteconfig

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.tasks.Tasks

import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.net.URL
import java.util.Properties

class FirebaseRemoteConfig private constructor() {
    private val lock = Any()
    private var fetched: Map<String, String>? = null
    private var active: Map<String, String> = emptyMap()

    /**
     * The settings are ignored and the task is already complete; Firebase Remote Config applies
     * them, such as the minimum fetch interval.
     */
    fun setConfigSettingsAsync(settings: FirebaseRemoteConfigSettings): Task<Void> {
        val source = TaskCompletionSource<Void>()
        source.setResult(null)
        return source.task
    }

    /**
     * The interval is ignored, so every call reads the source again, whereas Firebase throttles
     * fetches within that interval.
     */
    fun fetch(minimumFetchIntervalInSeconds: Long): Task<Void> {
        val source = TaskCompletionSource<Void>()
        val worker = Thread({
            try {
                val values = readSource()
                synchronized(lock) { fetched = values }
                source.setResult(null)
            } catch (e: Exception) {
                source.setException(e)
            }
        }, "remote-config-fetch")
        worker.isDaemon = true
        worker.start()
        return source.task
    }

    fun activate(): Task<Boolean> {
        val activated = synchronized(lock) {
            val values = fetched
            if (values != null) {
                active = values
                fetched = null
            }
            values != null
        }
        return Tasks.forResult(activated)
    }

    fun getString(key: String): String = synchronized(lock) { active[key] } ?: ""

    private fun readSource(): Map<String, String> {
        val location = System.getProperty(SOURCE_PROPERTY)
        if (location.isNullOrBlank()) {
            throw IOException("No remote config source: system property $SOURCE_PROPERTY is not set")
        }
        val properties = Properties()
        openSource(location).use { properties.load(InputStreamReader(it, Charsets.UTF_8)) }
        return properties.stringPropertyNames().associateWith { properties.getProperty(it) }
    }

    private fun openSource(location: String): InputStream =
        if (location.contains("://")) URL(location).openStream() else File(location).inputStream()

    companion object {
        const val SOURCE_PROPERTY = "firebase.remoteconfig.source"

        private val sharedConfig by lazy { FirebaseRemoteConfig() }

        @JvmStatic
        fun getInstance(): FirebaseRemoteConfig = sharedConfig
    }
}
