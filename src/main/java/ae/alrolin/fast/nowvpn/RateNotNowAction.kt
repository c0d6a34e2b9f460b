/*
 * Turns off the rating prompt by storing isShowRate as false, then dismisses the dialog.
 */
package ae.alrolin.fast.nowvpn

import android.content.DialogInterface
import vn.vietsens.elife.erpstore.manager.local.PreferencesHelper

object RateNotNowAction: (DialogInterface) -> Unit {
    override fun invoke(dialog: DialogInterface) {
        PreferencesHelper.shared.putValue("isShowRate", false)
        dialog.dismiss()
    }
}
