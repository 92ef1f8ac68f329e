/*
 * Defines the four kinds of calculator input field: number, single choice, multiple choice and
 * switch. Each kind returns a fixed CalcInputType and keeps its own typed result. When built with
 * a parent segment, every setInputResult call makes that segment revalidate its fields, while the
 * no-argument constructors set no parent. For the number, single-choice and switch kinds the
 * result is the only field marked as an optional Simple XML element. A multiple-choice answer
 * becomes a number by summing the values of the selected items.
 */
package com.LansaZa.ufapp.pojo;

import android.support.annotation.Nullable;

import com.LansaZa.ufapp.impls.CalcInputFieldBase;
import com.LansaZa.ufapp.impls.ICalcSegment;

import java.io.Serializable;
import java.util.Collection;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Final holder class whose nested static classes are the individual field kinds.
 */
public final class CalcInputField {

	@Root
	public static class Number extends CalcInputFieldBase<Object,Double> {

		private static final CalcInputType INPUT_TYPE = CalcInputType.NUMBER;

		private String measurementUnit;
		/**
		 * Range and slider settings are only stored and returned here; setInputResult does not
		 * check a value against them.
		 */
		private double minValue;
		private double maxValue;
		private boolean hasSlider;
		private double sliderStep;

		/**
		 * Boxed so an unanswered field is null; the condition code treats a null result as an
		 * unsatisfied expression.
		 */
		@Element(required = false)
		private Double inputResult;

		public Number() {
		}

		/**
		 * Only fields built with a parent segment trigger revalidation when their result changes.
		 */
		public Number(ICalcSegment parentSegment) {
			this.parentSegment = parentSegment;
		}

		public String getMeasurementUnit() {
			return measurementUnit;
		}

		public void setMeasurementUnit(String measurementUnit) {
			this.measurementUnit = measurementUnit;
		}

		public void setMinValue(double minValue) {
			this.minValue = minValue;
		}

		public void setMaxValue(double maxValue) {
			this.maxValue = maxValue;
		}

		public void setHasSlider(boolean hasSlider) {
			this.hasSlider = hasSlider;
		}

		public void setSliderStep(double sliderStep) {
			this.sliderStep = sliderStep;
		}

		public double getMinValue() {
			return minValue;
		}

		public double getMaxValue() {
			return maxValue;
		}

		public boolean hasSlider() {
			return hasSlider;
		}

		public double getSliderStep() {
			return sliderStep;
		}

		@Override
		public CalcInputType getInputType() {
			return INPUT_TYPE;
		}

		@Override
		public Double getInputResult() {
			return inputResult;
		}

		@Override
		public void setInputResult(Double inputResult) {
			// The value is stored before validateInputFields runs, so the segment sees the new
			// answer.
			this.inputResult = inputResult;
			if (parentSegment != null) {
				parentSegment.validateInputFields();
			}
		}

		@Nullable
		@Override
		public Collection<Object> getListItems() {
			return null;
		}
	}

	@Root
	public static class OneOfManyList extends CalcInputFieldBase<String,String> {

		private static final CalcInputType INPUT_TYPE = CalcInputType.ONE_OF_MANY;

		/**
		 * Choices offered; inputResult holds the chosen text, which conditions compare ignoring
		 * case.
		 */
		private Collection<String> listItems;

		@Element(required = false)
		private String inputResult;

		public OneOfManyList() {
		}

		public OneOfManyList(ICalcSegment parentSegment) {
			this.parentSegment = parentSegment;
		}

		public void setListItems(Collection<String> listItems) {
			this.listItems = listItems;
		}

		@Override
		public CalcInputType getInputType() {
			return INPUT_TYPE;
		}

		@Override
		public String getInputResult() {
			return inputResult;
		}

		@Override
		public void setInputResult(String inputResult) {
			this.inputResult = inputResult;
			if (parentSegment != null) {
				parentSegment.validateInputFields();
			}
		}

		@Nullable
		@Override
		public Collection<String> getListItems() {
			return listItems;
		}

	}


	/**
	 * Its result is the collection of selected items rather than a single value, and it carries no
	 * XML annotations.
	 */
	public static class ManyOfManyList extends CalcInputFieldBase<ManyOfManyList.ListItem,Collection<ManyOfManyList.ListItem>> {

		private static final CalcInputType INPUT_TYPE = CalcInputType.MANY_OF_MANY;
		Collection<ListItem> listItems;
		Collection<ListItem> inputResult;

		public ManyOfManyList() {
		}

		public ManyOfManyList(ICalcSegment parentSegment) {
			this.parentSegment = parentSegment;
		}

		public void setListItems(Collection<ListItem> listItems) {
			this.listItems = listItems;
		}

		@Override
		public CalcInputType getInputType() {
			return INPUT_TYPE;
		}

		@Override
		public Collection<ListItem> getInputResult() {
			return inputResult;
		}

		@Override
		public void setInputResult(Collection<ListItem> inputResult) {
			this.inputResult = inputResult;
			if (parentSegment != null) {
				parentSegment.validateInputFields();
			}
		}

		@Nullable
		@Override
		public Collection<ListItem> getListItems() {
			return listItems;
		}

		/**
		 * Sums the values of the selected items; a null or empty selection gives 0.0, and items
		 * valued 2 and 0.5 give 2.5.
		 */
		public double calculateInputResult() {
			double result = 0.0;
			if (inputResult != null) {
				for (ListItem item : inputResult) {
					result += item.getValue();
				}
			}
			return result;
		}

		/**
		 * One choice: a name plus the numeric value it adds to the sum.
		 */
		public static class ListItem implements Serializable {
			private String name;
			private double value;

			public String getName() {
				return name;
			}

			public void setName(String name) {
				this.name = name;
			}

			public double getValue() {
				return value;
			}

			public void setValue(double value) {
				this.value = value;
			}
		}
	}

	@Root
	public static class Switch extends CalcInputFieldBase<String,String> {

		private static final CalcInputType INPUT_TYPE = CalcInputType.SWITCH;

		Collection<String> listItems;

		/**
		 * Optional XML element holding the selected text, compared like a single-choice answer.
		 */
		@Element(required = false)
		String inputResult;

		/**
		 * A plain stored number, read and written only through getCount and setCount in this
		 * class.
		 */
		int count;

		public Switch() {
		}

		public Switch(ICalcSegment parentSegment) {
			this.parentSegment = parentSegment;
		}

		public int getCount() {
			return count;
		}

		public void setListItems(Collection<String> listItems) {
			this.listItems = listItems;
		}

		public void setCount(int count) {
			this.count = count;
		}

		@Nullable
		@Override
		public Collection<String> getListItems() {
			return listItems;
		}

		@Override
		public CalcInputType getInputType() {
			return INPUT_TYPE;
		}

		@Override
		public String getInputResult() {
			return inputResult;
		}

		@Override
		public void setInputResult(String inputResult) {
			this.inputResult = inputResult;
			if (parentSegment != null) {
				parentSegment.validateInputFields();
			}
		}
	}
}
