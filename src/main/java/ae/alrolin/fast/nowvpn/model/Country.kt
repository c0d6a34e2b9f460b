package ae.alrolin.fast.nowvpn.model

/**
 * A Country built with no arguments is "Viet Nam", "VN", score 0.
 */
data class Country(
    var name: String = "Viet Nam",
    var code: String = "VN",
    var score: Long = 0L
)
