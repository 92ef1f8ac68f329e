/*
 * Two modes a product screen can show: calculator or description.
 */
package com.LansaZa.ufapp.pojo;

public enum ProductActivityMode {CALCULATOR, DESCRIPTION}
