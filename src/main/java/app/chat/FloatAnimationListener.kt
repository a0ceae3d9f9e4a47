/*
 * Passes each animator frame to the behaviour that kind selects: kind 0 stores the float in the
 * shared RadarView.spinDegrees and redraws the target radar, and any other kind does nothing.
 */
package app.chat

import android.animation.ValueAnimator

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
                RadarView.spinDegrees = animation.animatedValue as Float
                radar.invalidate()
            }
        }
    }
}
