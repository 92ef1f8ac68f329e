package com.LansaZa.ufapp.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

/**
 * Seek bar whose progress is a float. The integer progress of the underlying SeekBar counts
 * steps of 1 for integer-step fields and steps of 0.01 for fractional ones (ProductCalcView rounds
 * the shown value to two decimals), so a float progress of 15.5 is an integer progress of 15 or
 * 1550. Like SeekBar.setProgress, setting a progress that maps to the current step fires nothing.
 */
public class FloatSeekBar extends SeekBar {

    /** Steps per unit when the step has a fractional part */
    private static final int FRACTIONAL_STEPS_PER_UNIT = 100;

    /**
     * Integer steps until setIsIntegerStep(false) is called.
     */
    private boolean isIntegerStep = true;
    private OnFloatSeekBarChangeListener onFloatSeekBarChangeListener;

    public FloatSeekBar(Context context) {
        super(context);
        init();
    }

    public FloatSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // Both user drags (fromUser true) and setProgress/setMax calls (fromUser false) arrive
        // here and are passed on as float progress.
        super.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Converted with the current step, so a value reported during setIsIntegerStep
                // uses the new step.
                if (onFloatSeekBarChangeListener != null)
                    onFloatSeekBarChangeListener.onFloatSeekProgressChanged(seekBar, toFloat(progress), fromUser);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                if (onFloatSeekBarChangeListener != null)
                    onFloatSeekBarChangeListener.onStartTrackingTouch(seekBar);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (onFloatSeekBarChangeListener != null)
                    onFloatSeekBarChangeListener.onStopTrackingTouch(seekBar);
            }
        });
    }

    public float getFloatPrgress() {
        return toFloat(getProgress());
    }

    /**
     * Values below 0 or above the max are clamped by SeekBar. The listener is called with fromUser
     * false only when the resulting step differs from the current one.
     */
    public void setFloatPrgress(float progress) {
        // Rounded to the nearest step: 15.5 gives 16 with integer steps, and 15.504 gives 1550
        // with fractional ones.
        setProgress(toSteps(progress));
    }

    public void setMaxf(float max) {
        setMax(toSteps(max));
    }

    public boolean isIntegerStep() {
        return isIntegerStep;
    }

    /**
     * Changes the step size and keeps the float max and progress, so it may be called before or
     * after setMaxf.
     */
    public void setIsIntegerStep(boolean isIntegerStep) {
        if (this.isIntegerStep == isIntegerStep)
            return;

        // Read before isIntegerStep changes, because toFloat depends on it.
        float max = toFloat(getMax());
        float progress = getFloatPrgress();
        // Example: max 20 and progress 15 switched to fractional become max 2000 and progress
        // 1500. Switching back to integer steps rounds 15.49 to 15.
        this.isIntegerStep = isIntegerStep;
        // The max goes first so that a larger progress is not clamped to the old max.
        setMax(toSteps(max));
        setProgress(toSteps(progress));
    }

    public void setOnFloatSeekBarChangeListener(OnFloatSeekBarChangeListener listener) {
        this.onFloatSeekBarChangeListener = listener;
    }

    private int stepsPerUnit() {
        return isIntegerStep ? 1 : FRACTIONAL_STEPS_PER_UNIT;
    }

    private int toSteps(float value) {
        // Math.round saturates at Integer.MAX_VALUE, so in fractional mode values above about
        // 21474836 no longer map one to one.
        return Math.round(value * stepsPerUnit());
    }

    private float toFloat(int steps) {
        // Float division: 1550 steps at 100 per unit gives 15.5.
        return (float) steps / stepsPerUnit();
    }

    public interface OnFloatSeekBarChangeListener {
        void onFloatSeekProgressChanged(SeekBar seekBar, float progress, boolean fromUser);

        void onStartTrackingTouch(SeekBar seekBar);

        void onStopTrackingTouch(SeekBar seekBar);
    }
}
