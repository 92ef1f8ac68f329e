/*
 * Serializable description of one medicine: title, images, form, barcode, draft, analog and
 * suggested flags, sorted description blocks, analog barcodes and names, and optional calculator
 * segments. Most members are plain accessors. The exceptions are setDescription, which sorts the
 * list it is given; getImagesUrls, which falls back to the hero image; and setHeroImageUrl, which
 * ignores blank input.
 */
package com.LansaZa.ufapp.pojo;

import android.support.annotation.Nullable;

import com.LansaZa.ufapp.impls.ICalcSegment;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MedicineCard implements Serializable {

    private String id;

    private String title;

    private String heroImageUrl;

    private List<String> imagesUrls;

    private boolean isAnalog;

    private boolean hasCalculator;

    private List<Description> description;

    /**
     * Null when the card has no calculator segments; it is kept apart from the hasCalculator flag,
     * and the two are set independently.
     */
    private List<ICalcSegment> calcSegments;

    private boolean isSuggested = false;

    private boolean isDraft;

    private List<String> analogBarcodes;
    private List<String> analogNames;

    private String form;
    private String barcode;

//region Constructors

    public MedicineCard() {
    }

    public boolean isSuggested() {
        return isSuggested;
    }

    /**
     * Returns this so the call can be chained, for example onto a newly created card.
     */
    public MedicineCard setSuggested(boolean suggested) {
        isSuggested = suggested;
        return this;
    }

//endregion

//region Getters and Setters

    public @Nullable
    List<ICalcSegment> getCalcSegments() {
        return calcSegments;
    }

    public void setCalcSegments(@Nullable List<ICalcSegment> calcSegments) {
        this.calcSegments = calcSegments;
    }

    public List<Description> getDescription() {
        return description;
    }

    /**
     * Sorts the given list in place by each Description's order, so the caller's list is reordered
     * too; the list must not be null.
     */
    public void setDescription(List<Description> description) {
        this.description = description;
        Collections.sort(description);
    }

    public void setHasCalculator(boolean hasCalculator) {
        this.hasCalculator = hasCalculator;
    }

    public boolean hasCalculator() {
        return hasCalculator;
    }

    public void setIsAnalog(boolean isAnalog) {
        this.isAnalog = isAnalog;
    }

    public boolean isAnalog() {
        return isAnalog;
    }

    public @Nullable
    List<String> getImagesUrls() {
        // When no image list is set, or it is empty, it is replaced by a one-element list holding
        // the hero image URL (possibly null), and that list is stored, so the returned list is
        // never null.
        if (imagesUrls == null || imagesUrls.isEmpty()) {
            imagesUrls = new ArrayList<>(1);
            imagesUrls.add(heroImageUrl);
        }
        return imagesUrls;
    }

    public void setImagesUrls(List<String> imagesUrls) {
        this.imagesUrls = imagesUrls;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getHeroImageUrl() {
        return heroImageUrl;
    }

    public void setHeroImageUrl(String heroImageUrl) {
        // Null or empty input is ignored, so an earlier hero image URL stays in place.
        if (heroImageUrl != null && !heroImageUrl.isEmpty())
            this.heroImageUrl = heroImageUrl;
    }

    public boolean isDraft() {
        return isDraft;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setIsDraft(boolean isDraft) { this.isDraft = isDraft; }

    public @Nullable List<String> getAnalogBarcodes() {
        return analogBarcodes;
    }

    public void setAnalogBarcodes(List<String> analogBarcodes) {
        this.analogBarcodes = analogBarcodes;
    }

    public @Nullable List<String> getAnalogNames() {
        return analogNames;
    }

    public void setAnalogNames(List<String> analogNames) {
        this.analogNames = analogNames;
    }

    public String getForm() {
        return form;
    }

    public void setForm(String form) {
        this.form = form;
    }

    public String getBarcode() {
        return barcode;
    }

    public void setBarcode(String barcode) {
        this.barcode = barcode;
    }

//endregion
}
