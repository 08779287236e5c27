/*
 * A TextView that takes a font from the fonts asset folder and an optional underline from the
 * customText styleable attributes, and draws through a hardware layer. Once underlined is set,
 * each later setText wraps its text in an UnderlineSpan over the whole string. setFontFromAsset
 * returns false and keeps the old typeface when loading fails.
 */
package com.pelteto.gifmaker.gifcreator.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.pelteto.gifmaker.gifcreator.R;

public class CustomTextView extends TextView {

    /**
     * setText reads this field, so changing it affects only text set afterwards, not text already
     * shown.
     */
    public boolean underlined;

    public CustomTextView(Context context) {
        super(context);
    }

    public CustomTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyAttributes(context, attrs);
    }

    public CustomTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyAttributes(context, attrs);
    }

    /**
     * The platform constructor has already applied android:text while underlined was still false.
     * So only text taken from the text attribute below gets the underline.
     */
    private void applyAttributes(Context context, AttributeSet attrs) {
        setLayerType(View.LAYER_TYPE_HARDWARE, null);

        TypedArray styledAttrs = context.obtainStyledAttributes(attrs, R.styleable.customText);
        String fontName = styledAttrs.getString(R.styleable.customText_fontName);
        underlined = styledAttrs.getBoolean(R.styleable.customText_underline, false );

         setFontFromAsset(context, fontName);

        String text = styledAttrs.getString(R.styleable.customText_text);

        // A missing or empty text attribute leaves the text from android:text in place.
        if (text != null && !text.equals("")) {
            setText(text);
        }
        styledAttrs.recycle();
    }

    public boolean setFontFromAsset(Context context, String name) {
        Typeface typeface = null;
        try {
            typeface = Typeface.createFromAsset(context.getAssets(), "fonts/" + name);
        } catch (Exception e) {
            return false;
        }
        setTypeface(typeface);
        return true;
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        if (underlined) {
            // The span runs from 0 to the new string's length, so the whole text is underlined; an
            // empty string gets a zero-length span.
            SpannableString spanString = new SpannableString(text);
            spanString.setSpan(new UnderlineSpan(), 0, spanString.length(), 0);
            super.setText(spanString, type);
        } else {
            super.setText(text, type);
        }
    }
}
