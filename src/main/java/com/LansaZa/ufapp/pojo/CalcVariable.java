/*
 * Named calculator variable whose result is either the raw formula text (TEXT type) or a number
 * computed from a CalcFormula with the exp4j expression library. applyFormula rewrites each
 * variable name in the formula to var0, var1 and so on, looks up that name's current numeric
 * result among the given variables, and evaluates the rewritten expression with a shared list of
 * extra math functions. A formula sees whatever results the other variables in the collection hold
 * when applyFormula runs, so callers decide the order in which variables are computed.
 */
package com.LansaZa.ufapp.pojo;

import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import net.objecthunter.exp4j.Expression;
import net.objecthunter.exp4j.ExpressionBuilder;
import net.objecthunter.exp4j.function.Function;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.Predicate;

public class CalcVariable<TResult> implements Serializable {

    private String variableName;

    private CalcVariableType type;

    /**
     * Holds a String for TEXT variables, a Double otherwise, or null before any formula is
     * applied; getResult casts it unchecked to TResult.
     */
    private Object result;

    /**
     * Static, so one list is built by the first constructor call and shared by every instance;
     * being static it is not part of the serialized form.
     */
    private static List<Function> customFunctions;

    public CalcVariable() {
        if (customFunctions == null)
            customFunctions = createCustomAlgebraFunctions();
    }

    public String getVariableName() {
        return variableName;
    }

    public void setVariableName(String variableName) {
        this.variableName = variableName;
    }

    public CalcVariableType getType() {
        return type;
    }

    public void setType(CalcVariableType type) {
        this.type = type;
    }

    public TResult getResult() {
        return (TResult) result;
    }

    public void setResult(TResult result) {
        this.result = result;
    }

    /**
     * The formula's variable name must match this variable's name, ignoring case; on a mismatch
     * the call logs and stores 0.0 instead of evaluating.
     */
    public void applyFormula(CalcFormula formula, Collection<CalcVariable> variables) {
        if (!formula.getVariableName().equalsIgnoreCase(variableName)) {
            Log.d("applyFormula error", "Trying to apply wrong formula for variable " + variableName);
            result = 0d;
        } else if (type == CalcVariableType.TEXT) {
            result = formula.getFormula();
        } else {
            // Find and replace each variable name in formula with var0, var1, var2, etc
            String formulaStr = formula.getFormula();
            Collection<String> varsInFormula = formula.getVariablesInFormula();
            HashMap<String, Double> varMap = new HashMap<>();
            // Example: formula "dose*weight" with variables in formula ["dose", "weight"] becomes
            // "var0*var1"; if dose has result 2.0 and no variable named weight is found, var0 =
            // 2.0, var1 = 0.0 and the result is 0.0.
            for (int i = 0; i < varsInFormula.size(); i++) {
                String varName = CollectionUtils.get(varsInFormula, i);
                formulaStr = formulaStr.replace(varName, "var" + i);
                // Find variable in provided variable collection to get value
                CalcVariable<Double> calcVar = findCalcVarByName(varName, variables);
                // A missing variable, or one with no result yet, counts as 0.0 rather than
                // stopping evaluation.
                if (calcVar != null && calcVar.getResult() != null)
                    varMap.put("var" + i, calcVar.getResult());
                else
                    varMap.put("var" + i, 0d);
            }

            // Try to build and evaluate formula, put result into variable
            try {
                // Create and pass variables names and custom functions to algebra calculator
                Expression e = new ExpressionBuilder(formulaStr).functions(customFunctions).variables(varMap.keySet()).build();
                // Each name declared to the builder from varMap's keys gets its value here before
                // evaluate runs; the indexes match the var0 to var(n-1) names made in the loop
                // above.
                for (int i = 0; i < varsInFormula.size(); i++) {
                    // Pass variable values to algebra calculator from hashmap
                    e.setVariable("var" + i, varMap.get("var" + i));
                }
                // Any exception while building or evaluating, such as a syntax error or an
                // unknown name, sets the result to 0.0, so a caller cannot tell it apart from a
                // real zero.
                result = e.evaluate();
            } catch (Exception ex) {
                ex.printStackTrace();
                result = 0d;
            }
        }
    }

