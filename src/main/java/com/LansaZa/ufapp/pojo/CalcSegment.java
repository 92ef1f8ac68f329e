/*
 * Holds one calculation segment of a medicine card: its id and name, input fields, estimates,
 * responses, formulas, additional variables and four kinds of recommendation (text, web link, PDF
 * link, in-app link). These are filled through setters and read through the ICalcSegment getters.
 * The only logic is validateInputFields, which walks the input fields and reports through the
 * OnIsDataReadyToCalculate listener whether every field it counts has a result. The listener has
 * to be registered with setOnDataIsReadyCallback before validation, because validation reports
 * nothing while it is unset.
 */
package com.LansaZa.ufapp.pojo;

import android.support.annotation.Nullable;

import com.LansaZa.ufapp.impls.CalcInputFieldBase;
import com.LansaZa.ufapp.impls.ICalcSegment;

import java.util.Collection;

public class CalcSegment implements ICalcSegment {

    private int id;
    private String name;

    /**
     * May be null; the getter passes null through unchanged, and validateInputFields then does
     * nothing at all, not even call the listener.
     */
    private Collection<CalcInputFieldBase> calcInputFields;

    private Collection<CalcEstimate> calcEstimates;
    private Collection<CalcResponse> calcResponses;

    private Collection<CalcFormula> calcFormulas;
    private Collection<CalcVariable> calcAdditionalVariables;

    private Collection<CalcRecommendationText> calcRecommendationTexts;
    private Collection<CalcRecommendationWebLink> calcRecommendationWebLinks;
    private Collection<CalcRecommendationPdfLink> calcRecommendationPdfLinks;
    private Collection<CalcRecommendationInAppLink> calcRecommendationInAppLinks;

    /**
     * Transient, so the listener is left out when the segment is serialized and is null after
     * deserialization until it is set again.
     */
    private transient OnIsDataReadyToCalculate onDataIsReadyToCalculate;

    public CalcSegment() {
    }

    public void setId(int id) { this.id = id; }

    public void setName(String name) {
        this.name = name;
    }

    public void setCalcInputFields(@Nullable Collection<CalcInputFieldBase> calcInputFields) { this.calcInputFields = calcInputFields; }

    public void setCalcEstimates(Collection<CalcEstimate> calcEstimates) {
        this.calcEstimates = calcEstimates;
    }

    public void setCalcResponses(Collection<CalcResponse> calcResponses) {
        this.calcResponses = calcResponses;
    }

    public void setCalcFormulas(Collection<CalcFormula> calcFormulas) {
        this.calcFormulas = calcFormulas;
    }

    public void setCalcAdditionalVariables(Collection<CalcVariable> calcAdditionalVariables) { this.calcAdditionalVariables = calcAdditionalVariables; }

    @Override
    public Collection<CalcRecommendationText> getCalcRecommendationTexts() {
        return calcRecommendationTexts;
    }

    public void setCalcRecommendationTexts(Collection<CalcRecommendationText> calcRecommendationTexts) {
        this.calcRecommendationTexts = calcRecommendationTexts;
    }

    @Override
    public Collection<CalcRecommendationWebLink> getCalcRecommendationWebLinks() {
        return calcRecommendationWebLinks;
    }

    public void setCalcRecommendationWebLinks(Collection<CalcRecommendationWebLink> calcRecommendationWebLinks) {
        this.calcRecommendationWebLinks = calcRecommendationWebLinks;
    }

    @Override
    public Collection<CalcRecommendationPdfLink> getCalcRecommendationPdfLinks() {
        return calcRecommendationPdfLinks;
    }

    public void setCalcRecommendationPdfLinks(Collection<CalcRecommendationPdfLink> calcRecommendationPdfLinks) {
        this.calcRecommendationPdfLinks = calcRecommendationPdfLinks;
    }

    @Override
    public Collection<CalcRecommendationInAppLink> getCalcRecommendationInAppLinks() {
        return calcRecommendationInAppLinks;
    }

    public void setCalcRecommendationInAppLinks(Collection<CalcRecommendationInAppLink> calcRecommendationInAppLinks) {
        this.calcRecommendationInAppLinks = calcRecommendationInAppLinks;
    }

    @Override
    public void validateInputFields() {

        // Starts true, so an empty field collection counts as ready and reports true.
        boolean isDataReadyToCalculate = true;

        if (calcInputFields != null) {

            for (CalcInputFieldBase inputField : calcInputFields) {
                // Only fields whose isValid() returns true can clear the flag; a field that
                // returns false is skipped. For example, fields A (valid, result 5), B (valid,
                // result null) and C (not valid) turn the flag to true, then false, and C changes
                // nothing, so false is reported.
                boolean isValidField = inputField.isValid();
                if (isValidField) {
                    //als ikke valideret punkt på feltet er ucheckbart, ex value == null,
                    //så er den ikke valid, derfor skal AND be false
                    isDataReadyToCalculate &= inputField.getInputResult() != null;
                }
            }
            // Reports on every call, true or false, not only when the answer changes, and only
            // when the field collection is non-null and a listener is set.
            if (onDataIsReadyToCalculate != null) {
                if (isDataReadyToCalculate) {
                    onDataIsReadyToCalculate.runDataIsReadyToCalculateCallback(true);
                } else {
                    onDataIsReadyToCalculate.runDataIsReadyToCalculateCallback(false);
                }
            }
        }
    }

    @Override
    public void setOnDataIsReadyCallback(OnIsDataReadyToCalculate onDataIsReadyCallback) {
        this.onDataIsReadyToCalculate = onDataIsReadyCallback;
    }

    @Override
    public int getId() { return id; }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public @Nullable Collection<CalcInputFieldBase> getInputFields() { return calcInputFields; }

    @Override
    public @Nullable Collection<CalcEstimate> getCalcEstimates() {
        return calcEstimates;
    }

    @Override
    public @Nullable Collection<CalcResponse> getCalcResponses() {
        return calcResponses;
    }

    @Override
    public @Nullable Collection<CalcFormula> getCalcFormulas() {
        return calcFormulas;
    }

    @Override
    public @Nullable Collection<CalcVariable> getCalcAdditionalVariables() { return calcAdditionalVariables; }

    /**
     * Single-method listener that receives the outcome of each validateInputFields call that
     * reaches it.
     */
    public interface OnIsDataReadyToCalculate {
        void runDataIsReadyToCalculateCallback(boolean isDataReady);
    }
}
