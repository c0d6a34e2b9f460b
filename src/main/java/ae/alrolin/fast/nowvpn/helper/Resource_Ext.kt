/*
 * Helpers that convert dp values to pixels with the application's display density and set a
 * ConstraintLayout child's width from a dp value.
 */
package ae.alrolin.fast.nowvpn.helper

import android.view.View

import androidx.constraintlayout.widget.ConstraintLayout

import de.blinkt.openvpn.core.ICSOpenVPNApplication

import kotlin.math.roundToInt

/**
 * Returns a Float, e.g. 10.px() on density 2.0 gives 20f.
 */
fun Int.px() = this * ICSOpenVPNApplication.instance.resources.displayMetrics.density
fun View.constraintLayoutWidth(w:Int){
    // Params of any other type leave the width unchanged, yet a layout pass is still requested.
    val params = (this.layoutParams as? ConstraintLayout.LayoutParams)
    params?.width = (w.px().roundToInt())
    requestLayout()

}

fun getColor(colorRes: Int) = colorRes.getColor()
