package com.LansaZa.ufapp.pojo;

import java.io.Serializable;
import java.util.Collection;

/**
 * One "response" entry of a calculator segment: HTML text with %variables%. The first entry
 * whose conditions all hold is used; null conditions always hold.
 */
public class CalcResponse implements Serializable {

    private String content;
    /**
     * Java serialization also writes this collection, so CalcCondition must be Serializable.
     */
    private Collection<CalcCondition> conditions;

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public Collection<CalcCondition> getConditions() {
        return conditions;
    }

    public void setConditions(Collection<CalcCondition> conditions) {
        this.conditions = conditions;
    }
}
