/*
 * Maps an XML document rooted at "DataList" onto read-only objects: a list of products plus two
 * title and HTML blocks for about and contacts. Each product has ids, names, image data, a drug
 * form, two int flags, optional description sections and calculator segments, and lists of analog
 * names and barcodes. Many values are raw JSON strings that this code keeps as text and never
 * parses. The Simple XML Persister fills the fields through the annotations, so the classes have
 * no setters.
 */
package com.LansaZa.ufapp.pojo;

import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "DataList")
public class XmlDataSource {

    /**
     * Without required=false the element is mandatory under Simple's defaults, so a document
     * lacking listProduct fails to deserialize.
     */
    @ElementList(name = "listProduct")
    private List<Product> productList;

    @Element(name = "about")
    private AboutOrContacts about;

    @Element(name = "contacts")
    private AboutOrContacts contacts;

    public List<Product> getProductList() {
        return productList;
    }

    public AboutOrContacts getAbout() {
        return about;
    }

    public AboutOrContacts getContacts() {
        return contacts;
    }

    /**
     * Shared by the about and contacts elements; both need a title and a description, and the
     * description is stored as HTML text.
     */
    public static class AboutOrContacts {

        @Element(name = "title")
        private String title;

        @Element(name = "description")
        private String descriptionHtml;

        public String getTitle() {
            return title;
        }

        public String getDescriptionHtml() {
            return descriptionHtml;
        }
    }


    public static class Product {

        @Element(name = "idProduct")
        private String id;

        @Element(name = "barCode")
        private String barcode;

        @Element(name = "nameProduct")
        private String name;

        /**
         * Optional, so a product without an image element keeps a null URL and readers must check
         * for it.
         */
        @Element(name = "imageProduct", required = false)
        private String heroImageUrl;

        /**
         * Holds all images as one JSON string; parsing it is left to the callers.
         */
        @Element(name = "allImage")
        private String imagesJson;

        @Element(name = "drugForm")
        private String drugForm;

        /**
         * Read as an int, so the element text must be numeric or parsing fails; unlike Demo it is
         * required.
         */
        @Element(name = "Calculate")
        private int calculator;

        /**
         * Optional, so an absent Demo element leaves draft at the int default 0.
         */
        @Element(name = "Demo", required = false)
        private int draft;

        /**
         * Each child is named drugDescription; the whole list is optional, so the getter can
         * return null.
         */
        @ElementList(name = "drugDescriptionList", entry ="drugDescription", required = false)
        private List<DrugDescription> drugDescriptionList;

        /**
         * Optional like the descriptions; a product with no segmentList gets a null list, not an
         * empty one.
         */
        @ElementList(name = "segmentList", entry = "segment", empty = false, required = false)
        private List<Segment> segmentList;

        /**
         * Required, unlike the segment and description lists; entries are plain strings in child
         * elements named name.
         */
        @ElementList(name = "analogNames", entry = "name", empty = false)
        private List<String> analogNames;

        @ElementList(name = "analogBarCodes", entry = "barCode", empty = false)
        private List<String> analogBarcodes;

        public String getBarcode() {
            return barcode;
        }

        public String getName() {
            return name;
        }

        public String getHeroImageUrl() {
            return heroImageUrl;
        }

        public String getImagesJson() {
            return imagesJson;
        }

        public int getDraft() {
            return draft;
        }

        public int getCalculator() {
            return calculator;
        }

        public String getDrugForm() {
            return drugForm;
        }

        public String getId() {
            return id;
        }

        public List<String> getAnalogNames() {
            return analogNames;
        }

        public List<String> getAnalogBarcodes() {
            return analogBarcodes;
        }

        public List<DrugDescription> getDrugDescriptionList() {
            return drugDescriptionList;
        }

        public List<Segment> getSegmentList() {
            return segmentList;
        }
    }

    public static class DrugDescription {

        /**
         * Kept exactly as read; nothing in this class reorders entries by it.
         */
        @Element(name = "sort")
        private int sortOrder;

        @Element(name = "name")
        private String title;

        /**
         * Optional, so a section with only a name has null content.
         */
        @Element(name = "text", required = false)
        private String contentHtml;

        public String getTitle() {
            return title;
        }

        public String getContentHtml() {
            return contentHtml;
        }

        public int getSortOrder() {
            return sortOrder;
        }
    }

    /**
     * Describes one calculator segment; all eight elements are required, and six of them carry
     * JSON kept unparsed as strings.
     */
    public static class Segment {

        @Element(name = "segmentId")
        private int id;

        @Element(name = "segmentName")
        private String name;

        @Element(name = "inputField")
        private String inputFieldsJson;

        @Element(name = "variableData")
        private String variableDataJson;

        @Element(name = "computingVariables")
        private String computingVariablesJson;

        @Element(name = "response")
        private String responseJson;

        @Element(name = "rating")
        private String ratingJson;

        @Element(name = "recomended")
        private String recommendedJson;

        public int getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getInputFieldsJson() {
            return inputFieldsJson;
        }

        public String getVariableDataJson() {
            return variableDataJson;
        }

        public String getComputingVariablesJson() {
            return computingVariablesJson;
        }

        public String getResponseJson() {
            return responseJson;
        }

        public String getRatingJson() {
            return ratingJson;
        }

        public String getRecommendedJson() {
            return recommendedJson;
        }
    }

}
