/*
 * Models a calculation result mapped to and from XML with Simple XML: an optional estimate and
 * response text plus optional lists of recommendation texts, in-app links, web links and PDF
 * links. Each list is a wrapper element holding repeated entries named Text, InAppLink, WebLink or
 * Pdf. An absent element leaves its field null rather than empty, so callers must null-check the
 * getters. The nested link classes make their core elements required, so a link missing one fails
 * to deserialize; only heroImageUrl and variablesToCopy may be left out of an in-app link.
 */
package com.LansaZa.ufapp.pojo;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root
public class CalcResult implements Serializable {

	/**
	 * Optional; stays null when the XML has no estimate element.
	 */
	@Element(required = false)
	private String estimate;

	/**
	 * Read as a wrapper element holding one Text entry per string.
	 */
	@ElementList(entry = "Text", required = false)
	private List<String> recommendationTexts;

	@ElementList(entry = "InAppLink", required = false)
	private List<InAppLink> recommendationInAppLinks;

	@ElementList(entry = "WebLink", required = false)
	private List<WebLink> recommendationWebLinks;

	@ElementList(entry = "Pdf", required = false)
	private List<RecommendationPdf> recommendationPdfs;

	@Element(required = false)
	private String response;


	/**
	 * Returns the stored List typed only as Collection, though the setter takes a List.
	 */
	public Collection<String> getRecommendationTexts() {
		return recommendationTexts;
	}

	public void setRecommendationTexts(List<String> recommendationTexts) {
		this.recommendationTexts = recommendationTexts;
	}

	public List<InAppLink> getRecommendationInAppLinks() {
		return recommendationInAppLinks;
	}

	public void setRecommendationInAppLinks(List<InAppLink> recommendationInAppLinks) {
		this.recommendationInAppLinks = recommendationInAppLinks;
	}

	public List<WebLink> getRecommendationWebLinks() {
		return recommendationWebLinks;
	}

	public void setRecommendationWebLinks(List<WebLink> recommendationWebLinks) {
		this.recommendationWebLinks = recommendationWebLinks;
	}

	public List<RecommendationPdf> getRecommendationPdfs() {
		return recommendationPdfs;
	}

	public void setRecommendationPdfs(List<RecommendationPdf> recommendationPdfs) {
		this.recommendationPdfs = recommendationPdfs;
	}

	public String getResponse() {
		return response;
	}

	public void setResponse(String response) {
		this.response = response;
	}

	public String getEstimate() {
		return estimate;
	}

	public void setEstimate(String estimate) {
		this.estimate = estimate;
	}

	@Root
	public static class WebLink implements Serializable {

		/**
		 * Required: a web link without a title element fails to deserialize.
		 */
		@Element
		private String title; 

		@Element
		private String url;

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
	}


	@Root
	public static class InAppLink implements Serializable {

		/**
		 * Required primitives, so a missing calculator or draft element fails deserialization
		 * instead of defaulting to false.
		 */
		@Element
		private boolean calculator;

		@Element
		private boolean draft;

		@Element
		private int selectedSegmentId;

		@Element
		private String productBarcode;

		@Element
		private String productTitle;

		@Element
		private String productMedicineForm;

		/**
		 * One of only two optional parts of an in-app link; null when absent.
		 */
		@Element(required = false)
		private String heroImageUrl;

		/**
		 * Each copied variable name appears as a var entry.
		 */
		@ElementList(entry = "var", required = false)
		private List<String> variablesToCopy;

		/**
		 * The calculator flag is read through hasCalculator and written through setHasCalculator.
		 */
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

		public String getHeroImageUrl() {
			return heroImageUrl;
		}

		public void setHeroImageUrl(String heroImageUrl) {
			this.heroImageUrl = heroImageUrl;
		}

		public List<String> getVariablesToCopy() {
			return variablesToCopy;
		}

		public void setVariablesToCopy(List<String> variablesToCopy) {
			this.variablesToCopy = variablesToCopy;
		}

	}


	@Root
	public static class RecommendationPdf implements Serializable {

		@Element
		private String title;

		/**
		 * Required address of the PDF; missing it fails deserialization like the title.
		 */
		@Element
		private String pdfUrl;

		public String getTitle() {
			return title;
		}

		public void setTitle(String title) {
			this.title = title;
		}

		public String getPdfUrl() {
			return pdfUrl;
		}

		public void setPdfUrl(String pdfUrl) {
			this.pdfUrl = pdfUrl;
		}

	}
}
