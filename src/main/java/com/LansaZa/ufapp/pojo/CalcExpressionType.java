/*
 * Comparisons an expression can apply between a value and its control value.
 */
package com.LansaZa.ufapp.pojo;

public enum CalcExpressionType {
	EQUALS, NOT_EQUALS, LESS_THAN, LESS_THAN_OR_EQUALS, GREATER_THAN, GREATER_THAN_OR_EQUALS
}
