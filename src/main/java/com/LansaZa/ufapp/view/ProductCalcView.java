/*
 * A scrolling form that shows one product entry at the top (image, title, form and draft,
 * calculator and recommended badges) and builds a calculator form below it. After the layout is
 * inflated and `initWithData` is called, the view either shows a radio list of the entry's
 * calculation segments or restores a segment chosen earlier. Picking a segment inflates one row
 * per input field into `productCalcLayout`. Each row writes the user's choice back into its field
 * object through `setInputResult`. The segment's data-ready callback enables and restyles the
 * calculate button, and presses on it are forwarded to the host through listener interfaces.
 * `chosenSegmentId` and the children of `productCalcLayout` are the state shared by these steps,
 * and `onFinishInflate` must run before `initWithData` because it looks up the views the later
 * methods use.
 */
package com.LansaZa.ufapp.view;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.LansaZa.ufapp.R;
import com.LansaZa.ufapp.impls.CalcInputFieldBase;
import com.LansaZa.ufapp.impls.ICalcSegment;
import com.LansaZa.ufapp.pojo.CalcInputField;
import com.LansaZa.ufapp.pojo.CalcSegment;
import com.LansaZa.ufapp.pojo.MedicineCard;
import com.LansaZa.ufapp.utils.SPConstants;
import com.LansaZa.ufapp.widget.TypeFaceTextView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.Predicate;

public class ProductCalcView extends ScrollView {

    /**
     * These views are resolved in onFinishInflate and stay null until then, so no method that
     * touches them may run earlier.
     */
    LinearLayout productCalcLayout, segmentChooserLayout;
    RadioGroup segmentsRadioGroup;
    MedicineCard medicineCard;
    TextView segmentsChooserHeader;
    TypeFaceTextView calculateButton;

    /**
     * The segment and calculate listeners are supplied only through initWithData, and the other
     * two only through their setters; any of them may be null, and each call site checks before
     * invoking.
     */
    SegmentChosenListener segmentChosenListener;
    CalcButtonPressedListener calcButtonPressedListener;
    ProductPlateClickListener productPlateClickListener;
    EditTextFocusListener editTextFocusListener;
    public ProductCalcView(Context context) {
        super(context);
    }

    public ProductCalcView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ProductCalcView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Rounds half up to the given number of decimal places by scaling to a whole number. For
     * example, 1.236 with places 2 gives factor 100, so 123.6 rounds to 124 and the result is
     * 1.24. A negative place count throws IllegalArgumentException.
     */
    public static double round(double value, int places) {
        if (places < 0) throw new IllegalArgumentException();

        long factor = (long) Math.pow(10, places);
        long tmp = Math.round(value * factor);
        return (double) tmp / factor;
    }

    /**
     * Id of the segment whose fields are on screen; -1 means none is chosen and the chooser is
     * shown.
     */
    int chosenSegmentId = -1;

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // These ids must exist in the inflated layout, or the casts and the listener setup below
        // fail.
        productCalcLayout = (LinearLayout) findViewById(R.id.productCalcLayout);
        segmentChooserLayout = (LinearLayout) findViewById(R.id.segmentChooserLayout);
        segmentsRadioGroup = (RadioGroup) findViewById(R.id.segmentsRadioGroup);
        segmentsChooserHeader = (TextView) findViewById(R.id.segmentsChooserHeader);
        calculateButton = (TypeFaceTextView) findViewById(R.id.productCalcButton);

        // Runs when a segment radio button is checked; the button's tag holds the ICalcSegment put
        // there by inflateSegmentChooser.
        segmentsRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                View v = segmentsRadioGroup.findViewById(checkedId);
                ICalcSegment segment = (ICalcSegment) v.getTag();
                // The id is stored before the host callback runs, so getChosenSegmentId already
                // returns the new value inside that callback.
                chosenSegmentId = segment.getId();

                if (segmentChosenListener != null)
                    segmentChosenListener.runSegmentChosenCallback(chosenSegmentId);

                // The chooser is hidden for good here; later segment changes go through the dialog
                // on the collapsed segment row instead.
                segmentChooserLayout.setVisibility(View.GONE);
                segmentsChooserHeader.setVisibility(View.GONE);
                inflateInputFields(segment);

