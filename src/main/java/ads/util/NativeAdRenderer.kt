/*
 * render lifts the view out of any parent and puts it full size into a black FrameLayout. It adds
 * a top-end Close button and places the overlay over the activity's content root. The overlay is
 * remembered under the view so that dismiss can remove both later. A context that is not an
 * Activity has no content root, so the show fails at once. The Close button calls dismiss first
 * and then onClosed.
 */
package ads.util

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import java.util.WeakHashMap

/** Shows a partner's view full size over the activity, with a button that closes it. */
object NativeAdRenderer {
    interface Callback {
        fun onShown()
        fun onShowFailed()
        fun onClosed()
    }

    /**
     * Weak keys let a view that is dropped elsewhere be collected without a dismiss. Rendering the
     * same view again replaces its entry, so dismiss reaches only the newest overlay.
     */
    private val overlays = WeakHashMap<View, FrameLayout>()

    fun render(context: Context, view: View, callback: Callback) {
        val root = (context as? Activity)?.findViewById<ViewGroup>(android.R.id.content)
        if (root == null) {
            callback.onShowFailed()
            return
        }
        val overlay = FrameLayout(context)
        overlay.setBackgroundColor(Color.BLACK)
        (view.parent as? ViewGroup)?.removeView(view)
        overlay.addView(view, FrameLayout.LayoutParams(MATCH, MATCH))
        overlay.addView(Button(context).apply {
            text = "Close"
            setOnClickListener {
                dismiss(view)
                callback.onClosed()
            }
        }, FrameLayout.LayoutParams(WRAP, WRAP, Gravity.TOP or Gravity.END))
        root.addView(overlay, FrameLayout.LayoutParams(MATCH, MATCH))
        overlays[view] = overlay
        callback.onShown()
    }

    // Takes the view off the screen without telling its callback.
    fun dismiss(view: View) {
        overlays.remove(view)?.let { (it.parent as? ViewGroup)?.removeView(it) }
        (view.parent as? ViewGroup)?.removeView(view)
    }

    private const val MATCH = ViewGroup.LayoutParams.MATCH_PARENT
    private const val WRAP = ViewGroup.LayoutParams.WRAP_CONTENT
}
