// Stand-in for the app's backend, written from the app's calls (utils/HttpManager,
// utils/RestAuthService, utils/RestDataService); the real server cannot be had. This file answers
// getCalculateResult: it evaluates a segment of the data file the way the app's own engine does
// (utils/XmlDataService.getCalcResult, pojo/CalcCondition, pojo/CalcFormula, pojo/CalcVariable)
// and writes the reply RestDataService.deserializeCalcResult parses.
package com.LansaZa.ufapp.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.objecthunter.exp4j.Expression;
import net.objecthunter.exp4j.ExpressionBuilder;
import net.objecthunter.exp4j.function.Function;

import org.apache.commons.lang3.StringEscapeUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Calculator {

    /**
     * A variable: an input (number/severalof are numbers, oneof/switch text) or one of the
     * segment's variableData entries. result stays null until a formula sets it.
     */
    static final class Var {
        final String name;
        final boolean number;
        Object result;

        Var(String name, boolean number, Object result) {
            this.name = name;
            this.number = number;
            this.result = result;
        }
    }

    /**
     * One comparison of pojo/CalcExpression; op is one of == != < <= > >=.
     */
    static final class Expr {
        final String var, op, value;

        Expr(String var, String op, String value) {
            this.var = var;
            this.op = op;
            this.value = value;
        }
    }

    private final Gson gson;

    Calculator(Gson gson) {
        this.gson = gson;
    }

    /**
     * inputs: the sent inputFields [{name, type, value}]. Throws on data the app's engine would
     * also fail on (an unknown variable type, a formula for an undeclared variable, a bad
     * expression or control value).
     */
    String calculate(DataFile.Segment segment, JsonArray inputs, DataFile data) {
        List<Var> inputVars = new ArrayList<>();
        for (JsonElement e : inputs) {
            JsonObject f = e.getAsJsonObject();
            String type = f.get("type").getAsString();
            JsonElement v = f.get("value");
            boolean number = type.equals("number") || type.equals("severalof");
            Object value = v == null || v.isJsonNull() ? null : number ? (Object) v.getAsDouble() : v.getAsString();
            inputVars.add(new Var(f.get("name").getAsString(), number, value));
        }

        List<Var> extraVars = new ArrayList<>();
        for (JsonElement e : JsonParser.parseString(segment.variableData).getAsJsonArray()) {
            JsonObject o = e.getAsJsonObject();
            String type = o.get("type").getAsString();
            if (!type.equals("number") && !type.equals("text")) {
                throw new IllegalArgumentException("variable type " + type);
            }
            extraVars.add(new Var(o.get("name").getAsString(), type.equals("number"), null));
        }
        List<Var> allVars = new ArrayList<>(inputVars);
        allVars.addAll(extraVars);

        // Formulas in order; their conditions see the inputs only. A list that fails to parse
        // counts as empty, as in the app.
        List<JsonObject> formulas;
        List<List<List<Expr>>> formulaConditions = new ArrayList<>();
        try {
            formulas = objects(segment.computingVariables);
            for (JsonObject f : formulas) {
                formulaConditions.add(conditions(f.get("condition")));
                str(f, "name");
                str(f, "calc");
            }
        } catch (RuntimeException e) {
            formulas = new ArrayList<>();
        }
        for (int i = 0; i < formulas.size(); i++) {
            if (!holds(formulaConditions.get(i), inputVars)) continue;
            Var target = find(extraVars, str(formulas.get(i), "name"));
            if (target == null) throw new IllegalArgumentException("undeclared " + str(formulas.get(i), "name"));
            String calc = str(formulas.get(i), "calc");
            target.result = target.number ? (Object) evaluate(calc, allVars) : calc;
        }

        String response = firstText(segment.response, allVars);
        String estimate = firstText(segment.rating, allVars);

        // Every recommendation whose conditions hold; one bad entry loses the whole list, as in
        // XmlDataService.deserializeRecommendations. Texts are substituted after the choice.
        JsonArray texts = new JsonArray(), pdfs = new JsonArray(), inApp = new JsonArray(), links = new JsonArray();
        List<JsonElement> chosen = new ArrayList<>();
        List<JsonArray> targets = new ArrayList<>();
        List<List<List<Expr>>> recConditions = new ArrayList<>();
        try {
            for (JsonObject r : objects(segment.recomended)) {
                JsonElement c = r.get("condition");
                List<List<Expr>> conditions = c == null ? null : conditions(c.getAsJsonObject().get("condition"));
                switch (str(r, "type")) {
                    case "text":
                        chosen.add(r.get("text").getAsJsonPrimitive());
                        targets.add(texts);
                        break;
                    case "link":
                        chosen.add(link(str(r, "name"), str(r, "link")));
                        targets.add(links);
                        break;
                    case "pdf":
                        str(r, "file_name");
                        chosen.add(link(str(r, "name"), str(r, "file_name_origin")));
                        targets.add(pdfs);
                        break;
                    case "product":
                        JsonObject l = new JsonObject();
                        DataFile.Product linked = data.byBarcode(str(r, "product"));
                        l.addProperty("image", linked != null && linked.image != null ? linked.image : "");
                        l.addProperty("barcode", str(r, "product"));
                        // No segment in the file: -1, the app's "none chosen" (ProductActivity).
                        l.addProperty("segment", r.has("segment") ? r.get("segment").getAsInt() : -1);
                        l.addProperty("name", str(r, "title"));
                        l.addProperty("form", str(r, "form"));
                        l.addProperty("isCalc", r.get("isCalc").getAsInt());
                        l.addProperty("isDraft", r.get("isDraft").getAsInt());
                        l.add("fields", r.has("fields") ? r.get("fields").getAsJsonArray() : new JsonArray());
                        chosen.add(l);
                        targets.add(inApp);
                        break;
                    default:
                        continue;
                }
                recConditions.add(conditions);
            }
        } catch (RuntimeException e) {
            chosen.clear();
        }
        for (int i = 0; i < chosen.size(); i++) {
            if (!holds(recConditions.get(i), allVars)) continue;
            if (targets.get(i) == texts) {
                String text = substitute(StringEscapeUtils.unescapeXml(chosen.get(i).getAsString()), allVars);
                // The app unescapes the list, then each text once more.
                texts.add(StringEscapeUtils.escapeXml10(text));
            } else {
                targets.get(i).add(chosen.get(i));
            }
        }

        JsonObject out = new JsonObject();
        out.addProperty("response", StringEscapeUtils.escapeXml10(response));
        out.addProperty("estimate", StringEscapeUtils.escapeXml10(estimate));
        out.addProperty("recomended", StringEscapeUtils.escapeXml10(gson.toJson(texts)));
        out.addProperty("filelink", StringEscapeUtils.escapeXml10(gson.toJson(pdfs)));
        out.addProperty("internalLink", StringEscapeUtils.escapeXml10(gson.toJson(inApp)));
        out.addProperty("externalLink", StringEscapeUtils.escapeXml10(gson.toJson(links)));
        // Slashes escaped as "\/": the app's highlight filter looks for "&lt;\/span&gt;".
        return gson.toJson(out).replace("/", "\\/");
    }

    private static JsonObject link(String title, String link) {
        JsonObject o = new JsonObject();
        o.addProperty("title", title);
        o.addProperty("link", link);
        return o;
    }

    /**
     * Text of the first entry whose conditions hold against all variables, XML-unescaped twice
     * and with %vars% substituted, or "" when none holds or the list does not parse.
     */
    private String firstText(String json, List<Var> allVars) {
        List<JsonObject> entries;
        List<List<List<Expr>>> entryConditions = new ArrayList<>();
        try {
            entries = objects(json);
            for (JsonObject o : entries) {
                entryConditions.add(conditions(o.get("condition")));
                str(o, "text");
            }
        } catch (RuntimeException e) {
            return "";
        }
        for (int i = 0; i < entries.size(); i++) {
            if (holds(entryConditions.get(i), allVars)) {
                String text = StringEscapeUtils.unescapeXml(entries.get(i).get("text").getAsString());
                return substitute(StringEscapeUtils.unescapeXml(text), allVars);
            }
        }
        return "";
    }

    /**
     * As XmlDataService: each %name% found is replaced (replaceAll, the name read as a pattern) by
     * String.valueOf of the variable of exactly that name, e.g. "152.0"; unknown names stay.
     */
    private static String substitute(String text, List<Var> vars) {
        for (String name : findVariables(text)) {
            for (Var v : vars) {
                if (v.name.contentEquals(name)) {
                    text = text.replaceAll(name, String.valueOf(v.result));
                    break;
                }
            }
        }
        return text;
    }

    /**
     * CalcFormula.findVariablesInString: distinct %name% tokens in order of first appearance.
     */
    static List<String> findVariables(String text) {
        List<String> found = new ArrayList<>();
        Matcher m = Pattern.compile("^.*?(%.*?%).*?$", Pattern.MULTILINE | Pattern.CASE_INSENSITIVE).matcher(text);
        while (m.find()) {
            if (!found.contains(m.group(1))) found.add(m.group(1));
            m.region(m.end(1), text.length());
        }
        return found;
    }

    /**
     * CalcVariable.applyFormula for a number: each %name% becomes var0, var1, ... with the value
     * of the variable of that name (ignoring case), 0.0 when it is unknown or unset; an
     * evaluation error gives 0.0, a build error throws.
     */
    private static double evaluate(String calc, List<Var> vars) {
        List<String> names = findVariables(calc);
        Map<String, Double> values = new HashMap<>();
        for (int i = 0; i < names.size(); i++) {
            calc = calc.replace(names.get(i), "var" + i);
            Var v = find(vars, names.get(i));
            if (v != null && v.result != null && !(v.result instanceof Double)) {
                throw new IllegalArgumentException(names.get(i) + " is text");
            }
            values.put("var" + i, v != null && v.result != null ? (Double) v.result : 0d);
        }
        Expression e = new ExpressionBuilder(calc).functions(FUNCTIONS).variables(values.keySet()).build();
        for (Map.Entry<String, Double> entry : values.entrySet()) {
            e.setVariable(entry.getKey(), entry.getValue());
        }
        try {
            return e.evaluate();
        } catch (Exception ex) {
            return 0d;
        }
    }

    private static Var find(List<Var> vars, String name) {
        for (Var v : vars) {
            if (v.name.equalsIgnoreCase(name)) return v;
        }
        return null;
    }

    /**
     * Parses a "condition" array as XmlDataService.deserializeConditions, with its switch
     * fall-through: "larger" with another from_type goes on to "less", "less" with another
     * to_type to "range". null gives null (no conditions).
     */
    private static List<List<Expr>> conditions(JsonElement array) {
        if (array == null) return null;
        List<List<Expr>> list = new ArrayList<>();
        for (JsonElement e : array.getAsJsonArray()) {
            JsonObject c = e.getAsJsonObject();
            List<Expr> exprs = new ArrayList<>();
            if (c.has("equality")) {
                exprs.add(new Expr(str(c, "var"), c.get("equality").getAsInt() == 1 ? "==" : "!=", str(c, "value")));
            } else {
                String type = str(c, "type");
                boolean range = type.equals("range");
                if (type.equals("larger")) {
                    if (str(c, "from_type").equalsIgnoreCase(">=") || str(c, "from_type").equalsIgnoreCase(">")) {
                        exprs.add(new Expr(str(c, "var"), str(c, "from_type"), str(c, "from")));
                    } else {
                        type = "less";
                    }
                }
                if (type.equals("less")) {
                    if (str(c, "to_type").equalsIgnoreCase("<=") || str(c, "to_type").equalsIgnoreCase("<")) {
                        exprs.add(new Expr(str(c, "var"), str(c, "to_type"), str(c, "to")));
                    } else {
                        range = true;
                    }
                }
                if (range) {
                    exprs.add(new Expr(str(c, "var"), str(c, "from_type").equalsIgnoreCase(">=") ? ">=" : ">", str(c, "from")));
                    exprs.add(new Expr(str(c, "var"), str(c, "to_type").equalsIgnoreCase("<=") ? "<=" : "<", str(c, "to")));
                }
            }
            list.add(exprs);
        }
        return list;
    }

    private static String str(JsonObject o, String key) {
        if (!o.has(key) || o.get(key).isJsonNull()) throw new IllegalArgumentException("no " + key);
        return o.get(key).getAsString();
    }

    private static boolean holds(List<List<Expr>> conditions, List<Var> vars) {
        boolean ok = true;
        if (conditions != null) {
            for (List<Expr> c : conditions) ok &= holdsAll(c, vars);
        }
        return ok;
    }

    /**
     * CalcCondition.validateCondition(Collection<CalcVariable>): every expression is evaluated
     * (so a bad control value always throws); an unknown variable fails its expression; an unset
     * number is 0.0, unset text ""; ordering on text is false; text equality ignores case.
     */
    private static boolean holdsAll(List<Expr> exprs, List<Var> vars) {
        boolean ok = true;
        for (Expr x : exprs) {
            Var v = find(vars, x.var);
            boolean sat = false;
            if (v != null) {
                if (v.number) {
                    double a = v.result != null ? (Double) v.result : 0d, b = Double.parseDouble(x.value);
                    switch (x.op) {
                        case "==": sat = b == a; break;
                        case "!=": sat = b != a; break;
                        case "<": sat = a < b; break;
                        case "<=": sat = a <= b; break;
                        case ">": sat = a > b; break;
                        case ">=": sat = a >= b; break;
                    }
                } else {
                    String a = v.result != null ? (String) v.result : "";
                    if (x.op.equals("==")) sat = x.value.equalsIgnoreCase(a);
                    if (x.op.equals("!=")) sat = !x.value.equalsIgnoreCase(a);
                }
            }
            ok &= sat;
        }
        return ok;
    }

    /**
     * The objects of a JSON array text; throws when it is not one.
     */
    private static List<JsonObject> objects(String json) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : JsonParser.parseString(json).getAsJsonArray()) list.add(e.getAsJsonObject());
        return list;
    }

    /**
     * The extra functions of pojo/CalcVariable.
     */
    private static final List<Function> FUNCTIONS = Arrays.<Function>asList(
            new Function("factorial", 1) {
                @Override
                public double apply(double... d) {
                    int arg = (int) d[0];
                    if (arg != d[0]) throw new IllegalArgumentException("Operand for factorial has to be an integer");
                    if (arg < 0) throw new IllegalArgumentException("The operand of the factorial can not be less than zero");
                    double result = 1;
                    for (int i = 1; i <= arg; i++) result *= i;
                    return result;
                }
            },
            fn("sqrtn", 2), fn("ln", 1), fn("log", 2), fn("lg", 1), fn("tg", 1), fn("ctg", 1), fn("atg", 1),
            fn("actg", 1), fn("sh", 1), fn("ch", 1), fn("th", 1), fn("cth", 1), fn("sec", 1), fn("csc", 1),
            fn("sech", 1), fn("csch", 1));

    private static Function fn(final String name, int args) {
        return new Function(name, args) {
            @Override
            public double apply(double... d) {
                switch (name) {
                    case "sqrtn": return Math.pow(d[0], 1 / d[1]);
                    case "ln": return Math.log(d[0]);
                    case "log": return Math.log(d[0]) / Math.log(d[1]);
                    case "lg": return Math.log10(d[0]);
                    case "tg": return Math.tan(d[0]);
                    case "ctg": return 1 / Math.tan(d[0]);
                    case "atg": return Math.atan(d[0]);
                    case "actg": return Math.atan(-d[0]) + Math.PI / 2;
                    case "sh": return Math.sinh(d[0]);
                    case "ch": return Math.cosh(d[0]);
                    case "th": return Math.tanh(d[0]);
                    case "cth": return 1 / Math.tanh(d[0]);
                    case "sec": return 1 / Math.cos(d[0]);
                    case "csc": return 1 / Math.sin(d[0]);
                    case "sech": return 1 / Math.cosh(d[0]);
                    default: return 1 / Math.sinh(d[0]);
                }
            }
        };
    }
}
