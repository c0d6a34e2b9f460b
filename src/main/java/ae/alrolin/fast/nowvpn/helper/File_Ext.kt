/*
 * Reads a whole stream or file into one string, line by line.
 */
package ae.alrolin.fast.nowvpn.helper

import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.io.InputStreamReader

fun InputStream.convertToString(): String {
    // Without a charset argument, the reader decodes with the platform default charset.
    val reader = BufferedReader(InputStreamReader(this))
    val sb = StringBuilder()
    var line = reader.readLine()
    while (line != null) {
        // Every line, the last included, gets "\n", so "a\r\nb" reads as "a\nb\n".
        sb.append(line).append("\n")
        line = reader.readLine()
    }
    reader.close()
    return sb.toString()
}

fun File.getString(): String {
    val fis = FileInputStream(this)
    val result = fis.convertToString()
    fis.close()
    return result
}
