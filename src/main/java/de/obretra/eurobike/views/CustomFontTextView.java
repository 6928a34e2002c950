package de.obretra.eurobike.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import de.obretra.eurobike.R;

/**
 * A TextView whose typeface is loaded from the assets folder,
 * the path given by the customFont attribute
 */
public class CustomFontTextView extends TextView {

	public CustomFontTextView(Context context, AttributeSet attrs) {
		super(context, attrs);

		if (!isInEditMode()) {
			TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CustomFontTextView);
			String typefaceAssetPath = a.getString(0);
			if (typefaceAssetPath != null) {
				setTypeface(Typeface.createFromAsset(context.getAssets(), typefaceAssetPath));
			}
			a.recycle();
		}
	}
}
