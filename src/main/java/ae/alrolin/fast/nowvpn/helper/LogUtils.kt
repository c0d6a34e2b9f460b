package ae.alrolin.fast.nowvpn.helper

import android.util.Log

object LogUtils {
    fun d(tag: String, message: String) = Log.d(tag, message)

    fun i(tag: String, message: String) = Log.i(tag, message)
}
