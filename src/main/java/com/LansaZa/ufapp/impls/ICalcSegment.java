/*
 * Describes one calculator segment: its id and name, plus nullable collections of extra variables,
 * formulas, estimates, responses, four kinds of recommendations and input fields. Because it is
 * Serializable, it can be written together with objects that hold it, such as CalcInputFieldBase
 * through parentSegment.
 */
package com.LansaZa.ufapp.impls;

import android.support.annotation.Nullable;

import com.LansaZa.ufapp.pojo.CalcEstimate;
import com.LansaZa.ufapp.pojo.CalcFormula;
import com.LansaZa.ufapp.pojo.CalcRecommendationInAppLink;
import com.LansaZa.ufapp.pojo.CalcRecommendationPdfLink;
import com.LansaZa.ufapp.pojo.CalcRecommendationText;
import com.LansaZa.ufapp.pojo.CalcRecommendationWebLink;
import com.LansaZa.ufapp.pojo.CalcResponse;
import com.LansaZa.ufapp.pojo.CalcSegment;
import com.LansaZa.ufapp.pojo.CalcVariable;

import java.io.Serializable;
import java.util.Collection;

public interface ICalcSegment extends Serializable{
    int getId();

    String getName();

    @Nullable
    Collection<CalcVariable> getCalcAdditionalVariables();

    @Nullable
    Collection<CalcFormula> getCalcFormulas();

    @Nullable
    Collection<CalcEstimate> getCalcEstimates();

    @Nullable
    Collection<CalcResponse> getCalcResponses();

    @Nullable
    Collection<CalcRecommendationWebLink> getCalcRecommendationWebLinks();

    @Nullable
    Collection<CalcRecommendationPdfLink> getCalcRecommendationPdfLinks();

    @Nullable
    Collection<CalcRecommendationInAppLink> getCalcRecommendationInAppLinks();

    @Nullable
    Collection<CalcRecommendationText> getCalcRecommendationTexts();

    /**
     * Returns the raw CalcInputFieldBase type, so callers see list items and results as Object and
     * must also handle null.
     */
    @Nullable
    Collection<CalcInputFieldBase> getInputFields();

    void validateInputFields();

    /**
     * The callback type is nested in the concrete CalcSegment class, so this interface depends on
     * that class.
     */
    void setOnDataIsReadyCallback(CalcSegment.OnIsDataReadyToCalculate onDataIsReadyCallback);
}
