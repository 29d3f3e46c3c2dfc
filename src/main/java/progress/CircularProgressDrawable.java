/*
 * Draws an animated Android progress ring: an arc, optionally tipped with a triangular arrowhead,
 * on a canvas rotated about the centre of the bounds. Geometry, paint and colour values live in
 * one ProgressState shared by the drawable and its animator listeners. On each tick
 * RingUpdateListener calls updateColor and then applyAnimation, which rewrite that state, and
 * invalidateSelf leads to draw rendering it. start() snapshots the current values before running
 * the animator, and stop() cancels it and zeroes everything.
 */
package progress;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.view.animation.LinearInterpolator;

import animation.StrokeInterpolator;

public final class CircularProgressDrawable
		extends Drawable
		implements Animatable
{
	private static final LinearInterpolator LINEAR_INTERPOLATOR = new LinearInterpolator();

	private static final StrokeInterpolator STROKE_INTERPOLATOR = new StrokeInterpolator();

	/**
	 * A single-entry palette makes updateColor blend the colour with itself, so the ring keeps one
	 * colour.
	 */
	private static final int[] COLORS = {Color.BLACK};

	private Resources resources;

	private final ProgressState state;

	/**
	 * Degrees by which draw turns the whole canvas; only the normal branch of applyAnimation
	 * writes it, and stop resets it to 0.
	 */
	private float rotation;

	private ValueAnimator animator;

	/**
	 * Added to the tick value before scaling by 216 degrees; this class never writes it.
	 */
	float groupRotation;

	boolean restarting;

	public CircularProgressDrawable(Context context)
	{
		this.resources = context.getResources();
		this.state = new ProgressState();
		this.state.i = COLORS;
		this.state.a(0);
		this.state.h = 2.5F;
		this.state.b.setStrokeWidth(2.5F);
		invalidateSelf();
		final ProgressState state = this.state;
		ValueAnimator animator = ValueAnimator.ofFloat(new float[]{0.0F, 1.0F});
		animator.addUpdateListener(new RingUpdateListener(this, state));
		// The cycle repeats until cancel().
		animator.setRepeatCount(ValueAnimator.INFINITE);
		animator.setRepeatMode(ValueAnimator.RESTART);
		animator.setInterpolator(LINEAR_INTERPOLATOR);
		animator.addListener(new RingAnimatorListener(this, state));
		this.animator = animator;
	}

	/**
	 * Converts dp to pixels with the display density, e.g. density 2 turns a 7.5 dp radius into 15
	 * px; the arrow sizes are truncated, so 2.5 dp at density 1.5 gives 3 px, not 3.75.
	 */
	private void setSizes(float centerRadius, float strokeWidth, float arrowWidth, float arrowHeight)
	{
		ProgressState state = this.state;
		float density = this.resources.getDisplayMetrics().density;
		state.h = strokeWidth * density;
		state.b.setStrokeWidth(state.h);
		state.q = (centerRadius * density);
		state.a(0);
		state.r = ((int) (arrowWidth * density));
		state.s = ((int) (arrowHeight * density));
	}

	/**
	 * Automatic ticks pass manual as false, so a value of exactly 1 leaves the normal branch
	 * untouched; a caller passing true can apply it.
	 */
	final void applyAnimation(float interpolatedTime, ProgressState state, boolean manual)
	{
		if (this.restarting)
		{
			// finish the current arc and move on to the next full turn
			updateColor(interpolatedTime, state);
			// The target is a whole number one above the floor of m / 0.8: m = 0.5 gives
			// floor(0.625) + 1 = 1, and m = 0.9 gives 2.
			float targetRotation = (float) (Math.floor(state.m / 0.8F) + 1.0D);
			float startTrim = state.k;
			float endTrim = state.l;
			// e moves from the saved k to 0.01 short of the saved l while f stays at l; k = 0.1, l
			// = 0.5 at time 0.5 gives 0.1 + 0.39 * 0.5 = 0.295.
			state.e = (startTrim + (endTrim - 0.01F - startTrim) * interpolatedTime);
			state.f = endTrim;
			float startRotation = state.m;
			state.g = (startRotation + (targetRotation - startRotation) * interpolatedTime);
		}
		else
		{
			if ((interpolatedTime != 1.0F) || (manual))
			{
				float startingRotation = state.m;
				float startTrim;
				float endTrim;
				// first half grows the arc's end, second half shrinks it from the start
				if (interpolatedTime < 0.5F)
				{
					startTrim = state.k;
					endTrim = STROKE_INTERPOLATOR.getInterpolation(interpolatedTime / 0.5F) * 0.79F + 0.01F + startTrim;
				}
				else
				{
					endTrim = state.k + 0.79F;
					startTrim = endTrim - (0.01F + 0.79F * (1.0F - STROKE_INTERPOLATOR.getInterpolation((interpolatedTime - 0.5F) / 0.5F)));
				}
				// Over one cycle g advances by about 0.21 from m, and the canvas turns (t +
				// groupRotation) * 216 degrees, so t = 0.5 with groupRotation 0 gives 108.
				float ringRotation = 0.20999998F * interpolatedTime + startingRotation;
				float groupRotationDegrees = (interpolatedTime + this.groupRotation) * 216.0F;
				state.e = startTrim;
				state.f = endTrim;
				state.g = ringRotation;
				this.rotation = groupRotationDegrees;
			}
		}
	}

	public final void setArrowScale(float scale)
	{
		ProgressState state = this.state;
		if (scale != state.p)
		{
			state.p = scale;
		}
		invalidateSelf();
	}

	public final void setStartRotation(float startRotation)
	{
		this.state.g = startRotation;
		invalidateSelf();
	}

	@Override
	public final void draw(Canvas c)
	{
		Rect bounds = getBounds();
		c.save();
		c.rotate(this.rotation, bounds.exactCenterX(), bounds.exactCenterY());
		ProgressState state = this.state;
		RectF arcBounds = state.a;
		float centerRadius = state.q;
		float halfStroke = 0.5F * state.h;
		float radius = centerRadius + halfStroke;
		// A non-positive radius means sizing from the bounds: half the smaller side minus the
		// larger of half the stroke and half the arrow width, e.g. 100 x 80 bounds, stroke 2.5 and
		// arrow width 0 give 40 - 1.25 = 38.75.
		if (centerRadius <= 0.0F)
		{
			radius = Math.min(bounds.width(), bounds.height()) / 2.0F - Math.max(halfStroke, state.r * state.p / 2.0F);
		}
		arcBounds.set(bounds.centerX() - radius, bounds.centerY() - radius, radius + bounds.centerX(), radius + bounds.centerY());
		float startTrim = state.e;
		float ringRotation = state.g;
		// g cancels out of the sweep, which is 360 * (f - e); e = 0.1, f = 0.5, g = 0.25 give
		// start 126 and sweep 144 degrees.
		float startAngle = 360.0F * (startTrim + ringRotation);
		float sweepAngle = (state.f + ringRotation) * 360.0F - startAngle;
		state.b.setColor(state.u);
		state.b.setAlpha(state.t);
		float strokeInset = state.h / 2.0F;
		// The circle is drawn on the rectangle shrunk by half a stroke, then the rectangle is
		// grown back so drawArc uses the full size.
		arcBounds.inset(strokeInset, strokeInset);
		c.drawCircle(arcBounds.centerX(), arcBounds.centerY(), arcBounds.width() / 2.0F, state.d);
		arcBounds.inset(-strokeInset, -strokeInset);
		c.drawArc(arcBounds, startAngle, sweepAngle, false, state.b);
		if (state.n)
		{
			Path arrow = state.o;
			if (arrow == null)
			{
				arrow = new Path();
				arrow.setFillType(Path.FillType.EVEN_ODD);
				state.o = arrow;
			}
			else
			{
				arrow.reset();
			}
			float halfSize = Math.min(arcBounds.width(), arcBounds.height()) / 2.0F;
			float arrowHalfWidth = state.r * state.p / 2.0F;
			// The triangle is r*p wide and s*p tall, centred on the right edge and lowered by half
			// a stroke, then rotated to startAngle + sweepAngle, the end of the arc.
			arrow.moveTo(0.0F, 0.0F);
			arrow.lineTo(state.r * state.p, 0.0F);
			arrow.lineTo(state.r * state.p / 2.0F, state.s * state.p);
			float offsetX = arcBounds.centerX() + halfSize - arrowHalfWidth;
			float centerY = arcBounds.centerY();
			arrow.offset(offsetX, centerY + strokeInset);
			arrow.close();
			state.c.setColor(state.u);
			state.c.setAlpha(state.t);
			c.save();
			c.rotate(startAngle + sweepAngle, arcBounds.centerX(), arcBounds.centerY());
			c.drawPath(arrow, state.c);
			c.restore();
		}
		c.restore();
	}

	public final void setEndTrim(float endTrim)
	{
		ProgressState state = this.state;
		state.e = 0.0F;
		state.f = endTrim;
		invalidateSelf();
	}

	/**
	 * Past 0.75 each channel blends toward the next palette entry, wrapping to index 0; percent
	 * 0.875 gives factor 0.5, so a channel from 0 to 255 becomes (int) 127.5 = 127.
	 */
	final void updateColor(float percent, ProgressState state)
	{
		if (percent > 0.75F)
		{
			// blend towards the next color during the last quarter
			percent = (percent - 0.75F) / 0.25F;
			int prevColor = state.i[state.j];
			int nextColor = state.i[((state.j + 1) % state.i.length)];
			int alpha = (prevColor >> 24 & 0xFF) + (int) (((nextColor >> 24 & 0xFF) - (prevColor >> 24 & 0xFF)) * percent);
			int red = (prevColor >> 16 & 0xFF) + (int) (((nextColor >> 16 & 0xFF) - (prevColor >> 16 & 0xFF)) * percent);
			int green = (prevColor >> 8 & 0xFF) + (int) (((nextColor >> 8 & 0xFF) - (prevColor >> 8 & 0xFF)) * percent);
			int blue = (prevColor & 0xFF) + (int) (percent * ((nextColor & 0xFF) - (prevColor & 0xFF)));
			state.u = (alpha << 24 | red << 16 | green << 8 | blue);
		}
		else
		{
			state.u = state.i[state.j];
		}
	}

	@Override
	public final void setAlpha(int alpha)
	{
		this.state.t = alpha;
		invalidateSelf();
	}

	@Override
	public final void setColorFilter(ColorFilter colorFilter)
	{
		this.state.b.setColorFilter(colorFilter);
		invalidateSelf();
	}

	@Override
	public final void start()
	{
		this.animator.cancel();
		ProgressState state = this.state;
		state.k = state.e;
		state.l = state.f;
		state.m = state.g;
		// Cancelling first keeps cycles from overlapping; equal e and f mean no visible arc, so
		// the state is zeroed and a 1332 ms cycle runs, otherwise a 666 ms restarting pass starts
		// from the saved values.
		if (this.state.f != this.state.e)
		{
			this.restarting = true;
			this.animator.setDuration(666L);
			this.animator.start();
		}
		else
		{
			this.state.a(0);
			state = this.state;
			state.k = 0.0F;
			state.l = 0.0F;
			state.m = 0.0F;
			state.e = 0.0F;
			state.f = 0.0F;
			state.g = 0.0F;
			this.animator.setDuration(1332L);
			this.animator.start();
		}
	}

	@Override
	public final void stop()
	{
		this.animator.cancel();
		this.rotation = 0.0F;
		this.state.b(false);
		this.state.a(0);
		ProgressState state = this.state;
		state.k = 0.0F;
		state.l = 0.0F;
		state.m = 0.0F;
		state.e = 0.0F;
		state.f = 0.0F;
		state.g = 0.0F;
		invalidateSelf();
	}

	public final void setArrowEnabled(boolean show)
	{
		this.state.b(show);
		invalidateSelf();
	}

	public final void setLargeSize()
	{
		setSizes(7.5F, 2.5F, 10.0F, 5.0F);
		invalidateSelf();
	}

	@Override
	public final int getAlpha()
	{
		return this.state.t;
	}

	@Override
	public final int getOpacity()
	{
		return PixelFormat.TRANSLUCENT;
	}

	@Override
	public final boolean isRunning()
	{
		return this.animator.isRunning();
	}
}
