/*
 * Whether a variable keeps its formula as text or computes a number.
 */
package com.LansaZa.ufapp.pojo;

public enum CalcVariableType {TEXT, NUMBER}
