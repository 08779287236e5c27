/*
 * An EditText that, when inflated with attributes, reads the customText styleable to load a
 * typeface from the fonts folder of the app's assets and to cap input length. Both
 * attribute-taking constructors run applyAttributes after the platform constructor. The
 * context-only constructor skips it, so such a view keeps the default typeface and gets no length
 * filter from here.
 */
package com.pelteto.gifmaker.gifcreator.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.text.InputFilter;
import android.util.AttributeSet;
import android.widget.EditText;

import com.pelteto.gifmaker.gifcreator.R;

public class CustomEditText extends EditText{
	
	 public CustomEditText(Context context) {
	        super(context);
	    }

	    public CustomEditText(Context context, AttributeSet attrs) {
	        super(context, attrs);
            applyAttributes(context, attrs);
	    }

	    public CustomEditText(Context context, AttributeSet attrs, int defStyle) {
	        super(context, attrs, defStyle);
            applyAttributes(context, attrs);
	    }

	    /**
	     * fontName is read as the font file name and maxLength as the length cap, which defaults to
	     * 20 characters when unset. Both are read before recycle(), which must come last.
	     */
	    private void applyAttributes(Context context, AttributeSet attrs) {
            TypedArray styledAttrs = context.obtainStyledAttributes(attrs, R.styleable.customText);
            String fontName = styledAttrs.getString(R.styleable.customText_fontName);
            setFontFromAsset(context, fontName);
            int limit = styledAttrs.getInt(R.styleable.customText_maxLength, 20);
            styledAttrs.recycle();
            // setFilters replaces the whole filter array, so a filter set earlier, such as one
            // from android:maxLength, is dropped in favour of this cap.
            setFilters(new InputFilter[] { new InputFilter.LengthFilter(limit) });
	    }

	    public boolean setFontFromAsset(Context context, String name) {
            Typeface typeface = null;
            try {
                // Any exception while loading, such as a missing file, returns false and keeps the
                // current typeface.
                typeface = Typeface.createFromAsset(context.getAssets(), "fonts/" + name);
            } catch (Exception e) {
                return false;
            }
            setTypeface(typeface);
            return true;
	    }
	
}
