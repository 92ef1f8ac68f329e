/*
 * Serializable description of an in-app recommendation link: the segment to select, the product's
 * barcode, title and medicine form, whether the target has a calculator or is a draft, which
 * variable names to copy, and a collection of CalcCondition objects. It carries the same link data
 * as CalcResult.InAppLink, without the XML annotations or hero image, and adds the conditions.
 */
package com.LansaZa.ufapp.pojo;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;

public class CalcRecommendationInAppLink implements Serializable {

	private int selectedSegmentId;
	private String productBarcode;
	private String productTitle;
	private String productMedicineForm;
	/**
	 * Exposed through hasCalculator and setHasCalculator rather than accessors named after the
	 * field; draft likewise uses isDraft and setIsDraft.
	 */
	private boolean calculator;
	private boolean draft;
	private List<String> variablesToCopy;
	private Collection<CalcCondition> conditions;

	public boolean hasCalculator() {
		return calculator;
	}

	public void setHasCalculator(boolean hasCalculator) {
		this.calculator = hasCalculator;
	}

	public boolean isDraft() {
		return draft;
	}

	public void setIsDraft(boolean isDraft) {
		this.draft = isDraft;
	}

	public Collection<CalcCondition> getConditions() {
		return conditions;
	}

	public void setConditions(Collection<CalcCondition> conditions) {
		this.conditions = conditions;
	}

	public String getProductBarcode() {
		return productBarcode;
	}

	public void setProductBarcode(String productBarcode) {
		this.productBarcode = productBarcode;
	}

	public int getSelectedSegmentId() {
		return selectedSegmentId;
	}

	public void setSelectedSegmentId(int selectedSegmentId) {
		this.selectedSegmentId = selectedSegmentId;
	}

	public String getProductTitle() {
		return productTitle;
	}

	public void setProductTitle(String productTitle) {
		this.productTitle = productTitle;
	}

	public String getProductMedicineForm() {
		return productMedicineForm;
	}

	public void setProductMedicineForm(String productMedicineForm) {
		this.productMedicineForm = productMedicineForm;
	}

	public List<String> getVariablesToCopy() {
		return variablesToCopy;
	}

	public void setVariablesToCopy(List<String> variablesToCopy) {
		this.variablesToCopy = variablesToCopy;
	}

}
