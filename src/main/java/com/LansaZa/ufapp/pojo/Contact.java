package com.LansaZa.ufapp.pojo;

/**
 * One contact line of a company department: its type and the text shown for it.
 */
public class Contact {

    private ContactType contactType;
    /**
     * Shown as is; its meaning depends on contactType.
     */
    private String data;

    public ContactType getContactType() {
        return contactType;
    }

    public void setContactType(ContactType contactType) {
        this.contactType = contactType;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }
}
