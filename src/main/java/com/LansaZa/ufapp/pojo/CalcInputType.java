/*
 * Kinds of calculator input field, with a helper mapping each kind to a lowercase identifier such
 * as "severalof" for MANY_OF_MANY.
 */
package com.LansaZa.ufapp.pojo;

public enum CalcInputType {
	NUMBER, ONE_OF_MANY, MANY_OF_MANY, SWITCH;

	public static String inputTypeToString(CalcInputType inputType) {
		String s = null;
		switch (inputType) {
			case NUMBER: {
				s = "number";
				break;
			}
			case ONE_OF_MANY: {
				s = "oneof";
				break;
			}
			case MANY_OF_MANY: {
				s = "severalof";
				break;
			}
			case SWITCH: {
				s  = "switch";
				break;
			}
		}
		return s;
	}
}
