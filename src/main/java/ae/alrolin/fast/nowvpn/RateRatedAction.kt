/*
 * Marks the app as rated and turns off the rating prompt in preferences, then dismisses the
 * dialog.
 */
package ae.alrolin.fast.nowvpn

import android.content.DialogInterface
import vn.vietsens.elife.erpstore.manager.local.PreferencesHelper

object RateRatedAction: (DialogInterface) -> Unit {
    override fun invoke(dialog: DialogInterface) {
        PreferencesHelper.shared.putValue("isRated", true)
        PreferencesHelper.shared.putValue("isShowRate", false)
        dialog.dismiss()
    }
}
