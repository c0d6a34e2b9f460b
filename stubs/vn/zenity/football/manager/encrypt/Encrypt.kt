// Stand-in for the zenity string cipher. The app's hidden strings stay hidden: there is no
// decoder or encoder here, and text passes through unchanged.
package vn.zenity.football.manager.encrypt

fun decryptMsg(text: String): String = text

fun encryptMsg(text: String): String = text
