/*
 * Kinds of contact detail: manager name, address, phone or email.
 */
package com.LansaZa.ufapp.pojo;

public enum ContactType {MANAGER_NAME, ADDRESS, PHONE, EMAIL}
