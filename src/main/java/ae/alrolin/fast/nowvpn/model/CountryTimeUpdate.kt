package ae.alrolin.fast.nowvpn.model

/**
 * A lastUpdate of 0 and an empty countryShort mean nothing recorded yet.
 */
class CountryTimeUpdate {
    var lastUpdate: Long = 0
    var countryShort = ""
}
