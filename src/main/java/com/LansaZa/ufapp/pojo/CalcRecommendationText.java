package com.LansaZa.ufapp.pojo;

import java.io.Serializable;
import java.util.Collection;

/**
 * Text recommendation with the conditions that decide whether it applies; null conditions mean
 * it always applies.
 */
public class CalcRecommendationText implements Serializable {

    private String text;
    /**
     * Java serialization also writes this collection, so CalcCondition must be Serializable.
     */
    private Collection<CalcCondition> conditions;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public Collection<CalcCondition> getConditions() {
        return conditions;
    }

    public void setConditions(Collection<CalcCondition> conditions) {
        this.conditions = conditions;
    }
}