                calculateButton.setVisibility(VISIBLE);
            }
        });
        calculateButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (calcButtonPressedListener != null)
                    calcButtonPressedListener.runCalcButtonPressedCallback();
            }
        });

        // Returning true consumes the long press, so a long press on the button does not also
        // deliver a click.
        calculateButton.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });
    }

    /**
     * Binds the entry and the two callbacks, fills the header plate, then either restores the
     * given segment (any id other than -1) or lists all segments for choosing. The stored
     * listeners are used by the segment and form handlers that run after this.
     */
    public void initWithData(MedicineCard mc, int chosenSegmentId, SegmentChosenListener segmentChosenListener, CalcButtonPressedListener calcButtonPressedListener) {
        this.medicineCard = mc;

        this.chosenSegmentId = chosenSegmentId;

        String heroImageUrl = mc.getHeroImageUrl();

        this.segmentChosenListener = segmentChosenListener;
        this.calcButtonPressedListener = calcButtonPressedListener;

        ImageView thumbnail = (ImageView) findViewById(R.id.catalogListViewCoverImage);
        TextView medicineTitleTv = (TextView) findViewById(R.id.catalogListViewMedicineTitle);
        TextView medicineFormTv = (TextView) findViewById(R.id.catalogListViewMedicineForm);
        ImageView draftImage = (ImageView) findViewById(R.id.catalogListViewDraftImage);
        ImageView calcImage = (ImageView) findViewById(R.id.catalogListViewCalcImage);
        ImageView recommendedImage = (ImageView) findViewById(R.id.recommendIndicator);

        // The badge drawable follows the app's font-size setting; a value outside these three
        // cases leaves the badge image unchanged.
        switch (SPConstants.getCurrentFontSize(getContext())) {
            case DEFAULT:
                recommendedImage.setImageResource(R.drawable.best_choise_bage);
                break;
            case MEDIUM:
                recommendedImage.setImageResource(R.drawable.best_choise_bage_medium);
                break;
            case LARGE:
                recommendedImage.setImageResource(R.drawable.best_choise_bage_big);
                break;
        }

        if (medicineCard.isAnalog()) {
            recommendedImage.setVisibility(View.VISIBLE);
        } else {
            recommendedImage.setVisibility(View.GONE);
        }

        // With a segment already chosen, the button is shown at once, because the radio-check
        // handler that normally reveals it will not run.
        if (chosenSegmentId > -1) {
            calculateButton.setVisibility(VISIBLE);
        }

        View v = findViewById(R.id.productPlate);
        // The listener is read when the click happens, so setProductPlateClickListener may be
        // called before or after this method.
        v.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (productPlateClickListener != null)
                    productPlateClickListener.onClick();
            }
        });

        // A null or empty URL skips the network and shows the bundled image directly; otherwise
        // the same image serves as placeholder and error fallback, and the source data is cached
        // on disk.
        if (heroImageUrl != null && !heroImageUrl.isEmpty()) {
            Glide
                    .with(getContext())
                    .load(heroImageUrl)
                    .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                    .error(R.drawable.fish_photo)
                    .placeholder(R.drawable.fish_photo)
                    .dontAnimate()
                    .into(thumbnail);
        } else {
            Glide
                    .with(getContext())
                    .load(R.drawable.fish_photo)
                    .into(thumbnail);
        }

        medicineTitleTv.setText(mc.getTitle());
        medicineFormTv.setText(mc.getForm());

        if (medicineCard.isDraft()) {
            draftImage.setVisibility(View.VISIBLE);
        } else {
            draftImage.setVisibility(View.GONE);
        }

        if (medicineCard.hasCalculator()) {
            calcImage.setVisibility(View.VISIBLE);
        } else {
            calcImage.setVisibility(View.GONE);
        }

        // Any id other than -1 goes to restoreSegmentState, which falls back to the chooser itself
        // when no segment has that id.
        if (chosenSegmentId != -1)
            restoreSegmentState(chosenSegmentId);
        else {
            inflateSegmentChooser();
        }
    }

    /**
     * Adds one radio button per segment and stores the segment in the button's tag for the check
     * listener; a null or empty list adds nothing.
     */
    private void inflateSegmentChooser() {
        List<ICalcSegment> segments = medicineCard.getCalcSegments();
        if (segments != null && segments.size() > 0) {
            LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            for (ICalcSegment segment : segments) {
                RadioButton rb = (RadioButton) layoutInflater.inflate(R.layout.calc_segment_radiobutton, segmentsRadioGroup, false);
                rb.setBackgroundResource(android.R.color.white);
                rb.setText(segment.getName());
                rb.setTag(segment);
                segmentsRadioGroup.addView(rb);
            }
        }
    }

    /**
     * Builds the whole form for one segment. It adds a collapsed row naming the segment, which
     * reopens as a segment picker, and hooks the segment's data-ready callback to the calculate
     * button. It then adds one row per input field by type and finally asks the segment to
     * validate, once every row and callback is in place.
     */
    private void inflateInputFields(final ICalcSegment segment) {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        final View collapsedSegments = inflater.inflate(R.layout.calc_input_field_collapsed, productCalcLayout, false);
        TextView segmentTitle = (TextView) collapsedSegments.findViewById(R.id.collapsedInputFieldSecondaryTitle);
        segmentTitle.setText(segment.getName());
        productCalcLayout.addView(collapsedSegments);

        // The picker's state lives in this listener instance, so the last applied choice survives
        // between openings of the dialog for this row.
        collapsedSegments.setOnClickListener(new OnClickListener() {
            private int checkedPosition = -1, lastApplied = -1;
            private ArrayList<ICalcSegment> calcSegments;
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.Theme_AppCompat_Light_Dialog);

                builder.setTitle(R.string.product_calc_dialog_segment_title);

                // The segment list is read again on each click, so the dialog reflects the entry's
                // current segments.
                calcSegments = (ArrayList<ICalcSegment>) medicineCard.getCalcSegments();
                String[] selectVariants = new String[calcSegments.size()];
                for (int i = 0; i < calcSegments.size(); i++) {
                    ICalcSegment currentSegment = calcSegments.get(i);
                    selectVariants[i] = currentSegment.getName();

                    // Preselects the segment this row was built for; if none matches,
                    // checkedPosition keeps its earlier value.
                    if (segment != null && segment.equals(currentSegment)) {
                        checkedPosition = i;
                    }
                }

                // Tapping an item only records it; nothing is applied until OK is pressed.
                builder.setSingleChoiceItems(selectVariants, checkedPosition, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        checkedPosition = which;
                    }
                });

                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case AlertDialog.BUTTON_POSITIVE:
                                // OK applies only a real pick that differs from the last one
                                // applied here. lastApplied starts at -1, so the first OK after
                                // the row is built applies even the preselected segment again.
                                if (checkedPosition != -1 && checkedPosition != lastApplied) {
                                    lastApplied = checkedPosition;
                                    ICalcSegment pickedSegment = calcSegments.get(checkedPosition);
                                    // The old rows are removed before the new segment's rows are
                                    // added, so the two forms never share productCalcLayout.
                                    removeInputFields();
                                    chosenSegmentId = pickedSegment.getId();

                                    if (segmentChosenListener != null)
                                        segmentChosenListener.runSegmentChosenCallback(chosenSegmentId);

                                    inflateInputFields(pickedSegment);
                                }
                                break;
                            case AlertDialog.BUTTON_NEGATIVE:
                                break;
                        }
                    }
                };
                builder.setPositiveButton(R.string.product_calc_dialog_btn_ok, onClickListener);
                builder.setNegativeButton(R.string.product_calc_dialog_btn_cancel, onClickListener);

                // createDialog must get the builder before show(), because it changes the dialog's
                // controller after create().
                AlertDialog alertDialog = createDialog(builder);

                alertDialog.show();

                // The negative button only exists after show(), so its color is set afterwards.
                Button button = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                button.setTextColor(Color.parseColor("#444444"));
            }
        });

        // The segment calls this whenever its readiness changes; the button is enabled only while
        // the data is complete.
        segment.setOnDataIsReadyCallback(new CalcSegment.OnIsDataReadyToCalculate() {
            @Override
            public void runDataIsReadyToCalculateCallback(boolean isDataReady) {
                if (isDataReady) {
                    calculateButton.setEnabled(true);
                    calculateButton.setBackground(getResources().getDrawable(R.drawable.selector_green_btn));
                } else {
                    calculateButton.setEnabled(false);
                    calculateButton.setBackground(getResources().getDrawable(R.drawable.shape_rect_grey_corners));
                }

                // Removing and re-adding the button at the current child count keeps it as the
                // last child, below rows added after it.
                productCalcLayout.removeView(calculateButton);
                productCalcLayout.addView(calculateButton, productCalcLayout.getChildCount());
            }
        });

        // A null or empty collection leaves only the collapsed segment row and the button.
        final Collection<CalcInputFieldBase> inputFields = segment.getInputFields();
        if (inputFields != null && inputFields.size() > 0) {
            for (final CalcInputFieldBase inputField : inputFields) {
                // Each branch inflates a row, tags it with the field's variable name, wires it to
                // the field and makes the field's validity control whether the row is visible.
                switch (inputField.getInputType()) {
                    case NUMBER:
                        final CalcInputField.Number numberInputField = (CalcInputField.Number) inputField;

                        final View numberView = inflater.inflate(R.layout.calc_input_field_number, productCalcLayout, false);
                        final FloatSeekBar seekBar = (FloatSeekBar) numberView.findViewById(R.id.calcInputFieldNumberSlider);
                        final EditText editText = (EditText) numberView.findViewById(R.id.calcInputFieldNumberEditText);

                        TextView title = (TextView) numberView.findViewById(R.id.calcInputFieldNumberTitle);

                        // A step with no fractional part, such as 1 or 5, puts the slider and text
                        // into whole-number mode; a step such as 0.5 keeps decimals.
                        seekBar.setIsIntegerStep(numberInputField.getSliderStep() % 1 == 0);

                        // The title reads as "title (unit)", for example "Dose (ml)".
                        title.setText(String.format("%1$s (%2$s)", numberInputField.getTitle(), numberInputField.getMeasurementUnit()));

                        if (numberInputField.hasSlider()) {
                            seekBar.setVisibility(VISIBLE);
                        } else {
                            seekBar.setVisibility(GONE);
                        }

                        // The focus handler stores the value the field held when focus came in.
                        // When focus leaves, it checks the text against the field's range and
                        // either pushes it to the slider or puts back a usable value.
                        editText.setOnFocusChangeListener(new OnFocusChangeListener() {
                            private Double previousInputValue;
                            @Override
                            public void onFocusChange(View v, boolean hasFocus) {
                                if (hasFocus) {
                                    if (editTextFocusListener != null)
                                        editTextFocusListener.gotFocus();

                                    // The stored value is refreshed only when the field is
                                    // non-empty, so an empty field keeps the value seen on an
                                    // earlier focus.
                                    if (editText.getText().length() > 0)
                                        previousInputValue = Double.valueOf(String.valueOf(editText.getText()));
                                } else {
                                    if (editTextFocusListener != null)
                                        editTextFocusListener.lostFocus();

                                    // On a value out of range or unparseable, a toast shows the
                                    // allowed bounds and the text is reset to the value stored at
                                    // focus, or to the minimum if none was stored.
                                    if (!isNumberInputValid(numberInputField, editText.getText())) {
                                        String toast = String.format(getResources().getString(R.string.product_calc_invalid_number_input), numberInputField.getMinValue(), numberInputField.getMaxValue());
                                        Toast.makeText(getContext(), toast, Toast.LENGTH_SHORT).show();

                                        if (previousInputValue != null) {
                                            //проверяем предыдущее вводимое значение, вдруг оно было валидным
                                            if (seekBar.isIntegerStep()) {
                                                editText.setText(String.valueOf(previousInputValue.intValue()));
                                            } else {
                                                editText.setText(String.valueOf(previousInputValue));
                                            }
                                            // Slider progress is the offset from the field's
                                            // minimum, so with minimum 10 a stored value of 25
                                            // gives progress 15.
                                            seekBar.setFloatPrgress((float) (previousInputValue - numberInputField.getMinValue()));
                                        } else {
                                            if (seekBar.isIntegerStep()) {
                                                editText.setText(String.valueOf((int) numberInputField.getMinValue()));
                                            } else {
                                                editText.setText(String.valueOf(numberInputField.getMinValue()));
                                            }
                                            seekBar.setFloatPrgress(0);
                                        }
                                    } else {
                                        // A valid value moves the slider, and the slider listener
                                        // then writes the value into the field object; typing
                                        // alone never sets the result.
                                        float progress = (float) (Double.valueOf(String.valueOf(editText.getText())) - numberInputField.getMinValue());

                                        // When the new progress equals the current one, the
                                        // progress is first set one higher and then back, so it
                                        // changes twice instead of not at all.
                                        if (progress == seekBar.getFloatPrgress())
                                            seekBar.setFloatPrgress(progress + 1);

                                        seekBar.setFloatPrgress(progress);
                                    }
                                }
                                // While this field has focus, all other number fields are made
                                // unfocusable; they become focusable again when it loses focus.
                                setEveryEditTextFocusable(!hasFocus);
                            }

                            // Looks for a number edit text inside each direct child of
                            // productCalcLayout; rows of other types return null and are skipped.
                            void setEveryEditTextFocusable(boolean isFocusable) {
                                for (int i = 0; i < productCalcLayout.getChildCount(); i++) {
                                    EditText et = (EditText) productCalcLayout.getChildAt(i).findViewById(R.id.calcInputFieldNumberEditText);
                                    if (et != null && et != editText) {
                                        et.setFocusable(isFocusable);
                                        et.setFocusableInTouchMode(isFocusable);
                                    }
                                }
                            }
                        });

                        // Done and Next push a valid typed value to the slider the same way focus
                        // loss does; an invalid value is left for the focus handler to reset.
                        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                            @Override
                            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                                if(actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) {
                                    if (editTextFocusListener != null)
                                        editTextFocusListener.lostFocus();

                                    if (isNumberInputValid(numberInputField, editText.getText())) {
                                        float progress = (float) (Double.valueOf(String.valueOf(editText.getText())) - numberInputField.getMinValue());
                                        seekBar.setFloatPrgress(progress);
                                    }
                                }
                                // Returning false leaves the action unconsumed, so the keyboard
                                // still carries out its default Done or Next behaviour.
                                return false;
                            }
                        });

                        // The slider's maximum is the field's maximum itself, while progress is an
                        // offset from the minimum. min + progress can therefore go above the
                        // maximum, which the listener below clamps.
                        seekBar.setMaxf((float) numberInputField.getMaxValue());
                        seekBar.setOnFloatSeekBarChangeListener(new FloatSeekBar.OnFloatSeekBarChangeListener() {
                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {

                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {

                            }

                            @Override
                            public void onFloatSeekProgressChanged(SeekBar seekBar1, float progress, boolean fromUser) {
                                // The value is read from the outer FloatSeekBar, not from the
                                // callback's arguments.
                                double prog = seekBar.getFloatPrgress();
                                prog = prog / numberInputField.getSliderStep();
                                prog = prog * numberInputField.getSliderStep();

                                // With minimum 10, maximum 100 and progress 95, the sum 105 is
                                // over the maximum, so the text and the result are both set to
                                // 100.
                                if (numberInputField.getMinValue() + prog > numberInputField.getMaxValue()) {
                                    if (seekBar.isIntegerStep()) {
                                        editText.setText(String.valueOf((int) numberInputField.getMaxValue()));
                                    } else {
                                        editText.setText(String.valueOf(numberInputField.getMaxValue()));
                                    }
                                    numberInputField.setInputResult(numberInputField.getMaxValue());
                                } else {
                                    // Otherwise the value is rounded to two places; in
                                    // whole-number mode the text drops the fraction by truncation,
                                    // so 52.7 shows as "52" while the stored result stays 52.7.
                                    double v = round(numberInputField.getMinValue() + prog, 2);
                                    if (seekBar.isIntegerStep()) {
                                        editText.setText(String.valueOf((int) v));
                                    } else {
                                        editText.setText(String.valueOf(v));
                                    }

                                    numberInputField.setInputResult(v);
                                }
                            }
                        });

                        // A saved result at or above the minimum is restored through the slider.
                        // Without one, the minimum is written to the text and the hint, and
                        // progress is set to 0.
                        if (numberInputField.getInputResult() != null && numberInputField.getInputResult() >= numberInputField.getMinValue()) {
                            seekBar.setFloatPrgress((float) (numberInputField.getInputResult() - numberInputField.getMinValue()));
                        } else {
                            if (seekBar.isIntegerStep()) {
                                editText.setText(String.valueOf((int) numberInputField.getMinValue()));
                            } else {
                                editText.setText(String.valueOf(numberInputField.getMinValue()));
                            }
                            editText.setHint(String.valueOf(numberInputField.getMinValue()));
                            seekBar.setFloatPrgress(0);
                        }

                        // The field reports its validity here, and the row is hidden while the
                        // field is not valid.
                        numberInputField.setIsValidChangedCallback(new CalcInputFieldBase.IsValidChanged() {
                            @Override
                            public void runIsValidChangedCallback(boolean isValid) {
                                if (isValid)
                                    numberView.setVisibility(View.VISIBLE);
                                else
                                    numberView.setVisibility(View.GONE);
                            }
                        });

                        // The tag lets a row be matched to its field's variable name.
                        numberView.setTag(inputField.getVariableName());

                        productCalcLayout.addView(numberView);
                        break;
                    case ONE_OF_MANY:
                        // A single-choice field is shown as a collapsed row: the title on the
                        // first line and the current choice, if any, on the second.
                        final View oom = inflater.inflate(R.layout.calc_input_field_collapsed, productCalcLayout, false);
                        final TextView titleTv = (TextView) oom.findViewById(R.id.collapsedInputFieldPrimaryTitle);
                        final TextView tvSecondaryTitle = (TextView) oom.findViewById(R.id.collapsedInputFieldSecondaryTitle);
                        titleTv.setText(inputField.getTitle());
                        oom.setTag(inputField.getVariableName());
                        productCalcLayout.addView(oom);

                        // The input result of this field type is cast to String, so it must hold a
                        // String or be null.
                        String inputResult = (String) inputField.getInputResult();
                        if (inputResult != null && !inputResult.isEmpty()) {
                            tvSecondaryTitle.setText(inputResult);
                        }

                        oom.setOnClickListener(new OnClickListener() {
                            // The positions persist across dialog openings for this row;
                            // lastAppliedPosition stops OK from re-applying an unchanged choice.
                            private String[] textValues;
                            private int lastSelectedPosition = -1, lastAppliedPosition = -1;

                            @Override
                            public void onClick(View v) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.Theme_AppCompat_Light_Dialog);

                                builder.setTitle(inputField.getTitle());

                                String selectedResult = (String) inputField.getInputResult();

                                Collection<String> inputValues = inputField.getListItems();
                                // The item list is read again on each opening, so the dialog
                                // reflects the field's current items.
                                textValues = new String[inputValues.size()];

                                int position = 0;
                                for (String string : inputValues) {
                                    textValues[position] = string;

                                    // The preselection follows the stored result; if nothing
                                    // matches, the earlier selection index is kept.
                                    if (selectedResult != null && string.equals(selectedResult))
                                        lastSelectedPosition = position;

                                    position++;
                                }

                                builder.setSingleChoiceItems(textValues, lastSelectedPosition, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        lastSelectedPosition = which;
                                    }
                                });

                                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        switch (which) {
                                            case AlertDialog.BUTTON_POSITIVE:
                                                // Only OK with a new selection updates the summary
                                                // text and the field; Cancel or an unchanged pick
                                                // leaves both alone.
                                                if (lastSelectedPosition != -1 && lastSelectedPosition != lastAppliedPosition) {
                                                    lastAppliedPosition = lastSelectedPosition;
                                                    String selected = textValues[lastAppliedPosition];
                                                    tvSecondaryTitle.setText(selected);
                                                    inputField.setInputResult(selected);
                                                }
                                                break;
                                            case AlertDialog.BUTTON_NEGATIVE:
                                                break;
                                        }
                                    }
                                };
                                builder.setPositiveButton(R.string.product_calc_dialog_btn_ok, onClickListener);
                                builder.setNegativeButton(R.string.product_calc_dialog_btn_cancel, onClickListener);

                                AlertDialog alertDialog = createDialog(builder);

                                alertDialog.show();

                                Button button = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                                button.setTextColor(Color.parseColor("#444444"));
                            }
                        });

                        inputField.setIsValidChangedCallback(new CalcInputFieldBase.IsValidChanged() {
                            @Override
                            public void runIsValidChangedCallback(boolean isValid) {
                                if (isValid)
                                    oom.setVisibility(View.VISIBLE);
                                else
                                    oom.setVisibility(View.GONE);
                            }
                        });

                        // Validity is evaluated after the visibility callback is registered; the
                        // returned value is not used.
                        inputField.isValid();
                        break;
                    case MANY_OF_MANY:
                        final CalcInputField.ManyOfManyList momInputField = (CalcInputField.ManyOfManyList) inputField;
                        final View mom = inflater.inflate(R.layout.calc_input_field_collapsed, productCalcLayout, false);
                        final TextView titleTv2 = (TextView) mom.findViewById(R.id.collapsedInputFieldPrimaryTitle);
                        final TextView tvSecondaryTitle2 = (TextView) mom.findViewById(R.id.collapsedInputFieldSecondaryTitle);
                        titleTv2.setText(inputField.getTitle());
                        mom.setTag(inputField.getVariableName());
                        productCalcLayout.addView(mom);

                        // The summary joins the selected item names with ", " and then cuts the
                        // trailing separator, so items A and B give "A, B, " and then "A, B".
                        String inputResultStr = "";
                        if (momInputField.getInputResult() != null && momInputField.getInputResult().size() > 0) {
                            for (CalcInputField.ManyOfManyList.ListItem inputItem : momInputField.getInputResult()) {
                                inputResultStr += inputItem.getName() + ", ";
                            }

                            if (inputResultStr.length() > 2)
                                inputResultStr = inputResultStr.substring(0, inputResultStr.length() - 2);

                            tvSecondaryTitle2.setText(inputResultStr);
                        }

                        // The checkbox states are rebuilt from the field's stored result on every
                        // opening, so ticks made in a cancelled dialog are not kept.
                        mom.setOnClickListener(new OnClickListener() {
                            private String[] textValues;
                            private boolean[] selectedStates = null; //состояние выбранности чекбоксов из найденных

                            @Override
                            public void onClick(View v) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.Theme_AppCompat_Light_Dialog);

                                builder.setTitle(inputField.getTitle());

                                final Collection<CalcInputField.ManyOfManyList.ListItem> items = momInputField.getListItems();

                                ArrayList<CalcInputField.ManyOfManyList.ListItem> checkedCheckboxes;

                                // An ArrayList result is reused as the working list; any other
                                // type, or null, starts an empty list.
                                if (momInputField.getInputResult() != null && momInputField.getInputResult() instanceof ArrayList) {
                                    checkedCheckboxes = (ArrayList<CalcInputField.ManyOfManyList.ListItem>) momInputField.getInputResult();
                                } else {
                                    checkedCheckboxes = new ArrayList<CalcInputField.ManyOfManyList.ListItem>();
                                }

                                textValues = new String[items.size()];
                                selectedStates = new boolean[items.size()];

                                int position = 0;
                                for (CalcInputField.ManyOfManyList.ListItem listItem : items) {
                                    textValues[position] = listItem.getName();
                                    // An item starts checked when the stored list contains it,
                                    // which relies on ListItem equality.
                                    selectedStates[position] = checkedCheckboxes.contains(listItem);
                                    position++;
                                }

                                builder.setMultiChoiceItems(textValues, selectedStates, new DialogInterface.OnMultiChoiceClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                                        selectedStates[which] = isChecked;
                                    }
                                });

                                // When the stored result was an ArrayList, this is the same
                                // object, so clearing it on OK changes the stored result before
                                // setInputResult is called.
                                final ArrayList<CalcInputField.ManyOfManyList.ListItem> list = checkedCheckboxes;
                                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        switch (which) {
                                            case AlertDialog.BUTTON_POSITIVE:
                                                StringBuilder inputResultBuilder = new StringBuilder();
                                                // The list is rebuilt in the order of the field's
                                                // items, not the order the boxes were ticked; OK
                                                // with nothing ticked stores an empty list and empty
                                                // summary.
                                                list.clear();

                                                int counter = 0;
                                                for (CalcInputField.ManyOfManyList.ListItem item : items) {
                                                    boolean isChecked = selectedStates[counter];
                                                    if (isChecked) {
                                                        list.add(item);
                                                        inputResultBuilder.append(textValues[counter]).append(", ");
                                                    }
                                                    counter++;
                                                }

                                                // Drops the trailing ", " left after the last
                                                // selected name.
                                                if (inputResultBuilder.length() > 2)
                                                    inputResultBuilder.replace(inputResultBuilder.length() - 2, inputResultBuilder.length(), "");

                                                tvSecondaryTitle2.setText(inputResultBuilder.toString());
                                                momInputField.setInputResult(list);
                                                break;
                                            case AlertDialog.BUTTON_NEGATIVE:
                                                break;
                                        }
                                    }
                                };

                                builder.setPositiveButton(R.string.product_calc_dialog_btn_ok, onClickListener);
                                builder.setNegativeButton(R.string.product_calc_dialog_btn_cancel, onClickListener);

                                AlertDialog alertDialog = createDialog(builder);

                                alertDialog.show();

                                Button button = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                                button.setTextColor(Color.parseColor("#444444"));
                            }
                        });

                        momInputField.setIsValidChangedCallback(new CalcInputFieldBase.IsValidChanged() {
                            @Override
                            public void runIsValidChangedCallback(boolean isValid) {
                                if (isValid)
                                    mom.setVisibility(View.VISIBLE);
                                else
                                    mom.setVisibility(View.GONE);
                            }
                        });

                        momInputField.isValid();
                        break;
                    case SWITCH:
                        final View sw = inflater.inflate(R.layout.calc_input_field_switch, productCalcLayout, false);
                        TextView switchTitle = (TextView) sw.findViewById(R.id.switchInputFieldTitle);
                        switchTitle.setText(inputField.getTitle());

                        String switchInputResult = (String) inputField.getInputResult();
                        // -1 stays as the check target when no item matches the stored result, so
                        // the group starts with nothing selected.
                        int checkedId = -1;
                        final RadioGroup radioGroup = (RadioGroup) sw.findViewById(R.id.switchInputFieldRadioGroup);
                        Collection<String> items = inputField.getListItems();
                        if (items != null && items.size() > 0) {
                            LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                            for (String item : items) {
                                RadioButton rb = (RadioButton) layoutInflater.inflate(R.layout.calc_segment_radiobutton, radioGroup, false);
                                rb.setBackgroundResource(R.color.background_catalog_content);
                                rb.setText(item);
                                rb.setTag(item);
                                radioGroup.addView(rb);

                                // The stored result is matched case-insensitively against the item
                                // strings.
                                if (switchInputResult != null && switchInputResult.equalsIgnoreCase(item)) {
                                    checkedId = rb.getId();
                                }
                            }
                        }

                        sw.setTag(inputField.getVariableName());
                        // The check happens before the change listener is attached, so restoring
                        // the selection does not write the result back.
                        radioGroup.check(checkedId);

                        // Each radio button carries its item string as a tag, and that string
                        // becomes the field's result.
                        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(RadioGroup group, int checkedId) {
                                View v = group.findViewById(checkedId);
                                inputField.setInputResult(v.getTag());
                            }
                        });
                        inputField.setIsValidChangedCallback(new CalcInputFieldBase.IsValidChanged() {
                            @Override
                            public void runIsValidChangedCallback(boolean isValid) {
                                if (isValid)
                                    sw.setVisibility(View.VISIBLE);
                                else
                                    sw.setVisibility(View.GONE);
                            }
                        });

                        // Validity is evaluated with the callback in place, before the row is
                        // added to the layout.
                        inputField.isValid();
                        productCalcLayout.addView(sw);
                        break;
                }
            }
        }

        // This runs last, so any callbacks it triggers find every row and the calculate button
        // already set up.
        segment.validateInputFields();
    }

    /**
     * The text must parse as a double within the field's bounds, both inclusive. With bounds 1 and
     * 10, "10" passes while "10.5" and an empty field fail; any parse error also returns false.
     */
    private boolean isNumberInputValid(CalcInputField.Number numberInputField, Editable text) {
        try {
            double value = Double.parseDouble(String.valueOf(text));
            if (value >= numberInputField.getMinValue() && value <= numberInputField.getMaxValue()) {
                return true;
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }

    /**
     * Creates the dialog, then uses reflection on its controller to swap in the app's single- and
     * multi-choice item layouts and to size the buttons and title by the font setting. If a named
     * field or method is not found, the stack trace is printed and the dialog is returned with
     * only the changes made so far.
     */
    private AlertDialog createDialog(AlertDialog.Builder alertDialogBuilder) {
        AlertDialog alertDialog = null;
        try {
            alertDialog = alertDialogBuilder.create();
            Class alertDialogClass = alertDialog.getClass();
            // The field names are looked up as they stand on the AlertDialog and controller
            // classes in use; a name that is not there ends in the catch blocks below.
            Field alertControllerField = alertDialogClass.getDeclaredField("mAlert");
            alertControllerField.setAccessible(true);
            Object alertControllerObject = alertControllerField.get(alertDialog);
            Class alertControllerClass = alertControllerObject.getClass();
            Field multiChoiceItemLayoutField = alertControllerClass.getDeclaredField("mMultiChoiceItemLayout");
            multiChoiceItemLayoutField.setAccessible(true);
            multiChoiceItemLayoutField.set(alertControllerObject, R.layout.select_dialog_multichoice);
            Field singleChoiceItemLayoutField = alertControllerClass.getDeclaredField("mSingleChoiceItemLayout");
            singleChoiceItemLayoutField.setAccessible(true);
            singleChoiceItemLayoutField.set(alertControllerObject, R.layout.select_dialog_singlechoice);
            Class alertBuilderClass = alertDialogBuilder.getClass();
            Field alertControllerParamsField = alertBuilderClass.getDeclaredField("P");
            alertControllerParamsField.setAccessible(true);
            Object alertControllerParamsObject = alertControllerParamsField.get(alertDialogBuilder);
            Class alertControllerParamsClass = alertControllerParamsObject.getClass();
            // The builder's stored parameters are applied to the controller again after the item
            // layouts are replaced, so the choice list is built again with the new layouts.
            Method applyMethod = alertControllerParamsClass.getMethod("apply", alertControllerClass);
            applyMethod.invoke(alertControllerParamsObject, alertControllerObject);

            final AlertDialog finalAlertDialog = alertDialog;
            // The buttons exist only once the dialog is shown, so their text size is set in the
            // show listener.
            alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialogInterface) {
                    Button positiveButton = finalAlertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                    Button negativeButton = finalAlertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                    switch (SPConstants.getCurrentFontSize(getContext())) {
                        case DEFAULT:
                            positiveButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.92f);
                            negativeButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.92f);
                            break;
                        case MEDIUM:
                            positiveButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.88f);
                            negativeButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.88f);
                            break;
                        case LARGE:
                            positiveButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18.96f);
                            negativeButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18.96f);
                            break;
                        default:
                            break;
                    }
                }
            });

            // The title is read back as a String and wrapped in a span that sets its size in
            // pixels.
            Field mTitle = alertControllerClass.getDeclaredField("mTitle");
            mTitle.setAccessible(true);
            String currentTitle = (String) mTitle.get(alertControllerObject);
            SpannableStringBuilder ssb = new SpannableStringBuilder(currentTitle);

            float titleTextSize = 0;
            switch (SPConstants.getCurrentFontSize(getContext())) {
                case DEFAULT:
                    titleTextSize = 20.5f;
                    break;
                case MEDIUM:
                    titleTextSize = 23.59f;
                    break;
                case LARGE:
                    titleTextSize = 26.5f;
                    break;
            }
            // The size in dp is turned into pixels with dpToPx, and the span covers the whole
            // title.
            ssb.setSpan(new AbsoluteSizeSpan(dpToPx(titleTextSize)), 0, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            mTitle.set(alertControllerObject, ssb);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        // The dialog is returned even after a caught reflection failure, so callers always get the
        // dialog that create() built.
        return alertDialog;
    }

    /**
     * The chooser is skipped and the segment with this id is found and inflated. If no segment
     * matches, the chooser is shown instead, as with no chosen segment.
     */
    private void restoreSegmentState(final int chosenSegmentId) {
        // The chooser is hidden up front; it is shown again only on the no-match path.
        segmentChooserLayout.setVisibility(GONE);
        segmentsChooserHeader.setVisibility(View.GONE);

        // A null or empty segment list leaves the chooser hidden and adds no fields.
        Collection<ICalcSegment> segments = medicineCard.getCalcSegments();
        if (segments != null && segments.size() > 0) {
            // The first segment whose id equals the requested id is used, or null if there is
            // none.
            ICalcSegment segment = CollectionUtils.find(segments, new Predicate<ICalcSegment>() {
                @Override
                public boolean evaluate(ICalcSegment segment) {
                    return (segment.getId() == chosenSegmentId);
                }
            });
            // The reset to -1 keeps the stored id in step with the chooser being shown again.
            if (segment == null) {
                this.chosenSegmentId = -1;
                calculateButton.setVisibility(GONE);
                segmentChooserLayout.setVisibility(VISIBLE);
                segmentsChooserHeader.setVisibility(VISIBLE);
                inflateSegmentChooser();
                return;
            }
            inflateInputFields(segment);
        }
    }

    /**
     * Returns -1 until a segment is chosen or restored; hosts can store the value and pass it back
     * to initWithData.
     */
    public int getChosenSegmentId() {
        return chosenSegmentId;
    }


    public void setProductPlateClickListener(ProductPlateClickListener productPlateClickListener) {
        this.productPlateClickListener = productPlateClickListener;
    }

    public void setEditTextFocusListener(EditTextFocusListener editTextFocusListener) {
        this.editTextFocusListener = editTextFocusListener;
    }

    /**
     * Called with the new segment id each time a segment is picked, from the radio list or from
     * the segment dialog.
     */
    public interface SegmentChosenListener {
        void runSegmentChosenCallback(int segmentId);
    }

    /**
     * Called on each tap of the calculate button.
     */
    public interface CalcButtonPressedListener {
        void runCalcButtonPressedCallback();
    }

    /**
     * Called when the product plate at the top is tapped.
     */
    public interface ProductPlateClickListener {
        void onClick();
    }

    /**
     * Told when a number field gains focus, and when it loses focus or the keyboard sends Done or
     * Next.
     */
    public interface EditTextFocusListener {
        void gotFocus();

        void lostFocus();
    }

    /**
     * Clears the current segment's rows before another segment's rows are added.
     */
    private void removeInputFields() {
        removeInputField(R.id.inputFieldCollapsed);
        removeInputField(R.id.inputFieldNumber);
        removeInputField(R.id.inputFieldSwitch);
    }

    /**
     * findViewById returns only the first match, so the lookup repeats after each removal until no
     * view with the id is left.
     */
    private void removeInputField(int layoutId) {
        View v = productCalcLayout.findViewById(layoutId);

        while (v != null) {
            productCalcLayout.removeView(v);
            v = productCalcLayout.findViewById(layoutId);
        }
    }

    /**
     * Rounds to the nearest pixel by adding 0.5 before truncating, so 20.5 dp at density 3.0 gives
     * 61.5 + 0.5 = 62 px.
     */
    int dpToPx(float dp) {
        DisplayMetrics displayMetrics = getContext().getResources().getDisplayMetrics();
        return (int) ((dp * displayMetrics.density) + 0.5);
    }
}
