// Stand-in for Firebase Remote Config's settings (firebase-config is not served): no settings are
// read by the stand-in config.
package com.google.firebase.remoteconfig

class FirebaseRemoteConfigSettings private constructor() {
    /**
     * This Builder has no setters, unlike the library's.
     */
    class Builder {
        fun build(): FirebaseRemoteConfigSettings = FirebaseRemoteConfigSettings()
    }
}
