/*
 * Holds a formula string, the variable it is assigned to and its attached conditions. Setting the
 * formula also extracts its distinct %name% placeholders, so getVariablesInFormula reflects only
 * formulas set through setFormula.
 */
package com.LansaZa.ufapp.pojo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CalcFormula implements Serializable {

	private String variableName;
	private String formula;
	private Collection<String> variablesInFormula;
	private Collection<CalcCondition> conditions;

	public Collection<String> getVariablesInFormula() {
		return variablesInFormula;
	}

	public Collection<CalcCondition> getConditions() {
		return conditions;
	}

	public void setConditions(Collection<CalcCondition> conditions) {
		this.conditions = conditions;
	}

	public String getVariableName() {
		return variableName;
	}

	public void setVariableName(String variableName) {
		this.variableName = variableName;
	}

	public String getFormula() {
		return formula;
	}

	public void setFormula(String formula) {
		this.formula = formula;
		this.variablesInFormula = findVariablesInString(formula);
	}

	/**
	 * Placeholders keep their percent signs and first-seen order, e.g. "%a% * %b% + %a%" gives
	 * ["%a%", "%b%"].
	 */
	public static Collection<String> findVariablesInString(String textWithVariables) {
		ArrayList<String> varsInFormula = new ArrayList<>();
		Pattern p = Pattern.compile("^.*?(%.*?%).*?$",
				Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);

		Matcher m = p.matcher(textWithVariables);

		while (m.find()) {
			String var = m.group(1);
			if (!varsInFormula.contains(var)) {
				varsInFormula.add(var);
			}
			// Restarts the search just after this placeholder; region bounds anchor by default, so
			// ^ matches the new start and the next placeholder on the same line is found.
			m.region(m.end(1), textWithVariables.length());
		}

		return varsInFormula;
	}
}
