/*
 * Lays out its children as a LinearLayout, but draws them turned by minus the bearing about the
 * layout's centre. It turns incoming touches by plus the bearing about the same centre, so a touch
 * lands on the child drawn under the finger. With a bearing of 0, both drawing and touch take the
 * plain LinearLayout path. It also records the screen diagonal and measures itself from its own
 * layout params.
 */
package de.obretra.eurobike.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.widget.LinearLayout;

/**
 * A LinearLayout which draws its children rotated by a bearing
 * and rotates touch events accordingly
 * 
 */
public class RotatingLinearLayout extends LinearLayout {

	/**
	 * The field is static, so each construction overwrites it for all instances. A 1080×1920
	 * screen gives hypot ≈ 2202.9, stored as 2202.
	 */
	private static int mDiagonal;
	private final Matrix matrix = new Matrix();
	private float mBearing;

	public RotatingLinearLayout(final Context pContext, final AttributeSet pAttrs) {
		super(pContext, pAttrs);

		final DisplayMetrics displayMetrics = pContext.getResources().getDisplayMetrics();
		RotatingLinearLayout.mDiagonal = (int) Math.hypot(displayMetrics.widthPixels, displayMetrics.heightPixels);
	}
	
	public void setBearing(final float pBearing) {
		this.mBearing = pBearing;
	}
	
	public int getDiagonal() {
		return mDiagonal;
	}

	@Override
	protected void dispatchDraw(final Canvas pCanvas) {
		if(mBearing != 0) {
			pCanvas.save();
			// The pivot is the view centre, so the children turn in place.
			pCanvas.rotate(-mBearing, getWidth() * 0.5f, getHeight() * 0.5f);
			super.dispatchDraw(pCanvas);
			pCanvas.restore();
		} else {
			super.dispatchDraw(pCanvas);
		}
	}

	@Override
	protected void onMeasure(final int pWidthMeasureSpec, final int pHeightMeasureSpec) {
		final int msw = MeasureSpec.getMode(pWidthMeasureSpec);
		final int msh = MeasureSpec.getMode(pHeightMeasureSpec);
		// Only the modes are kept from the parent's specs. The sizes come from this view's layout
		// params, so the params must already be set when measuring.
		super.onMeasure(MeasureSpec.makeMeasureSpec(getLayoutParams().width, msw), MeasureSpec.makeMeasureSpec(getLayoutParams().height, msh));
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent paramTouchEvent) {
	    if ( mBearing == 0) {
	        return super.dispatchTouchEvent( paramTouchEvent );
	    }
	 
	    // The rotation is the inverse of the drawing rotation, mapping screen coordinates back
	    // into the children's unrotated space.
	    MotionEvent rotatedEvent = rotateEvent( paramTouchEvent, mBearing, getWidth() * 0.5f, getHeight() * 0.5f);
	 
	    try {
	        return super.dispatchTouchEvent( rotatedEvent );
	    } finally {
	        // Only a copy made by rotateEvent is recycled; the caller's event is never recycled
	        // here.
	        if(rotatedEvent != paramTouchEvent) {
	            rotatedEvent.recycle();
	        }
	    }
	}

	private  MotionEvent rotateEvent(final MotionEvent event, final float rotation, final float pX, final float pY) {
	    if ( rotation == 0 ){
	        return event;
	    }
	 
	    matrix.setRotate(rotation, pX, pY);
	 
	    // The transform is applied to a copy so the event passed in stays unchanged.
	    final MotionEvent rotated = MotionEvent.obtain(event);
	    rotated.transform(matrix);
	 
	    return rotated;
	}
}
