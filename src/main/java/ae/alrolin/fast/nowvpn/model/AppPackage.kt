package ae.alrolin.fast.nowvpn.model

/**
 * appIcon is an Int, so it holds a resource id rather than a drawable.
 */
data class AppPackage(var packageName: String, var appName: String, var appIcon: Int)
