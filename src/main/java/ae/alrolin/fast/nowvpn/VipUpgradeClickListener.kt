/*
 * Shows VipUserDialog for the activity's vipSku and calls upgradeVip from its callback. When
 * vipSku is null, the tap does nothing.
 */
package ae.alrolin.fast.nowvpn

import ae.alrolin.fast.nowvpn.dialogs.VipUserDialog
import android.view.View

class VipUpgradeClickListener(private val activity: HomeActivity): View.OnClickListener {
    override fun onClick(v: View) {
        activity.vipSku?.apply {
            VipUserDialog.getInstance(false, this) {
                activity.upgradeVip()
            }.show(activity.supportFragmentManager, "VipUserDialog")
        }
    }
}
