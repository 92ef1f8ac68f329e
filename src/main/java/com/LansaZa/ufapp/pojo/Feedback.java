package com.LansaZa.ufapp.pojo;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * A message from the feedback form. It is also written with Simple XML to saved_feedback.xml
 * while it waits to be sent. The form does not require any field, so every element is optional.
 */
@Root
public class Feedback {

    @Element(required = false)
    private String name;
    @Element(required = false)
    private String phone;
    @Element(required = false)
    private String email;
    @Element(required = false)
    private String message;

    /**
     * Used by Simple XML when reading.
     */
    public Feedback() {
    }

    public Feedback(String name, String phone, String email, String message) {
        this.name = name;
        this.phone = phone;
        this.email = email;
        this.message = message;
    }

    /**
     * A message read from saved_feedback.xml has null here when its element was absent, so every
     * getter may return null.
     */
    public String getName() {
        return name;
    }

    public String getPhone() {
        return phone;
    }

    public String getEmail() {
        return email;
    }

    public String getMessage() {
        return message;
    }
}
