/*
 * Screen view for choosing the app's text size with a live preview. onFinishInflate finds the
 * views, loads two fonts from assets and shows a toolbar shadow view only on older platforms. init
 * must be called next: it installs the toolbar as the activity's action bar, formats the sample
 * text and sets a RadioGroup listener. That listener resizes the two preview labels and records
 * the chosen FontSize. Checking the stored size afterwards drives the preview, and the save button
 * hands the selection to PickSizeActivityViewListener.
 */
package com.LansaZa.ufapp.view;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.LansaZa.ufapp.R;
import com.LansaZa.ufapp.utils.FontSize;
import com.LansaZa.ufapp.utils.SPConstants;

public class PickSizeActivityView extends CoordinatorLayout {
    private AppCompatActivity activity;

    TextView elementTitleTextView;
    TextView exampleTextView;
    RadioGroup radioGroup;
    Typeface typefaceNormal;
    Typeface typefaceMedium;
    Button saveButton;

    /**
     * Starts as the stored size and is replaced on each radio change. The save button sends
     * whatever it holds.
     */
    FontSize selectedFontSize;

    private PickSizeActivityViewListener pickSizeActivityViewListener;

    public PickSizeActivityView(Context context) {
        super(context);
    }

    public PickSizeActivityView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PickSizeActivityView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        elementTitleTextView = (TextView) findViewById(R.id.elementTitleTextView);
        exampleTextView = (TextView) findViewById(R.id.exampleTextView);
        radioGroup = (RadioGroup) findViewById(R.id.radioGroup);
        saveButton = (Button) findViewById(R.id.saveButton);

        typefaceNormal = Typeface.createFromAsset(getContext().getAssets(), "Roboto_Regular.ttf");
        typefaceMedium = Typeface.createFromAsset(getContext().getAssets(), "Roboto_Medium.ttf");

        // Platforms before API 21 draw no elevation shadow, so a separate shadow view stands in
        // for it there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            findViewById(R.id.toolbarShadow).setVisibility(VISIBLE);
        } else {
            findViewById(R.id.toolbarShadow).setVisibility(GONE);
        }
    }

    public void init(AppCompatActivity appCompatActivity) {
        activity = appCompatActivity;
        setupNavigation();

        // Formatting the example text label with italic font style
        SpannableStringBuilder ssb = new SpannableStringBuilder(getContext().getString(R.string.pick_size_text_example));
        // The span runs from the start through the first colon. For "Example: text", the colon is
        // at index 7, so characters 0–7 become italic. With no colon the end is 0, and nothing is
        // styled.
        ssb.setSpan(new StyleSpan(Typeface.ITALIC), 0, ssb.toString().indexOf(':') + 1, Spanned.SPAN_INCLUSIVE_INCLUSIVE);

        exampleTextView.setText(ssb);

        // The medium and big options use the medium font face, so their labels preview the heavier
        // weight they apply.
        RadioButton mediumRadioButton = (RadioButton) findViewById(R.id.mediumRadio);
        mediumRadioButton.setTypeface(typefaceMedium);
        RadioButton bigRadioButton = (RadioButton) findViewById(R.id.bigRadio);
        bigRadioButton.setTypeface(typefaceMedium);

        selectedFontSize = SPConstants.getCurrentFontSize(getContext());
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                // Each case sets both preview labels in sp and the matching FontSize. An unknown
                // id changes nothing.
                switch (checkedId) {
                    case R.id.defaultRadio:
                        updateTextView(exampleTextView, 12f, typefaceNormal);
                        updateTextView(elementTitleTextView, 16.41f, typefaceNormal);
                        selectedFontSize = FontSize.DEFAULT;
                        break;
                    case R.id.mediumRadio:
                        updateTextView(exampleTextView, 13.44f, typefaceMedium);
                        updateTextView(elementTitleTextView, 17.71f, typefaceMedium);
                        selectedFontSize = FontSize.MEDIUM;
                        break;
                    case R.id.bigRadio:
                        updateTextView(exampleTextView, 15f, typefaceMedium);
                        updateTextView(elementTitleTextView, 19.79f, typefaceMedium);
                        selectedFontSize = FontSize.LARGE;
                        break;
                }
            }
        });

        // set radio group state; checked after the listener is set, so the preview follows it
        switch (SPConstants.getCurrentFontSize(getContext())) {
            case DEFAULT:
                // RadioGroup.check does nothing when the id is already checked. In that case the
                // listener doesn't run, and the labels keep their layout sizes.
                radioGroup.check(R.id.defaultRadio);
                break;
            case MEDIUM:
                radioGroup.check(R.id.mediumRadio);
                break;
            case LARGE:
                radioGroup.check(R.id.bigRadio);
                break;
            default:
                break;
        }

        saveButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Nothing is stored here. Saving is left to the listener, and without one a tap
                // does nothing.
                if (selectedFontSize != null && pickSizeActivityViewListener != null) {
                    pickSizeActivityViewListener.onSaveFontClicked(selectedFontSize);
                }
            }
        });
    }

    private void updateTextView(TextView textView, float textSizeSP, Typeface typeface) {
        // SP units are scaled by the user's system font scale as well as screen density.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeSP);
        textView.setTypeface(typeface);
    }

    public void setPickSizeActivityViewListener(PickSizeActivityViewListener pickSizeActivityViewListener) {
        this.pickSizeActivityViewListener = pickSizeActivityViewListener;
    }

    private void setupNavigation() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The toolbar must be set as the support action bar before getSupportActionBar can return
        // it. The up button then shows the abort icon.
        activity.setSupportActionBar(toolbar);
        final ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(getResources().getDrawable(R.drawable.abort_icon));
        }
    }

    public interface PickSizeActivityViewListener {
        void onSaveFontClicked(FontSize selectedFontSize);
    }
}
