/*
 * Drives a text label editor whose views already exist in the hosting Activity. It looks them up
 * once in the constructor and keeps the current text, color, alpha (0 to 255) and font index as
 * fields, reporting them to LabelEditorListener when the done button is pressed. This class
 * registers no click listeners, so clicks reach onClick only when the host forwards them. Picking
 * a color or style moves a check marker over that item and restyles the EditText preview, and the
 * last swatch opens ColorPickerDialog for a custom color. setEditorVisible slides the panel in or
 * out; after slide-in it syncs the seek bar and both checks from the fields. The fields start at
 * 0, and alpha 0 makes the preview fully transparent, so loadLabel or reset fills them before the
 * editor is shown.
 */
package com.pelteto.gifmaker.gifcreator.labeleditor;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pelteto.gifmaker.gifcreator.R;
import com.pelteto.gifmaker.gifcreator.labeleditor.overlay.LabelOverlay;
import com.pelteto.gifmaker.gifcreator.util.AppUtils;
import com.pelteto.gifmaker.gifcreator.view.colorpicker.ColorPickerDialog;

public class LabelEditor implements SeekBar.OnSeekBarChangeListener {
    /**
     * 18 swatch ids against 17 preset colors below. The 18th id is the custom-color swatch, and
     * selectColorValue uses index colorValues.length (17) to reach it.
     */
    public static final int[] colorPickerIds = {R.id.color_picker_01, R.id.color_picker_02, R.id.color_picker_03, R.id.color_picker_04, R.id.color_picker_05,
            R.id.color_picker_06, R.id.color_picker_07, R.id.color_picker_08, R.id.color_picker_09, R.id.color_picker_10, R.id.color_picker_11,
            R.id.color_picker_12, R.id.color_picker_13, R.id.color_picker_14, R.id.color_picker_15, R.id.color_picker_16, R.id.color_picker_17,
            R.id.color_picker_18
    };
    public static final int[] colorPickerColors = {R.color.color_picker_01, R.color.color_picker_02, R.color.color_picker_03, R.color.color_picker_04, R.color.color_picker_05,
            R.color.color_picker_06, R.color.color_picker_07, R.color.color_picker_08, R.color.color_picker_09, R.color.color_picker_10, R.color.color_picker_11,
            R.color.color_picker_12, R.color.color_picker_13, R.color.color_picker_14, R.color.color_picker_15, R.color.color_picker_16, R.color.color_picker_17
    };
    /**
     * 28 style item ids; entry i stands for style number i+1, matching the fontStyle values 1 to
     * 28 that onClick sets and that selectStyleIndex reads.
     */
    public static final int[] styleIds = {R.id.tv_style_01, R.id.tv_style_02, R.id.tv_style_03, R.id.tv_style_04, R.id.tv_style_05,
            R.id.tv_style_06, R.id.tv_style_07, R.id.tv_style_08, R.id.tv_style_09, R.id.tv_style_10,
            R.id.tv_style_11, R.id.tv_style_12, R.id.tv_style_13, R.id.tv_style_14, R.id.tv_style_15,
            R.id.tv_style_16, R.id.tv_style_17, R.id.tv_style_18, R.id.tv_style_19, R.id.tv_style_20,
            R.id.tv_style_21, R.id.tv_style_22, R.id.tv_style_23, R.id.tv_style_24, R.id.tv_style_25,
            R.id.tv_style_26, R.id.tv_style_27, R.id.tv_style_28
    };
    private Context context;
    private Resources resources;
    private LabelEditorListener listener;
    /**
     * Resolved ARGB values of colorPickerColors in the same order, filled by loadColorValues and
     * searched by selectColorValue.
     */
    private int[] colorValues;
    private ColorPickerDialog colorDialog;
    /**
     * Current text color as ARGB; it becomes the preview's color only when applyTextColor runs.
     */
    private int color;
    /**
     * Opacity from 0 to 255 as taken from the seek bar; applyAlpha divides it by 255.
     */
    private int alpha;
    /**
     * One-based style number passed to LabelOverlay.fontAssetPath and reported as textStyleId.
     */
    private int fontStyle;

