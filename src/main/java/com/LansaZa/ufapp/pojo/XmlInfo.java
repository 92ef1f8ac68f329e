/*
 * Holds a date string and a URL for an XML file as two mutable fields, with no checks on either.
 */
package com.LansaZa.ufapp.pojo;

public class XmlInfo {
    private String xmlDate;

    private String xmlUrl;

    public String getXmlDate() {
        return xmlDate;
    }

    public void setXmlDate(String xmlDate) {
        this.xmlDate = xmlDate;
    }

    public String getXmlUrl() {
        return xmlUrl;
    }

    public void setXmlUrl(String xmlUrl) {
        this.xmlUrl = xmlUrl;
    }
}
