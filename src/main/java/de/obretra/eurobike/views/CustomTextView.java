package de.obretra.eurobike.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.widget.TextView;

import de.obretra.eurobike.R;

import java.util.HashMap;
import java.util.Map;

/**
 * A class representing a TextView which can have a customized font
 * loaded from the assets folder;
 * its title is written to the View's canvas
 *
 */
public class CustomTextView extends TextView {

	@SuppressWarnings("unused")
	private final String TAG = CustomTextView.class.getSimpleName();
	
	private Paint textPaint;
	
	private int height;
	private int width;

	private String title = "";

	public CustomTextView(Context context, String text) {
		super(context);
		this.title = text;

	}
	/**
	 * Shared by all instances and keyed by asset path, so each font file is loaded from assets
	 * only once per process.
	 */
	private static Map<String, Typeface> mTypefaces;

	/**
	 * @param context the context which holds the assets folder
	 * @param attrs the attributes of the XML tag that is inflating the view.
	 * 
	 */
	public CustomTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		//read the title given by xml
		int titleResource = attrs.getAttributeResourceValue(null, "title",0);
		
		// A resource id of 0 means the title attribute is a plain string, or is absent, in which
		// case the title stays empty.
		if(titleResource != 0){
			
			title = context.getString(titleResource);
			
		}else if(attrs.getAttributeValue(null, "title") != null){
			title = attrs.getAttributeValue(null, "title");
		}
		
		// The layout editor preview skips font loading and shows the default typeface.
		if (!isInEditMode()) {
			if (mTypefaces == null) {
				mTypefaces = new HashMap<String, Typeface>();
			}
			TypedArray a = context.obtainStyledAttributes(attrs,
					R.styleable.CustomFontTextView);
			if (a != null) {
				// Index 0 is the first attribute of CustomFontTextView; if it is not set, the
				// default typeface stays.
				String typefaceAssetPath = a.getString(0);
				if (typefaceAssetPath != null) {
					Typeface typeface = null;
					if (mTypefaces.containsKey(typefaceAssetPath)) {
						typeface = mTypefaces.get(typefaceAssetPath);
					} else {

						typeface = Typeface.createFromAsset(
								context.getAssets(), typefaceAssetPath);
						mTypefaces.put(typefaceAssetPath, typeface);
					}
					setTypeface(typeface);
				}
				a.recycle();
			}
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// The paint is rebuilt on every size change because its text size depends on the height.
		height =h;
		width = w;
		setup();
	};
	
	public void setup(){
		
		textPaint = new Paint();
		DisplayMetrics metrics = this.getResources().getDisplayMetrics();
		
		int densityDpi = metrics.densityDpi;
		
		// The text size is a share of the view height that depends on the density bucket, using
		// integer division. For example, a height of 100 at 420 dpi gives 19. Densities from 130
		// to 200 use 25.
		if(densityDpi > 450){
			textPaint.setTextSize(16 * height / 100);
		}else if(densityDpi > 400){
			textPaint.setTextSize(19 * height / 100);
		}else if(densityDpi > 300){
			textPaint.setTextSize(21 * height / 100);
		}else if(densityDpi > 200){
			textPaint.setTextSize(23 * height / 100);
		}else if(densityDpi < 130){
			textPaint.setTextSize(29 * height / 100);
		}else{
			textPaint.setTextSize(25* height / 100);
		}
		setGravity(Gravity.CENTER);
		setMaxLines(1);
		setTextColor(Color.BLACK);
		textPaint.setColor(Color.BLACK);
		textPaint.setTextScaleX(0.8f);
		textPaint.setAntiAlias(true);
		textPaint.setTextAlign(Align.LEFT);
	}

	@Override
	public void onDraw(Canvas mCanvas) {
		super.onDraw(mCanvas);
		// The baseline sits at about seven eighths of the height. For example, a 200x80 view draws
		// at x 20, y 70.
		mCanvas.drawText(title,width/10,height - height/8, textPaint);
		 
	}
}