    private RelativeLayout layoutMain;
    private RelativeLayout layoutEditor;
    private LinearLayout layoutTextPreview;
    private EditText textPreview;
    /**
     * Copy of the preview text that the TextWatcher keeps current; this copy is what onLabelDone
     * receives.
     */
    private String text;

    private SeekBar alphaSeekBar;
    private ImageView alphaImageView;
    private TextView alphaTextView;
    /**
     * Markers placed over the chosen swatch or style through their RelativeLayout margins.
     */
    private View colorPickerCheck, styleCheck;

    /**
     * context must be the Activity whose content already holds the editor layout, because
     * initViews casts it and looks the views up right away.
     */
    public LabelEditor(Context context, LabelEditorListener listener) {
        this.context = context;
        this.resources = this.context.getResources();
        this.listener = listener;
        initViews();
    }

    /**
     * Repaints the custom swatch as an oval in the chosen color with a 1dp dark stroke (density
     * 3.0 gives a 3px stroke), hides its mask and moves the color check onto it, which also
     * recolors the preview.
     */
    private void applyColor(int color) {
        View frameColor = ((Activity) context).findViewById(R.id.color_picker_18);
        GradientDrawable colorDrawable = new GradientDrawable();
        colorDrawable.setStroke((int) (1.0f * resources.getDisplayMetrics().density), 0xff252525);
        colorDrawable.setShape(GradientDrawable.OVAL);
        colorDrawable.setColor(color);
        frameColor.setBackground(colorDrawable);
        ((Activity) context).findViewById(R.id.color_picker_18_mask).setVisibility(View.GONE);
        moveCheckTo(frameColor, true);
    }

