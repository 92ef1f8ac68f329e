/*
 * Named text block with a sort position; ordering compares only that position.
 */
package com.LansaZa.ufapp.pojo;

import java.io.Serializable;

public class Description implements Serializable, Comparable<Description> {

    private String name;
    private String content;
    private int order;

    public Description(String name, String content, int order) {
        this.name = name;
        this.content = content;
        this.order = order;
    }

    public String getName() {
        return name;
    }

    public String getContnent() {
        return content;
    }

    @Override
    public int compareTo(Description another) {
        // Ascending by order: 1 sorts before 2, and equal orders compare as 0 whatever their names
        // or content.
        return order < another.order ? -1 : (order == another.order ? 0 : 1);
    }
}
