/*
 * Holds one comparison of a condition: the variable to look up, which comparison to apply, and the
 * control value as text, which CalcCondition parses as a double for numeric inputs or compares
 * ignoring case for text ones.
 */
package com.LansaZa.ufapp.pojo;

import java.io.Serializable;

public class CalcExpression implements Serializable {

	String variableName;
	CalcExpressionType expressionType;
	String controlValue;

	public String getVariableName() {
		return variableName;
	}

	public void setVariableName(String variableName) {
		this.variableName = variableName;
	}

	public CalcExpressionType getExpressionType() {
		return expressionType;
	}

	public void setExpressionType(CalcExpressionType expressionType) {
		this.expressionType = expressionType;
	}

	public String getControlValue() {
		return controlValue;
	}

	public void setControlValue(String controlValue) {
		this.controlValue = controlValue;
	}
}
