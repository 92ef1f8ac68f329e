/*
 * Three font size choices, persisted by ordinal in SPConstants.
 */
package com.LansaZa.ufapp.utils;

public enum FontSize {
    DEFAULT, MEDIUM, LARGE
}
