/*
 * Data holder for one company department: its name, country code, custom HTML content, map HTML
 * and contacts, set and read through plain accessors with no checks.
 */
package com.LansaZa.ufapp.pojo;

import java.util.Collection;

public class CompanyDepartment {

    private String departmentName;
    private String countryCode;
    private String customContentHtml;
    private String mapHtml;
    /**
     * Stays null until setContacts is called; getContacts returns it unchanged.
     */
    private Collection<Contact> contacts;

    public Collection<Contact> getContacts() {return contacts;}

    public void setContacts(Collection<Contact> contacts) {this.contacts = contacts;}


    public void setDepartmentName(String departmentName) {this.departmentName = departmentName;}

    public void setCountryCode(String countryCode) {this.countryCode = countryCode;}

    public String getCustomContentHtml() {return customContentHtml;}

    public void setCustomContentHtml(String customContentHtml) {this.customContentHtml = customContentHtml;}

    public void setMapHtml(String mapHtml) {this.mapHtml = mapHtml;}

    public String getMapHtml() {return mapHtml;}

    public String getDepartmentName() {return departmentName;}

    public String getCountryCode() {return countryCode;}
}
