package com.LansaZa.ufapp.pojo;

import java.io.Serializable;
import java.util.Collection;

/**
 * PDF recommendation with the conditions that decide whether it applies; null conditions mean it
 * always applies. The url is the one the PDF is downloaded from ("file_name_origin"); fileName
 * ("file_name") is kept but not used.
 */
public class CalcRecommendationPdfLink implements Serializable {

    private String title;
    private String url;
    private String fileName;
    /**
     * Java serialization also writes this collection and its CalcCondition entries, which must be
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

    /**
     * Stores file_name only; there is no getter, so the download always uses url.
     */
    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public Collection<CalcCondition> getConditions() {
        return conditions;
    }

    public void setConditions(Collection<CalcCondition> conditions) {
        this.conditions = conditions;
    }
}
