/*
 * Decides whether every expression in a condition holds, either against the current answers in a
 * segment's input fields or against a collection of computed variables. Each expression finds its
 * variable by case-insensitive name. The found value is turned into a number or text depending on
 * its type, and the per-expression results are ANDed. A name that matches no input field is
 * skipped in the segment variant, while a name that matches no variable makes the variables
 * variant false. setExpressions must be called before either validate method, and an empty
 * collection makes both return true.
 */
package com.LansaZa.ufapp.pojo;

import android.support.annotation.Nullable;

import com.LansaZa.ufapp.impls.CalcInputFieldBase;
import com.LansaZa.ufapp.impls.ICalcSegment;

import java.io.Serializable;
import java.util.Collection;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.Predicate;

public class CalcCondition implements Serializable {

	/**
	 * Expressions combined by AND; both validate methods iterate it directly, so it must not be
	 * null when they run.
	 */
	Collection<CalcExpression> expressions;

	public void setExpressions(Collection<CalcExpression> expressions) {
		this.expressions = expressions;
	}

	/**
	 * Builds a string from each matched field's result and passes it, with the field's type, to
	 * the string overload of expressionSatisfied.
	 */
	public boolean validateCondition(ICalcSegment calcSegment) {
		boolean isValid = true;
		for (CalcExpression expression : expressions) {
			CalcInputFieldBase inputField = findInputFieldByVariableName(calcSegment, expression.getVariableName());

			if (inputField != null) {
				String inputValue = null;
				// Many-of-many fields compare by the sum of the chosen items' values, e.g. items
				// valued 1.5 and 2 give the string "3.5", which is then parsed back as a number.
				if (inputField.getInputType() == CalcInputType.MANY_OF_MANY) {
					inputValue = String.valueOf(((CalcInputField.ManyOfManyList) inputField).calculateInputResult());

				} else if (inputField.getInputResult() != null){
					inputValue = inputField.getInputResult().toString();
				}

				// &= does not short-circuit, so later expressions are still evaluated after one
				// fails and can still throw.
				isValid &= expressionSatisfied(expression, inputValue, inputField.getInputType());
			}
		}
		return isValid;
	}

	public boolean validateCondition(Collection<CalcVariable> calcVariables) {
		boolean isValid = true;
		for (CalcExpression expression : expressions) {
			CalcVariable calcVar = findCalcVariableByVariableName(calcVariables, expression.getVariableName());

			// A missing variable passes null, which yields false for this expression.
			isValid &= expressionSatisfied(expression, calcVar);
		}
		return isValid;
	}

	private boolean expressionSatisfied(CalcExpression expression, CalcVariable calcVar) {
		boolean isSatisfied = false;
		if (calcVar != null) {
			String controlValue = expression.getControlValue();
			Object variableValue = calcVar.getResult();

			// Unset results default to 0.0 for numbers and to an empty string otherwise, so e.g.
			// NOT_EQUALS "abc" holds for an unset text variable and LESS_THAN "1" holds for an
			// unset number.
			if (variableValue == null) {
				if (calcVar.getType() == CalcVariableType.NUMBER) {
					variableValue = 0.0;
				} else {
					variableValue = "";
				}
			}

			switch (expression.getExpressionType()) {
				case EQUALS: {
					if (calcVar.getType() == CalcVariableType.NUMBER) {
						// Number results must be Double for these casts; the control text is
						// parsed, so "5" and 5.0 compare equal.
						if (Double.parseDouble(controlValue) == (Double) variableValue) {
							isSatisfied = true;
						} else {
							isSatisfied = false;
						}
					} else {
						// Text equality ignores case, so "Yes" matches "yes".
						isSatisfied = controlValue.equalsIgnoreCase((String)variableValue);
					}
					break;
				}
				case NOT_EQUALS: {
					if (calcVar.getType() == CalcVariableType.NUMBER) {
						if (Double.parseDouble(controlValue) != (Double) variableValue) {
							isSatisfied = true;
						} else {
							isSatisfied = false;
						}
					} else {
						if (!controlValue.equalsIgnoreCase((String)variableValue)) {
							isSatisfied = true;
						} else {
							isSatisfied = false;
						}
					}
					break;
				}
				case LESS_THAN: {
					if (calcVar.getType() == CalcVariableType.NUMBER) {
						if ((Double) variableValue < Double.parseDouble(controlValue)) {
							isSatisfied = true;
						} else {
							isSatisfied = false;
						}
					} else {
						// Ordering tests never hold for non-number variables.
						isSatisfied = false;
					}
					break;
				}
				case LESS_THAN_OR_EQUALS: {
					if (calcVar.getType() == CalcVariableType.NUMBER) {
						if ((Double) variableValue <= Double.parseDouble(controlValue)) {
							isSatisfied = true;
						} else {
							isSatisfied = false;
					}
					} else {
						isSatisfied = false;
					}
					break;
				}
				case GREATER_THAN: {
					if (calcVar.getType() == CalcVariableType.NUMBER) {
						if ((Double) variableValue > Double.parseDouble(controlValue)) {
							isSatisfied = true;
						} else {
							isSatisfied = false;
						}
					} else {
						isSatisfied = false;
					}
					break;
				}
				case GREATER_THAN_OR_EQUALS: {
					if (calcVar.getType() == CalcVariableType.NUMBER) {
						if ((Double) variableValue >= Double.parseDouble(controlValue)) {
							isSatisfied = true;
						} else {
							isSatisfied = false;
						}
					} else {
						isSatisfied = false;
					}
					break;
				}
			}
		}
		return isSatisfied;
	}

