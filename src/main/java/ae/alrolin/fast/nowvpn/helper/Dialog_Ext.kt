/*
 * Helpers for alert dialogs, plus Int extensions that resolve color and string resources through
 * the application context, and a ViewGroup inflate helper. showConfirm attaches click handlers
 * only after the dialog is shown, so its buttons do not auto-dismiss and each handler must close
 * the dialog itself.
 */
package ae.alrolin.fast.nowvpn.helper

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.ColorInt
import androidx.core.content.ContextCompat
import de.blinkt.openvpn.core.ICSOpenVPNApplication

fun showConfirm(context: Context,
                    content: String?,
                    title: String? = null,
                    rightButtonTitle: String = "Yes",
                    handlerRight: ((DialogInterface) -> Unit)? = null,
                    leftButtonTitle: String? = null,
                    handlerLeft: ((DialogInterface) -> Unit)? = null,
                    neutralButtonTitle: String? = null,
                    handlerNeutral: ((DialogInterface) -> Unit)? = null) {
        val builder = AlertDialog.Builder(context)
        // Not cancelable: back press and outside taps cannot close it, only button handlers.
        builder.setCancelable(false)

        // Null listeners here, because builder listeners dismiss after running; the real ones are
        // set in the show listener.
        builder.setPositiveButton(rightButtonTitle, null)
        title?.also {
            builder.setTitle(title)
        }

        // Left and neutral buttons appear only when a title is given; a handler without its title
        // is never attached.
        if (leftButtonTitle != null) {
            builder.setNegativeButton(leftButtonTitle, null)
        }

        if (neutralButtonTitle != null) {
            builder.setNeutralButton(neutralButtonTitle, null)
        }
        builder.setMessage(content)

        val alertDialog = builder.create() //must show before set button handler in order to avoid to be dismiss when click on handler
        // Buttons are attached when the dialog is shown, so they are looked up here; setting a
        // View click listener replaces the default one that dismisses.
        alertDialog.setOnShowListener { dialog ->
            val rightButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE)
            if (rightButton != null) {
                rightButton.setOnClickListener {
                    // A null handler leaves the button doing nothing, not even closing the dialog.
                    handlerRight?.invoke(dialog)
                }
            }

            val leftButton = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE)
            if (leftButton != null) {
                leftButton.setOnClickListener {
                    handlerLeft?.invoke(dialog)
                }
            }
            val neutralButton = alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL)
            if (neutralButton != null) {
                neutralButton.setOnClickListener {
                    handlerNeutral?.invoke(dialog)
                }
            }
        }

        alertDialog.show()
    }

    fun showNotice(context: Context, message: String) {
        // The message goes into the title slot with null content, and the OK handler dismisses.
        return showConfirm(context, null, message, android.R.string.ok.getString(), handlerRight = { dialog ->
            dialog.dismiss()
        })
    }

    //color
    @ColorInt
    fun Int.getColor(): Int {
        // Resolves against the application context rather than an activity.
        return ContextCompat.getColor(ICSOpenVPNApplication.instance, this)
    }

    //string
    fun Int.getString(): String {
        return ICSOpenVPNApplication.instance.getString(this)
    }

    fun ViewGroup.inflate(layoutRes: Int): View {
        // attachToRoot is false, so the view gets parent layout params but the caller must add it.
        return LayoutInflater.from(context).inflate(layoutRes, this, false)
    }
