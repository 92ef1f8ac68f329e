package com.LansaZa.ufapp.pojo;

/**
 * Title and HTML description of the About or Contacts screen. Geoinformation is set only for
 * contacts loaded from the server and stays null otherwise.
 */
public class AboutOrContactsContent {

    private String title;
    private String description;
    private Geoinformation geoinformation;

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        // HTML, not plain text.
        this.description = description;
    }

    /**
     * Null unless set from server-loaded contacts, so check before use.
     */
    public Geoinformation getGeoinformation() {
        return geoinformation;
    }

    public void setGeoinformation(Geoinformation geoinformation) {
        this.geoinformation = geoinformation;
    }
}