	/**
	 * Single-choice and switch answers compare as text ignoring case; every other input type,
	 * including summed many-of-many values, is parsed as a double on both sides, so both strings
	 * must be numeric there or parseDouble throws NumberFormatException.
	 */
	private boolean expressionSatisfied(CalcExpression expression, @Nullable String inputValue, CalcInputType calcInputType) {
		boolean isSatisfied = false;
		if (inputValue != null) {
			String controlValue = expression.getControlValue();

			switch (expression.getExpressionType()) {
				case EQUALS: {
					if (calcInputType == CalcInputType.ONE_OF_MANY || calcInputType == CalcInputType.SWITCH) {
						isSatisfied = controlValue.equalsIgnoreCase(inputValue);
					} else {
						if (Double.parseDouble(controlValue) == Double.parseDouble(inputValue)) {
							isSatisfied = true;
						} else {
							isSatisfied = false;
						}
					}
					break;
				}
				case NOT_EQUALS: {
					if (calcInputType == CalcInputType.ONE_OF_MANY || calcInputType == CalcInputType.SWITCH) {
						if (!controlValue.equalsIgnoreCase(inputValue)) {
							isSatisfied = true;
						} else {
							isSatisfied = false;
						}
					} else {
						if (Double.parseDouble(controlValue) != Double.parseDouble(inputValue)) {
							isSatisfied = true;
						} else {
							isSatisfied = false;
						}
					}
					break;
				}
				case LESS_THAN: {
					if (calcInputType == CalcInputType.ONE_OF_MANY || calcInputType == CalcInputType.SWITCH) {
						isSatisfied = false;
					} else {
						if (Double.parseDouble(inputValue) < Double.parseDouble(controlValue)) {
							isSatisfied = true;
						} else {
							isSatisfied = false;
						}
					}
					break;
				}
				case LESS_THAN_OR_EQUALS: {
					if (calcInputType == CalcInputType.ONE_OF_MANY || calcInputType == CalcInputType.SWITCH) {
						isSatisfied = false;
					} else {
						if (Double.parseDouble(inputValue) <= Double.parseDouble(controlValue)) {
							isSatisfied = true;
						} else {
							isSatisfied = false;
						}
					}
					break;
				}
				case GREATER_THAN: {
					if (calcInputType == CalcInputType.ONE_OF_MANY || calcInputType == CalcInputType.SWITCH) {
						isSatisfied = false;
					} else {
						if (Double.parseDouble(inputValue) > Double.parseDouble(controlValue)) {
							isSatisfied = true;
						} else {
							isSatisfied = false;
						}
					}
					break;
				}
				case GREATER_THAN_OR_EQUALS: {
					if (calcInputType == CalcInputType.ONE_OF_MANY || calcInputType == CalcInputType.SWITCH) {
						isSatisfied = false;
					} else {
						if (Double.parseDouble(inputValue) >= Double.parseDouble(controlValue)) {
							isSatisfied = true;
						} else {
							isSatisfied = false;
						}
					}
					break;
				}
			}
		}
		return isSatisfied;
	}

	@Nullable
	private CalcInputFieldBase findInputFieldByVariableName(ICalcSegment calcSegment, final String varName) {
		// Returns the first input field whose variable name equals varName ignoring case, or null
		// if none does.
		return CollectionUtils.find(calcSegment.getInputFields(), new Predicate<CalcInputFieldBase>()
		{
			@Override
			public boolean evaluate(CalcInputFieldBase calcInputField)
			{
				return calcInputField.getVariableName().equalsIgnoreCase(varName);
			}
		});
	}

	@Nullable
	private CalcVariable findCalcVariableByVariableName(Collection<CalcVariable> calcVariables, final String variableName) {
		return CollectionUtils.find(calcVariables, new Predicate<CalcVariable>() {
			@Override
			public boolean evaluate(CalcVariable calcVariable)
			{
				// Null entries in the collection are passed over rather than dereferenced.
				return calcVariable != null && calcVariable.getVariableName().equalsIgnoreCase(variableName);
			}
		});
	}
}