    private void moveCheckTo(View view, boolean colorPick) {
        // Offset of view inside its grandparent's parent, summed over three levels. For example,
        // left 40, parent left 10 and grandparent left 0 give a margin of 50. getLeft and getTop
        // are 0 before layout, so this is only right once the views have been laid out.
        int left = view.getLeft() + ((View) view.getParent()).getLeft() + ((View) view.getParent().getParent()).getLeft();
        int top = view.getTop() + ((View) view.getParent()).getTop() + ((View) view.getParent().getParent()).getTop();
        if (colorPick) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) colorPickerCheck.getLayoutParams();
            params.leftMargin = left;
            params.topMargin = top;
            colorPickerCheck.setLayoutParams(params);
            // Moving a check also applies the matching color or typeface, so each selection path
            // updates the preview in one call.
            applyTextColor();
        } else {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) styleCheck.getLayoutParams();
            params.leftMargin = left;
            params.topMargin = top;
            styleCheck.setLayoutParams(params);
            applyTypeface();
        }
    }

    private void selectStyleIndex(int index) {
        // Valid range is 1 to 28. The initial fontStyle 0 or any value out of range leaves the
        // check where it is, while 28 maps to styleIds[27].
        if (index <= 0 || index > styleIds.length) {
            return;
        }
        moveCheckTo(((Activity) context).findViewById(styleIds[index - 1]), false);
    }

    /**
     * The tag holds the latest requested state. The end callback reads the tag rather than the
     * argument, so if a newer call replaced the animation, the final visibility follows the newer
     * request.
     */
    private void animateTextPreview(boolean visible) {
        layoutTextPreview.setTag(visible);
        layoutTextPreview.clearAnimation();
        layoutTextPreview.setVisibility(View.VISIBLE);

        // Scales both axes from 0 to 1 when showing or from 1 to 0 when hiding, around the view's
        // center.
        Animation animation = new ScaleAnimation(visible ? 0f : 1f, visible ? 1f : 0f, visible ? 0f : 1f, visible ? 1f : 0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(100);
        animation.setInterpolator(new LinearInterpolator());
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The view is set to GONE only after the shrink has played, because hiding it
                // earlier would cut the animation off.
                if (!(Boolean) layoutTextPreview.getTag()) {
                    layoutTextPreview.setVisibility(View.GONE);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        layoutTextPreview.startAnimation(animation);
    }

    private void initViews() {
        Activity activity = (Activity) context;
        layoutMain = activity.findViewById(R.id.layout_label_editor_main);
        layoutEditor = layoutMain.findViewById(R.id.label_editor_layout);

        layoutTextPreview = layoutMain.findViewById(R.id.layout_text_preview);
        textPreview = activity.findViewById(R.id.text_preview);
        // Each of the three callbacks copies the whole text, so the text field follows every edit.
        textPreview.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                text = textPreview.getText().toString();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                text = textPreview.getText().toString();
            }

            @Override
            public void afterTextChanged(Editable s) {
                text = textPreview.getText().toString();
            }
        });

        alphaSeekBar = layoutMain.findViewById(R.id.alpha_seekBar);
        alphaImageView = layoutMain.findViewById(R.id.image_alpha_view);
        // This editor is the seek bar's listener; onProgressChanged filters events by the seek
        // bar's id.
        alphaSeekBar.setOnSeekBarChangeListener(this);
        alphaTextView = layoutMain.findViewById(R.id.tv_alpha_view);

        colorPickerCheck = activity.findViewById(R.id.color_picker_check);
        styleCheck = activity.findViewById(R.id.style_picker_check);
        // colorValues must be loaded before selectColorValue runs at the end of the first
        // slide-in.
        initColorDialog();
        loadColorValues();
    }

    private void selectColorValue(int color) {
        // a color matching no preset falls through to the last (custom color) slot
        int selectIndex = colorValues.length;
        for (int i = 0; i < colorValues.length; i++) {
            if (colorValues[i] == color) {
                selectIndex = i;
                break;
            }
        }

        // If color equals the third preset, the index is 2 and the check goes to color_picker_03;
        // with no match the index is 17 and it goes to the custom swatch color_picker_18.
        moveCheckTo(((Activity) context).findViewById(colorPickerIds[selectIndex]), true);
    }

    private void loadColorValues() {
        colorValues = new int[colorPickerColors.length];
        for (int i = 0; i < colorPickerColors.length; i++) {
            colorValues[i] = resources.getColor(colorPickerColors[i]);
        }
    }

    private void initColorDialog() {
        // A color chosen in the dialog is stored first and then painted onto the custom swatch and
        // the preview by applyColor.
        colorDialog = new ColorPickerDialog(context, 0xffffff, new ColorPickerDialog.ColorSelectedListener() {
            @Override
            public void onColorSelected(int color) {
                LabelEditor.this.color = color;
                applyColor(color);
            }
        });
    }

    private void applyTypeface() {
        // If the asset fails to load, typeface stays null, and setTypeface(null) leaves the
        // preview on the default typeface instead of failing.
        String styleAssetPath = LabelOverlay.fontAssetPath(fontStyle);
        Typeface typeface = null;
        try {
            typeface = Typeface.createFromAsset(context.getAssets(), styleAssetPath);
        } catch (Exception e) {
            e.printStackTrace();
        }

        textPreview.setTypeface(typeface);
    }

    private void applyTextColor() {
        this.textPreview.setTextColor(color);
    }

    private void applyAlpha() {
        // Maps 0 to 255 onto the view alpha range of 0 to 1; for example, 128 becomes about 0.5.
        this.textPreview.setAlpha(alpha / 255f);
    }

    /**
     * Preset swatches set color from resources and then move the check, which applies the color to
     * the preview. Style items set fontStyle in the same order as styleIds, then move the check,
     * which applies the typeface. Unknown ids are ignored.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_label_editor_done:
                AppUtils.hideKeyboard(context);
                // Reports the current field values and then slides the editor out; the fields keep
                // their values afterwards.
                listener.onLabelDone(text, color, alpha, fontStyle);
                setEditorVisible(false);
                break;
            case R.id.color_picker_01:
                color = resources.getColor(R.color.color_picker_01);
                moveCheckTo(v, true);
                break;
            case R.id.color_picker_02:
                color = resources.getColor(R.color.color_picker_02);
                moveCheckTo(v, true);
                break;
            case R.id.color_picker_03:
                color = resources.getColor(R.color.color_picker_03);
                moveCheckTo(v, true);
                break;
            case R.id.color_picker_04:
                color = resources.getColor(R.color.color_picker_04);
                moveCheckTo(v, true);
                break;
            case R.id.color_picker_05:
                color = resources.getColor(R.color.color_picker_05);
                moveCheckTo(v, true);
                break;
            case R.id.color_picker_06:
                color = resources.getColor(R.color.color_picker_06);
                moveCheckTo(v, true);
                break;
            case R.id.color_picker_07:
                color = resources.getColor(R.color.color_picker_07);
                moveCheckTo(v, true);
                break;
            case R.id.color_picker_08:
                color = resources.getColor(R.color.color_picker_08);
                moveCheckTo(v, true);
                break;
            case R.id.color_picker_09:
                color = resources.getColor(R.color.color_picker_09);
                moveCheckTo(v, true);
                break;
            case R.id.color_picker_10:
                color = resources.getColor(R.color.color_picker_10);
                moveCheckTo(v, true);
                break;
            case R.id.color_picker_11:
                color = resources.getColor(R.color.color_picker_11);
                moveCheckTo(v, true);
                break;
            case R.id.color_picker_12:
                color = resources.getColor(R.color.color_picker_12);
                moveCheckTo(v, true);
                break;
            case R.id.color_picker_13:
                color = resources.getColor(R.color.color_picker_13);
                moveCheckTo(v, true);
                break;
            case R.id.color_picker_14:
                color = resources.getColor(R.color.color_picker_14);
                moveCheckTo(v, true);
                break;
            case R.id.color_picker_15:
                color = resources.getColor(R.color.color_picker_15);
                moveCheckTo(v, true);
                break;
            case R.id.color_picker_16:
                color = resources.getColor(R.color.color_picker_16);
                moveCheckTo(v, true);
                break;
            case R.id.color_picker_17:
                color = resources.getColor(R.color.color_picker_17);
                moveCheckTo(v, true);
                break;
            case R.id.color_picker_18:
                // color stays unchanged until the dialog's callback delivers a pick.
                colorDialog.show();
                break;
            case R.id.tv_style_01:
                fontStyle = 1;
                moveCheckTo(v, false);
                break;
            case R.id.tv_style_02:
                fontStyle = 2;
                moveCheckTo(v, false);
                break;
            case R.id.tv_style_03:
                fontStyle = 3;
                moveCheckTo(v, false);
                break;
            case R.id.tv_style_04:
                fontStyle = 4;
                moveCheckTo(v, false);
                break;
            case R.id.tv_style_05:
                fontStyle = 5;
                moveCheckTo(v, false);
                break;
            case R.id.tv_style_06:
                fontStyle = 6;
                moveCheckTo(v, false);
                break;
            case R.id.tv_style_07:
                fontStyle = 7;
                moveCheckTo(v, false);
                break;
            case R.id.tv_style_08:
                fontStyle = 8;
                moveCheckTo(v, false);
                break;
            case R.id.tv_style_09:
                fontStyle = 9;
                moveCheckTo(v, false);
                break;
            case R.id.tv_style_10:
                fontStyle = 10;
                moveCheckTo(v, false);
                break;
            case R.id.tv_style_11:
                fontStyle = 11;
                moveCheckTo(v, false);
                break;
            case R.id.tv_style_12:
                fontStyle = 12;
                moveCheckTo(v, false);
                break;
            case R.id.tv_style_13:
                fontStyle = 13;
                moveCheckTo(v, false);
                break;
            case R.id.tv_style_14:
                fontStyle = 14;
                moveCheckTo(v, false);
                break;
            case R.id.tv_style_15:
                fontStyle = 15;
                moveCheckTo(v, false);
                break;
            case R.id.tv_style_16:
                fontStyle = 16;
                moveCheckTo(v, false);
                break;
            case R.id.tv_style_17:
                fontStyle = 17;
                moveCheckTo(v, false);
                break;
            case R.id.tv_style_18:
                fontStyle = 18;
                moveCheckTo(v, false);
                break;
            case R.id.tv_style_19:
                fontStyle = 19;
                moveCheckTo(v, false);
                break;
            case R.id.tv_style_20:
                fontStyle = 20;
                moveCheckTo(v, false);
                break;
            case R.id.tv_style_21:
                fontStyle = 21;
                moveCheckTo(v, false);
                break;
            case R.id.tv_style_22:
                fontStyle = 22;
                moveCheckTo(v, false);
                break;
            case R.id.tv_style_23:
                fontStyle = 23;
                moveCheckTo(v, false);
                break;
            case R.id.tv_style_24:
                fontStyle = 24;
                moveCheckTo(v, false);
                break;
            case R.id.tv_style_25:
                fontStyle = 25;
                moveCheckTo(v, false);
                break;
            case R.id.tv_style_26:
                fontStyle = 26;
                moveCheckTo(v, false);
                break;
            case R.id.tv_style_27:
                fontStyle = 27;
                moveCheckTo(v, false);
                break;
            case R.id.tv_style_28:
                fontStyle = 28;
                moveCheckTo(v, false);
                break;
            default:
                break;
        }
    }

    /**
     * Stores the values and restyles the preview at once. The seek bar and check positions are
     * synced later, when setEditorVisible(true) finishes its slide-in. setText fires the
     * TextWatcher, which sets text to the same string again.
     */
    public void loadLabel(String text, int color, int alpha, int fontIndex) {
        this.text = text;
        this.textPreview.setText(text);
        this.color = color;
        this.alpha = alpha;
        this.fontStyle = fontIndex;

        applyTextColor();
        applyAlpha();
        applyTypeface();
    }

    /**
     * Makes the main and editor layouts visible first so the animation can be seen, and starts the
     * preview hidden. When hiding, the preview shrinks while the panel slides out, and both
     * layouts turn GONE at the end. When showing, the preview grows only after the slide-in ends.
     */
    public void setEditorVisible(boolean visible) {
        layoutMain.setVisibility(View.VISIBLE);
        layoutTextPreview.setVisibility(View.GONE);
        layoutEditor.setTag(visible);
        layoutEditor.clearAnimation();
        layoutEditor.setVisibility(View.VISIBLE);
        if (!visible) {
            animateTextPreview(false);
        }

        // Moves vertically only, from one own height below (1) to the resting place (0) when
        // showing, and the reverse when hiding.
        Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, visible ? 1 : 0,
                Animation.RELATIVE_TO_SELF, visible ? 0 : 1);

        animation.setDuration(150);
        animation.setInterpolator(new LinearInterpolator());
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Reads the tag for the same reason as in animateTextPreview, so that an
                // interrupted show or hide settles on the newest request.
                if (!(Boolean) layoutEditor.getTag()) {
                    layoutEditor.setVisibility(View.GONE);
                    layoutMain.setVisibility(View.GONE);
                } else {
                    // Runs after layout, so moveCheckTo sees real positions. setProgress fires
                    // onProgressChanged when the value changes, which refreshes the alpha views
                    // and the preview.
                    alphaSeekBar.setProgress(alpha);
                    selectColorValue(color);
                    selectStyleIndex(fontStyle);
                    animateTextPreview(true);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        layoutEditor.startAnimation(animation);
    }

    public boolean isVisible() {
        // Also false when the main layout was not found in the Activity.
        return layoutMain != null && layoutMain.getVisibility() == View.VISIBLE;
    }

    /**
     * Defaults are opaque, the first preset color, style 1 and empty text. The checks are not
     * moved here but when the editor is next shown.
     */
    public void reset() {
        this.alpha = 255;
        this.color = resources.getColor(R.color.color_picker_01);
        this.fontStyle = 1;
        text = "";
        textPreview.setText(text);
        applyTypeface();
        applyTextColor();
        applyAlpha();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only the alpha seek bar affects state; the progress value becomes alpha directly and is
        // shown as a number.
        if (seekBar.getId() == alphaSeekBar.getId()) {
            alphaImageView.setImageAlpha(progress);
            alphaTextView.setText(progress + "");
            this.alpha = progress;
            applyAlpha();
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    /**
     * The host receives the final label; textStyleId carries the one-based fontStyle.
     */
    public interface LabelEditorListener {
        void onLabelDone(String labelText, int textColor,
                         int alpha, int textStyleId);
    }
}
