/*
 * Stand-in for ImageViewTouch (no served version has the members the app calls). It shows its
 * bitmap fitted to the view, zooms by scaling the view between 1 and 2, and turns real touches
 * into its single- and double-tap listeners. A double tap first tells its listener, which so sees
 * the scale from before the tap, then zooms in to 2, or back to 1 from there.
 */
package it.sephiroth.android.library.imagezoom;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageView;

public class ImageViewTouch extends ImageView {

	public interface OnImageViewTouchSingleTapListener {
		void onSingleTap();
	}

	public interface OnImageViewTouchDoubleTapListener {
		void onDoubleTap();
	}

	private static final float MAX_SCALE = 2f;

	private final GestureDetector gestureDetector;
	private OnImageViewTouchSingleTapListener singleTapListener;
	private OnImageViewTouchDoubleTapListener doubleTapListener;

	public ImageViewTouch(Context context, AttributeSet attrs) {
		super(context, attrs);
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				if (singleTapListener != null)
					singleTapListener.onSingleTap();
				return true;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				if (doubleTapListener != null)
					doubleTapListener.onDoubleTap();
				zoomTo(getScale() < MAX_SCALE ? MAX_SCALE : 1f, 200f);
				return true;
			}
		});
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only taps reach this detector, so a pinch or a drag does nothing here, while the
		// library's view zooms on a pinch and pans a zoomed image.
		return gestureDetector.onTouchEvent(event);
	}

	/** True scales the bitmap up or down to fit the view; false only scales it down. */
	public void setFitToScreen(boolean fitToScreen) {
		setScaleType(fitToScreen ? ScaleType.FIT_CENTER : ScaleType.CENTER_INSIDE);
	}

	public void setImageBitmap(Bitmap bitmap, boolean reset) {
		setImageBitmap(bitmap);
		if (reset) {
			animate().cancel();
			setScaleX(1f);
			setScaleY(1f);
		}
	}

	public float getScale() {
		return getScaleX();
	}

	public void zoomTo(float scale, float durationMs) {
		float target = Math.max(1f, Math.min(MAX_SCALE, scale));
		animate().scaleX(target).scaleY(target).setDuration((long) durationMs);
	}

	public void setSingleTapListener(OnImageViewTouchSingleTapListener listener) {
		singleTapListener = listener;
	}

	public void setDoubleTapListener(OnImageViewTouchDoubleTapListener listener) {
		doubleTapListener = listener;
	}

	/** Drops the bitmap. */
	public void clear() {
		setImageDrawable(null);
	}
}
