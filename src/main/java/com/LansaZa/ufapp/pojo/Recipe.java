/*
 * Saved calculation for one medicine, mapped to XML with Simple XML annotations and also
 * Java-serializable. It holds patient, segment and medicine details, the creation date, an id, a
 * draft flag, the input fields used and the calculation result. Image paths are held alongside but
 * carry no Simple XML annotation, so they stay out of the XML form.
 */
package com.LansaZa.ufapp.pojo;

import com.LansaZa.ufapp.impls.CalcInputFieldBase;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;

public class Recipe implements Serializable {

    /**
     * Optional in XML; every other annotated field uses the default required = true, so it must be
     * present when XML is read.
     */
    @Element(required = false)
    private String patientName;
    @Element
    private String segmentName;
    @Element
    private String medicineTitle;
    /**
     * The same flag is read by isCalculator and hasCalculator and set by setCalculator and
     * setHasCalculator.
     */
    @Element
    private boolean calculator;
    @Element
    private String medicineForm;
    @Element
    private String creationDate;
    @Element
    private long id;
    @Element
    private boolean isDraft;
    @Element
    private String medicineBarcode;

    /**
     * Written as one list element in which each input field is an inputField entry.
     */
    @ElementList(entry = "inputField")
    private List<CalcInputFieldBase> inputFields;
    @Element
    private CalcResult calcResult;

    /**
     * Neither this map nor heroImagePath is annotated, so both are left out of the XML form while
     * Java serialization still carries them.
     */
    private HashMap<String, String> imagesMap;
    private String heroImagePath;

    public String getMedicineBarcode() {
        return medicineBarcode;
    }

    public void setMedicineBarcode(String medicineBarcode) {
        this.medicineBarcode = medicineBarcode;
    }

    public List<CalcInputFieldBase> getInputFields() {
        return inputFields;
    }

    public void setInputFields(List<CalcInputFieldBase> inputFields) {
        this.inputFields = inputFields;
    }

    public boolean isCalculator() { return calculator; }

    public void setCalculator(boolean calculator) { this.calculator = calculator; }

    public long getId() {return id;}

    public void setId(long id) {this.id = id;}

    public boolean isDraft() { return isDraft; }

    public void setIsDraft(boolean isDraft) {this.isDraft = isDraft;}

    public CalcResult getCalcResult() {return calcResult;}

    public void setCalcResult(CalcResult calcResult) {this.calcResult = calcResult;}

    public HashMap<String, String> getImagesMap() {return imagesMap;}

    public void setImagesMap(HashMap<String, String> imagesMap) {this.imagesMap = imagesMap;}

    public String getHeroImagePath() {return heroImagePath;}

    public void setHeroImagePath(String heroImagePath) {this.heroImagePath = heroImagePath;}

    public String getMedicineForm() {return medicineForm;}

    public void setMedicineForm(String medicineForm) {this.medicineForm = medicineForm;}

    public String getCreationDate() {return creationDate;}

    public void setCreationDate(String creationDate) { this.creationDate = creationDate; }

    public String getPatientName() { return patientName; }

    public void setPatientName(String patientName) {this.patientName = patientName;}

    public String getSegmentName() {return segmentName;}

    public void setSegmentName(String segmentName) {this.segmentName = segmentName;}

    public boolean hasCalculator() {return calculator;}

    public void setHasCalculator(boolean calculator) {this.calculator = calculator;}

    public String getMedicineTitle() {return medicineTitle;}

    public void setMedicineTitle(String medicineTitle) {this.medicineTitle = medicineTitle;}
}