    /**
     * Returns the first variable whose name equals varName ignoring case, or null when none
     * matches; the match is cast unchecked to a Double variable.
     */
    private CalcVariable<Double> findCalcVarByName(final String varName, Collection<CalcVariable> variables) {
        return CollectionUtils.find(variables, new Predicate<CalcVariable>() {
            @Override
            public boolean evaluate(CalcVariable calcVariable) {
                return calcVariable.getVariableName().equalsIgnoreCase(varName);
            }
        });
    }

    /**
     * Builds the extra functions that formulas can call by name, each taking a fixed number of
     * arguments.
     */
    private ArrayList<Function> createCustomAlgebraFunctions() {
        ArrayList<Function> functions = new ArrayList<>();
        functions.add(new Function("factorial", 1) {
            @Override
            public double apply(double... doubles) {
                // factorial accepts only whole, non-negative arguments: 4 gives 1*2*3*4 = 24 and 0
                // gives 1, while 2.5 or -1 throw, which applyFormula turns into a result of 0.0.
                int arg = (int) doubles[0];
                if (arg != doubles[0]) {
                    throw new IllegalArgumentException("Operand for factorial has " +
                            "to be an integer");
                }
                if (arg < 0) {
                    throw new IllegalArgumentException("The operand of the factorial can not be less than zero");
                }
                double result = 1;
                for (int i = 1; i <= arg; i++) {
                    result *= i;
                }
                return result;
            }
        });
        functions.add(new Function("sqrtn", 2) {
            @Override
            public double apply(double... doubles) {
                // sqrtn(x, n) is the n-th root, taken as x to the power 1/n, e.g. sqrtn(27, 3) =
                // 3.
                return Math.pow(doubles[0], 1 / doubles[1]);
            }
        });
        functions.add(new Function("ln", 1) {
            @Override
            public double apply(double... doubles) {
                return Math.log(doubles[0]);
            }
        });
        functions.add(new Function("log", 2) {
            @Override
            public double apply(double... doubles) {
                // log(x, b) is the base-b logarithm by change of base, e.g. log(8, 2) = ln 8 / ln
                // 2 = 3.
                return Math.log(doubles[0]) / Math.log(doubles[1]);
            }
        });
        functions.add(new Function("lg", 1) {
            @Override
            public double apply(double... doubles) {
                return Math.log10(doubles[0]);
            }
        });
        functions.add(new Function("tg", 1) {
            @Override
            public double apply(double... doubles) {
                return Math.tan(doubles[0]);
            }
        });
        functions.add(new Function("ctg", 1) {
            @Override
            public double apply(double... doubles) {
                // Cotangent as the reciprocal of tan; cth, sec, csc, sech and csch below take the
                // reciprocal of their base function the same way, and where that function is zero
                // the double division gives infinity rather than throwing.
                return 1 / Math.tan(doubles[0]);
            }
        });
        functions.add(new Function("atg", 1) {
            @Override
            public double apply(double... doubles) {
                return Math.atan(doubles[0]);
            }
        });
        functions.add(new Function("actg", 1) {
            @Override
            public double apply(double... doubles) {
                // Arc-cotangent as pi/2 - atan(x), giving values between 0 and pi; for example
                // actg(1) = -pi/4 + pi/2 = pi/4.
                return Math.atan(-doubles[0]) + Math.PI / 2;
            }
        });
        functions.add(new Function("sh", 1) {
            @Override
            public double apply(double... doubles) {
                return Math.sinh(doubles[0]);
            }
        });
        functions.add(new Function("ch", 1) {
            @Override
            public double apply(double... doubles) {
                return Math.cosh(doubles[0]);
            }
        });
        functions.add(new Function("th", 1) {
            @Override
            public double apply(double... doubles) {
                return Math.tanh(doubles[0]);
            }
        });
        functions.add(new Function("cth", 1) {
            @Override
            public double apply(double... doubles) {
                return 1 / Math.tanh(doubles[0]);
            }
        });
        functions.add(new Function("sec", 1) {
            @Override
            public double apply(double... doubles) {
                return 1 / Math.cos(doubles[0]);
            }
        });
        functions.add(new Function("csc", 1) {
            @Override
            public double apply(double... doubles) {
                return 1 / Math.sin(doubles[0]);
            }
        });
        functions.add(new Function("sech", 1) {
            @Override
            public double apply(double... doubles) {
                return 1 / Math.cosh(doubles[0]);
            }
        });
        functions.add(new Function("csch", 1) {
            @Override
            public double apply(double... doubles) {
                return 1 / Math.sinh(doubles[0]);
            }
        });
        return functions;
    }

}
