// Stand-in for the zenity string cipher's String extension. No decoder: the text passes through
// unchanged. Kept apart from Encrypt.kt because decryptMsg(String) has the same JVM signature.
package vn.zenity.football.manager.encrypt

fun String.decryptMsg(): String = this
