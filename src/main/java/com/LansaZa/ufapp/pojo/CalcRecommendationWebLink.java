package com.LansaZa.ufapp.pojo;

import java.io.Serializable;
import java.util.Collection;

/**
 * Web page recommendation with the conditions that decide whether it applies; null conditions
 * mean it always applies.
 */
public class CalcRecommendationWebLink implements Serializable {

    private String title;
    private String url;
    /**
     * Java serialization also writes this collection and each CalcCondition, which must be
     * Serializable.
     */
    private Collection<CalcCondition> conditions;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public Collection<CalcCondition> getConditions() {
        return conditions;
    }

    public void setConditions(Collection<CalcCondition> conditions) {
        this.conditions = conditions;
    }
}
