/*
 * Bottom sheet that shows a subscription price from billing SkuDetails and, for non-VIP users, a
 * buy button. That button runs the supplied callback and closes the sheet. Its state lives in
 * plain fields filled by getInstance before the sheet is shown.
 */
package ae.alrolin.fast.nowvpn.dialogs

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.cardview.widget.CardView
import com.android.billingclient.api.SkuDetails
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import de.blinkt.openvpn.R

class VipUserDialog : BottomSheetDialogFragment() {

    private var isVip: Boolean = false
    private var sku: SkuDetails? = null
    /**
     * Defaults to a no-op, so a click before a listener is assigned does nothing.
     */
    private var buyListener : () -> Unit = {}

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_vip_user, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<AppCompatImageView>(R.id.backBtn).setOnClickListener {
            this.dismiss()
        }

        // With no sku the safe call yields null and the price text is left empty.
        requireView().findViewById<AppCompatTextView>(R.id.costPlan1Tv).text = sku?.price

        // VIP users get no buy button and a title naming their current plan; others get the buy
        // handler.
        if (isVip) {
            requireView().findViewById<CardView>(R.id.btnBuy).visibility = View.GONE
            requireView().findViewById<AppCompatTextView>(R.id.titleTv).text = "Your plan"
        } else {
            requireView().findViewById<CardView>(R.id.btnBuy).setOnClickListener {
                // The callback runs before dismiss, while the fragment is still attached.
                buyListener()
                this.dismiss()
            }
        }

    }

    companion object {
        /**
         * isVip defaults to false, so callers passing only sku and listener get the purchase
         * layout.
         */
        fun getInstance(isVip: Boolean = false,
                        sku: SkuDetails,
                        buyListener: () -> Unit): VipUserDialog {
            val dialog = VipUserDialog()
            dialog.isVip = isVip
            dialog.sku = sku
            dialog.buyListener = buyListener
            return dialog
        }
    }
}
