package com.LansaZa.ufapp;

import android.support.annotation.Nullable;

import com.LansaZa.ufapp.impls.CalcInputFieldBase;
import com.LansaZa.ufapp.impls.ICalcSegment;
import com.LansaZa.ufapp.pojo.CalcFormula;
import com.LansaZa.ufapp.pojo.CalcInputField;
import com.LansaZa.ufapp.pojo.CalcResult;
import com.LansaZa.ufapp.pojo.CalcVariable;
import com.LansaZa.ufapp.pojo.MedicineCard;
import com.LansaZa.ufapp.utils.DataManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The calculation rules on Brontaxil's "Adults" segment of the bundled data: formulas run in order
 * under their conditions, several-of values add up, %variables% are replaced in the texts, and the
 * first response and estimate whose conditions hold win.
 */
@RunWith(RobolectricTestRunner.class)
public class CalcRulesTest {

    /**
     * Calculates with weight, temperature, site, risk factors (names) and food as the app does.
     */
    @SuppressWarnings("unchecked")
    private static CalcResult calculate(double weight, double temp, String site, List<String> risks, String food) {
        // Brontaxil's card; its first segment is the "Adults" one these rules are written for.
        MedicineCard card = TestScreens.card("4600000000039");
        ICalcSegment segment = card.getCalcSegments().get(0);
        // Fields not named below keep whatever input the data gives them.
        for (CalcInputFieldBase field : segment.getInputFields()) {
            switch (field.getVariableName()) {
                case "%weight%":
                    field.setInputResult(weight);
                    break;
                case "%temp%":
                    field.setInputResult(temp);
                    break;
                case "%site%":
                    field.setInputResult(site);
                    break;
                case "%food%":
                    field.setInputResult(food);
                    break;
                case "%risk%":
                    // A several-of field takes the chosen item objects, matched by name; names not
                    // in the list are ignored.
                    List<CalcInputField.ManyOfManyList.ListItem> chosen = new ArrayList<>();
                    // getListItems is untyped here, hence the casts and the unchecked warning.
                    for (Object item : field.getListItems()) {
                        CalcInputField.ManyOfManyList.ListItem listItem = (CalcInputField.ManyOfManyList.ListItem) item;
                        if (risks.contains(listItem.getName())) {
                            chosen.add(listItem);
                        }
                    }
                    field.setInputResult(chosen);
                    break;
            }
        }
        // The callback may run on another thread; the atomic reference lets the polling test
        // thread see the value it sets.
        final AtomicReference<CalcResult> result = new AtomicReference<>();
        DataManager.current().getCalcResult(RuntimeEnvironment.getApplication(), segment, card.getId(), new DataManager.GetCalcResultListener() {
            @Override
            public void runGetCalcResultCallback(@Nullable CalcResult calcResult) {
                result.set(calcResult);
            }
        });
        // A callback with null leaves this condition false.
        TestScreens.waitFor(new TestScreens.Condition() {
            @Override
            public boolean holds() {
                return result.get() != null;
            }
        });
        return result.get();
    }

    private static List<String> webTitles(CalcResult result) {
        List<String> titles = new ArrayList<>();
        for (CalcResult.WebLink link : result.getRecommendationWebLinks()) {
            titles.add(link.getTitle());
        }
        return titles;
    }

    @Test
    public void formulasConditionsSumsSubstitutionAndFirstMatch() {
        // Unconditional response (the last); times from the range rule; advice from equality 1;
        // the in-app link for the throat.
        CalcResult a = calculate(70, 38.5, "throat", Arrays.asList("age over 65"), "yes");
        // 700 mg for 70 kg is 10 mg per kg; 3 doses make 2100 mg a day, under the 3000 mg limit.
        assertEquals("<p>Give <b>700.0 mg</b> 3.0 times a day (2100.0 mg a day) for 5.0 days, with a meal. Infection site: throat.</p>",
                a.getResponse());
        assertEquals("<p>Check the temperature again in 3 days.</p>", a.getEstimate());
        assertTrue(a.getRecommendationTexts().contains("<p>Take each dose with a meal.</p>"));
        assertEquals("Coldarin", a.getRecommendationInAppLinks().iterator().next().getProductTitle());
        assertEquals(Arrays.asList("Advice for patients with risk factors"), webTitles(a));

        // Liver (2) + kidney (4) = 6: the later, conditional dose formula (larger) replaces the first;
        // "less" with "equality 0" gives 3 days; the kidney response wins over the unconditional one.
        CalcResult b = calculate(120, 36.6, "skin", Arrays.asList("liver disease", "kidney disease"), "no");
        // 600 mg for 120 kg is 5 mg per kg; 2 doses make 1200 mg a day.
        assertEquals("<p>Reduced dose for kidney disease: <b>600.0 mg</b> 2.0 times a day (1200.0 mg a day) for 3.0 days.</p>",
                b.getResponse());
        assertEquals("<p>Mild course expected.</p>", b.getEstimate());
        assertFalse(b.getRecommendationTexts().contains("<p>Take each dose with a meal.</p>"));
        assertEquals("Dermasoft", b.getRecommendationInAppLinks().iterator().next().getProductTitle());

        // Above the limit the first response wins; the text variable set by the range rule shows in
        // the estimate; equality 1 on the site gives 7 days.
        CalcResult c = calculate(150, 39.5, "sinus", Arrays.asList("liver disease"), "no");
        // 150 kg at 10 mg per kg gives 1500 mg; 3 doses make 4500 mg, over 3000, so the first
        // response's condition holds.
        assertEquals("<p>Daily dose would be 4500.0 mg, above the 3000 mg limit: give 1000 mg 3.0 times a day for 7.0 days.</p>",
                c.getResponse());
        assertEquals("<p>Monitoring: check liver tests weekly.</p>", c.getEstimate());
        assertTrue(webTitles(c).contains("Fever guide"));
        assertTrue(c.getRecommendationInAppLinks().isEmpty());
    }

    @Test
    public void aFormulaTheEngineCannotBuildGivesZero() {
        CalcFormula formula = new CalcFormula();
        formula.setVariableName("%dose%");
        // "k" is neither a number nor a known variable, so the expression cannot be built.
        formula.setFormula("%weight%*k");
        CalcVariable<Double> dose = new CalcVariable<>();
        dose.setVariableName("%dose%");
        // With an empty variable list %weight% has no value either.
        dose.applyFormula(formula, new ArrayList<CalcVariable>());
        // A delta of 0 requires exactly zero, not a value close to it.
        assertEquals(0d, dose.getResult(), 0);
    }
}
