/*
 * Extension on ImageView that builds one Glide request from optional settings. A request builder
 * for the resource and a RequestOptions object are filled in step by step, then the options are
 * applied to the builder. The result is loaded straight into the view, or through a custom target
 * when a bitmap callback is given.
 */
package ae.alrolin.fast.nowvpn.helper

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.widget.ImageView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.ImageViewTarget
import com.bumptech.glide.request.transition.Transition

fun ImageView.load(
    resource: Any?,
    animate: Boolean = true,
    placeHolder: Any? = null,
    error: Any? = null,
    thumbnail:Float=0f,
    fitCenter: Boolean = false,
    centerCrop: Boolean = false,
    isCircular: Boolean = false, diskCacheStrategy: DiskCacheStrategy? = null, callback: ((bitmap: Bitmap) -> Unit)? = null
) {
    val builder = Glide.with(context).load(resource)
    val requestOption = RequestOptions()

    if (!animate) {
        requestOption.dontAnimate()
    }
    if (fitCenter) {
        requestOption.fitCenter()
    }

    if(centerCrop){
        requestOption.centerCrop()
    }

    // Zero means no thumbnail; any other value is passed as a size multiplier, e.g. 0.25f asks for
    // a quarter-size preview.
    if(thumbnail!=0f)
    {
        builder.thumbnail(thumbnail);
    }

    diskCacheStrategy?.let {
        requestOption.diskCacheStrategy(diskCacheStrategy)
    }

    // Only a Drawable or an Int resource ID is used; any other type is ignored without notice, and
    // the same holds for error below.
    placeHolder?.let {
        when (it) {
            is Drawable -> {
                requestOption.placeholder(it)

            }
            is Int -> {
                requestOption.placeholder(it)

            }
            else -> {}

        }

    }

    error?.let {
        when (it) {
            is Drawable -> {
                requestOption.error(it)

            }
            is Int -> {
                requestOption.error(it)

            }
            else -> {}

        }

    }

    if (isCircular) {
        requestOption.circleCrop().autoClone()

    }
    builder.apply(requestOption)
    if (callback != null) {
        // A custom target is needed to see the loaded Drawable. The callback runs only when that
        // Drawable is a BitmapDrawable, so other results are shown in the view but never reach the
        // callback.
        builder.into(object : ImageViewTarget<Drawable>(this) {
            override fun setResource(resource: Drawable?) {
                setImageDrawable(resource)
            }

            override fun onResourceReady(
                resource: Drawable,
                transition: Transition<in Drawable>?
            ) {
                // super shows the drawable through setResource before the bitmap is set on the
                // view again and handed to the callback.
                super.onResourceReady(resource, transition)
                val bitmap = (resource as? BitmapDrawable)?.bitmap
                bitmap?.let {
                    setImageBitmap(it)
                    callback(it)
                }

            }
        })
    } else {
        builder.into(this)
    }
}
