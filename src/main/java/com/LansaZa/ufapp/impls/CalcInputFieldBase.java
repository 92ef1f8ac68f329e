/*
 * Base class for one input field of a calculator segment. Subclasses supply the input type, the
 * entered value (TInputResult) and optional list choices (TListItem). A field is valid when all
 * its CalcCondition checks pass against the parent segment, and each check reports the outcome to
 * an optional callback.
 */
package com.LansaZa.ufapp.impls;

import android.support.annotation.Nullable;

import com.LansaZa.ufapp.pojo.CalcCondition;
import com.LansaZa.ufapp.pojo.CalcInputType;

import java.io.Serializable;
import java.util.Collection;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root
public abstract class CalcInputFieldBase<TListItem, TInputResult> implements Serializable {
    /**
     * While this is null, isValid skips all conditions and reports the field as valid.
     */
    protected ICalcSegment parentSegment;
    /**
     * variableName is the only field annotated for XML.
     */
    @Element
    private String variableName;
    private String title;
    private Collection<CalcCondition> conditions;
    /**
     * Transient, so Java serialization leaves the callback out; after deserializing it is null
     * until set again.
     */
    transient private IsValidChanged isValidChangedCallback;

    abstract public CalcInputType getInputType();

    abstract public void setInputResult(TInputResult inputResult);

    abstract public TInputResult getInputResult();

    @Nullable
    abstract public Collection<TListItem> getListItems();

    public void setConditions(Collection<CalcCondition> conditions) {
        this.conditions = conditions;
    }

    public void setIsValidChangedCallback(IsValidChanged isValidChangedCallback) {
        this.isValidChangedCallback = isValidChangedCallback;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setVariableName(String variableName) {
        this.variableName = variableName;
    }

    public String getVariableName() {
        return variableName;
    }

    public interface IsValidChanged {
        void runIsValidChangedCallback(boolean isValid);
    }

    /**
     * true, если нет условий.
     * проверка результата по условиям проверкам.
     *
     * @return результат проверки по условиям проверкам.
     */
    public boolean isValid() {
        boolean isValid = true;

        if (conditions != null && conditions.size() > 0 && parentSegment != null) {
            for (CalcCondition condition :
                    conditions) {
                // The &= does not short-circuit, so every condition is evaluated even after one
                // fails. For example, results true, false, true give false.
                isValid &= condition.validateCondition(parentSegment);
            }
        }

        // The callback fires on every call, even when validity has not changed since the last
        // check.
        if (isValidChangedCallback != null)
            isValidChangedCallback.runIsValidChangedCallback(isValid);

        return isValid;
    }
}
