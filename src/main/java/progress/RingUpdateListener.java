/*
 * Relays each animator tick to the drawable, updating the colour before the shape and then
 * requesting a redraw; manual is false, so a tick at exactly 1 leaves the shape.
 */
package progress;

import android.animation.ValueAnimator;

final class RingUpdateListener
		implements ValueAnimator.AnimatorUpdateListener
{
	final CircularProgressDrawable drawable;

	final ProgressState state;

	RingUpdateListener(CircularProgressDrawable drawable,
	                   ProgressState state)
	{
		this.drawable = drawable;
		this.state = state;
	}

	@Override
	public final void onAnimationUpdate(ValueAnimator animation)
	{
		float interpolatedTime = ((Float) animation.getAnimatedValue()).floatValue();
		this.drawable.updateColor(interpolatedTime, this.state);
		this.drawable.applyAnimation(interpolatedTime, this.state, false);
		this.drawable.invalidateSelf();
	}
}
