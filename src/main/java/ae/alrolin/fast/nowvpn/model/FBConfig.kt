package ae.alrolin.fast.nowvpn.model

/**
 * Both timestamps start at 0 and key starts at 1 until assigned.
 */
class FBConfig {
    var lastUpdate: Long = 0
    var lastUpdateCountry: Long = 0
    var key: Int = 1
}
