package app.chat

import android.animation.ValueAnimator
import ui.FadeTarget

/**
 * Animator listener; [kind] selects what the animated value drives.
 */
class FloatAnimationListener(
    @JvmField val kind: Int,
    @JvmField val target: Any?,
) : ValueAnimator.AnimatorUpdateListener {
    override fun onAnimationUpdate(animation: ValueAnimator) {
        when (kind) {
            0 -> {
                val radar = target as RadarView
                // spinDegrees is shared by all RadarView instances, but only this one is
                // invalidated.
                RadarView.spinDegrees = animation.animatedValue as Float
                radar.invalidate()
            }
            else -> {
                // Any kind other than 0 drives the target view's alpha.
                val target = target as FadeTarget
                val value = animation.animatedValue as Float
                target.view.alpha = value
            }
        }
    }
}
