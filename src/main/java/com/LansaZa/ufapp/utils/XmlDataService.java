/*
 * Serves medicine cards, about and contacts text, and calculator results from one XML document.
 * The document is parsed with Simple XML into a static XmlDataSource, loaded lazily by the first
 * data method that needs it, with the saved copy in internal storage tried before the bundled
 * asset. Each product record becomes a MedicineCard, and each segment's embedded JSON strings are
 * parsed with org.json into input fields, extra variables, formulas, responses, estimates and
 * recommendations. getCalcResult then takes a segment built this way, with the user's entered
 * fields, runs its formulas in order, and picks the matching response, estimate and
 * recommendations, filling variable values into their text. The remaining interface methods return
 * null or false without reading the data.
 */
package com.LansaZa.ufapp.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.support.annotation.Nullable;

import com.LansaZa.ufapp.impls.CalcInputFieldBase;
import com.LansaZa.ufapp.impls.ICalcSegment;
import com.LansaZa.ufapp.impls.IDataService;
import com.LansaZa.ufapp.pojo.AboutOrContactsContent;
import com.LansaZa.ufapp.pojo.CalcCondition;
import com.LansaZa.ufapp.pojo.CalcEstimate;
import com.LansaZa.ufapp.pojo.CalcExpression;
import com.LansaZa.ufapp.pojo.CalcExpressionType;
import com.LansaZa.ufapp.pojo.CalcFormula;
import com.LansaZa.ufapp.pojo.CalcInputField;
import com.LansaZa.ufapp.pojo.CalcInputType;
import com.LansaZa.ufapp.pojo.CalcRecommendationInAppLink;
import com.LansaZa.ufapp.pojo.CalcRecommendationPdfLink;
import com.LansaZa.ufapp.pojo.CalcRecommendationText;
import com.LansaZa.ufapp.pojo.CalcRecommendationWebLink;
import com.LansaZa.ufapp.pojo.CalcResponse;
import com.LansaZa.ufapp.pojo.CalcResult;
import com.LansaZa.ufapp.pojo.CalcSegment;
import com.LansaZa.ufapp.pojo.CalcVariable;
import com.LansaZa.ufapp.pojo.CalcVariableType;
import com.LansaZa.ufapp.pojo.Description;
import com.LansaZa.ufapp.pojo.Feedback;
import com.LansaZa.ufapp.pojo.Geoinformation;
import com.LansaZa.ufapp.pojo.MedicineCard;
import com.LansaZa.ufapp.pojo.Telemetry;
import com.LansaZa.ufapp.pojo.XmlDataSource;
import com.LansaZa.ufapp.pojo.XmlInfo;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.Predicate;
import org.apache.commons.collections4.Transformer;
import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

/**
 * Implements IDataService from local XML alone; every method returns its result directly rather
 * than through the listener argument.
 */
class XmlDataService implements IDataService {

    /**
     * The parsed document, shared by all instances and, once set, never cleared by this class. It
     * stays null until initDataSource succeeds, and each data method tests it first so parsing
     * happens at most once per successful load.
     */
    private static XmlDataSource xmlDataSource;

    /**
     * Fills xmlDataSource and reports whether it succeeded. It returns true as soon as the saved
     * copy parses, otherwise falls back to the asset, and returns false only when both fail, in
     * which case every caller returns null. A parse error in the saved copy is printed and
     * swallowed, so a corrupt saved file cannot block the asset fallback.
     */
    private boolean initDataSource(Context context) {
        boolean result = false;

        // Name of the XML file bundled in the app's assets, read only when no readable saved copy
        // exists.
        String source = "datav12.09.2016.xml";

        // One Persister serves both load attempts.
        Serializer serializer = new Persister();

        // try load from internal storage
        String savedXmlData = FileManager.current().readXml(context);
        // A null string from readXml skips straight to the asset.
        if (savedXmlData != null) {
            try {
                InputStream inXml = new ByteArrayInputStream(savedXmlData.getBytes());
                xmlDataSource = serializer.read(XmlDataSource.class, inXml);
                inXml.close();
                // Set only after read returns without throwing, so a failed parse leaves result
                // false and falls through to the asset.
                result = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (result) {
            return true;
        }

        // try load from assets
        AssetManager assetMgr = context.getAssets();
        try {
            // Reached only when the saved copy is missing or failed to parse.
            InputStream inXml = assetMgr.open(source);
            xmlDataSource = serializer.read(XmlDataSource.class, inXml );
            inXml.close();
            result = true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Finds the first product whose barcode equals the given one ignoring case, drafts included,
     * and maps it to a card. Returns null when the data cannot be loaded or no barcode matches,
     * because productToMedicineCard maps a null product to null.
     */
    @Override
    public MedicineCard getMedicineCard(Context context, final String barcode, DataManager.GetMedicineCardListener medicineCardListener) {
        MedicineCard medicineCard = null;
        // The || short-circuits: initDataSource runs only while nothing is loaded yet, and a
        // failed load leaves the card null.
        if (xmlDataSource != null || initDataSource(context)) {
            // CollectionUtils.find returns the first match or null; with two products sharing a
            // barcode, the earlier one in the list wins.
            XmlDataSource.Product product = CollectionUtils.find(xmlDataSource.getProductList(), new Predicate<XmlDataSource.Product>() {
                @Override
                public boolean evaluate(XmlDataSource.Product product) {
                    return product.getBarcode().equalsIgnoreCase(barcode);
                }
            });
            medicineCard = productToMedicineCard(product);
        }
        return medicineCard;
    }

    /**
     * Same lookup and mapping as getMedicineCard: a case-insensitive barcode match, drafts
     * included, null when nothing loads or matches.
     */
    @Nullable
    @Override
    public MedicineCard getProductCard(Context context,final String barcode, @Nullable DataManager.GetMedicineCardListener medicineCardListener) {
        MedicineCard medicineCard = null;
        if (xmlDataSource != null || initDataSource(context)) {
            XmlDataSource.Product product = CollectionUtils.find(xmlDataSource.getProductList(), new Predicate<XmlDataSource.Product>() {
                @Override
                public boolean evaluate(XmlDataSource.Product product) {
                    return product.getBarcode().equalsIgnoreCase(barcode);
                }
            });
            medicineCard = productToMedicineCard(product);
        }
        return medicineCard;
    }

    /**
     * Builds a card for every product whose draft flag is not 1, keeping the product list's order.
     * Returns null rather than an empty list when the data cannot be loaded, so a caller can tell
     * a load failure from an empty catalog.
     */
    @Override
    public List<MedicineCard> getMedicineCatalog(Context context, DataManager.GetMedicineCatalogListener medicineCatalogListener) {
        List<MedicineCard> mcList = null;
        if (xmlDataSource != null || initDataSource(context)) {
            mcList = new ArrayList<>();
            for (XmlDataSource.Product product : xmlDataSource.getProductList()) {
                // Only a draft value of exactly 1 excludes a product; values such as 0 or 2 are
                // listed.
                if (product.getDraft() != 1) {
                    MedicineCard mc = productToMedicineCard(product);
                    mcList.add(mc);
                }
            }
        }
        return mcList;
    }

    /**
     * Copies the about section's title and HTML description into a new object on each call; null
     * only when the data cannot be loaded.
     */
    @Nullable
    @Override
    public AboutOrContactsContent getAboutContent(Context context, @Nullable DataManager.GetAboutOrContactsListener aboutOrContactsListener) {
        AboutOrContactsContent aocc = null;
        if (xmlDataSource != null || initDataSource(context)) {
            aocc = new AboutOrContactsContent();
            aocc.setTitle(xmlDataSource.getAbout().getTitle());
            aocc.setDescription(xmlDataSource.getAbout().getDescriptionHtml());
        }
        return aocc;
    }

    /**
     * Same as getAboutContent but reads the contacts section.
     */
    @Nullable
    @Override
    public AboutOrContactsContent getContactsContent(Context context, @Nullable DataManager.GetAboutOrContactsListener aboutOrContactsListener) {
        AboutOrContactsContent aocc = null;
        if (xmlDataSource != null || initDataSource(context)) {
            aocc = new AboutOrContactsContent();
            aocc.setTitle(xmlDataSource.getContacts().getTitle());
            aocc.setDescription(xmlDataSource.getContacts().getDescriptionHtml());
        }
        return aocc;
    }

    /**
     * Evaluates one calculator segment. It turns valid input fields into variables, runs the
     * segment's formulas in list order to fill its additional variables, then keeps the first
     * response and first estimate whose conditions all hold and every recommendation whose
     * conditions all hold, substituting variable values into their text. It works from the segment
     * alone and does not touch xmlDataSource.
     */
    @Override
    @Nullable
    @SuppressWarnings("unchecked")
    public CalcResult getCalcResult(Context context, final ICalcSegment calcSegment,
                                    String productId, @Nullable DataManager.GetCalcResultListener calcResultListener) {
        // get variables from entered input fields
        Collection<CalcVariable> varsFromInput = CollectionUtils.collect(calcSegment.getInputFields(), new Transformer<CalcInputFieldBase, CalcVariable>() {
            @Override
            public CalcVariable transform(CalcInputFieldBase calcInputField) {
                // An invalid field maps to null instead of being dropped, so varsFromInput has one
                // entry per field and may hold nulls; the later predicates test for null for this
                // reason.
                CalcVariable v = null;
                if (calcInputField.isValid()) {
                    // NUMBER and MANY_OF_MANY fields both yield a numeric variable; every other
                    // input type yields a text variable.
                    if (calcInputField.getInputType() == CalcInputType.NUMBER
                            || calcInputField.getInputType() == CalcInputType.MANY_OF_MANY) {
                        v = new CalcVariable<Double>();
                        v.setType(CalcVariableType.NUMBER);
                    } else {
                        v = new CalcVariable<String>();
                        v.setType(CalcVariableType.TEXT);
                    }
                    if (calcInputField.getInputType() == CalcInputType.MANY_OF_MANY) {
                        // A several-of list stores the combined value from calculateInputResult,
                        // which only the concrete ManyOfManyList has, hence the cast.
                        v.setResult(((CalcInputField.ManyOfManyList) calcInputField).calculateInputResult());
                    } else {
                        v.setResult(calcInputField.getInputResult());
                    }
                    v.setVariableName(calcInputField.getVariableName());
                }
                return v;
            }
        });

        // additional variables that we will calculate
        Collection<CalcVariable> additionalVars = calcSegment.getCalcAdditionalVariables();
        // union returns a new collection holding the same variable objects, so any change
        // applyFormula makes to an additional variable is seen through allVars by later formulas
        // and by the conditions checked further down.
        Collection<CalcVariable> allVars = CollectionUtils.union(varsFromInput, additionalVars);

        // calculate additional variables
        if (calcSegment.getCalcFormulas() != null) {
            // Formulas run in list order, so each one sees the additional variables as the earlier
            // formulas left them.
            for (final CalcFormula formula : calcSegment.getCalcFormulas()) {
                boolean conditionTrue = true;
                Collection<CalcCondition> conditions = formula.getConditions();
                if (conditions != null) {
                    for (CalcCondition condition : conditions) {
                        // &= evaluates every condition without stopping early; the formula runs
                        // only when all hold, and with no conditions it always runs. Formula
                        // conditions are checked against the input variables only, whereas
                        // responses, estimates and recommendations are checked against allVars,
                        // computed variables included.
                        conditionTrue &= condition.validateCondition(varsFromInput);
                    }
                }
                if (conditionTrue) {
                    // The target is the first additional variable whose name equals the formula's
                    // variable name ignoring case; the data is expected to declare it, since
                    // applyFormula is called on it directly.
                    CalcVariable varToCalculate = CollectionUtils.find(additionalVars, new Predicate<CalcVariable>() {
                        @Override
                        public boolean evaluate(CalcVariable calcVariable) {
                            return calcVariable.getVariableName().equalsIgnoreCase(formula.getVariableName());
                        }
                    });
                    if (formula.getVariablesInFormula().size() > 0) {
                        // Passes only the variables the formula names, matched ignoring case, and
                        // skips the null entries left by invalid fields. Example: names [weight,
                        // dose] over allVars {weight, age, dose} pass weight and dose.
                        Collection<CalcVariable> vars = CollectionUtils.select(allVars, new Predicate<CalcVariable>() {
                            @Override
                            public boolean evaluate(CalcVariable calcVariable) {
                                if (calcVariable != null) {
                                    for (String f : formula.getVariablesInFormula()) {
                                        if (f.equalsIgnoreCase(calcVariable.getVariableName())) {
                                            return true;
                                        }
                                    }
                                }
                                return false;
                            }
                        });
                        varToCalculate.applyFormula(formula, vars);

                    } else {
                        // A formula that names no variables is given null instead of an empty
                        // collection.
                        varToCalculate.applyFormula(formula, null);
                    }
                }
            }
        }

        // The first response whose conditions all hold wins, so the data's order decides between
        // overlapping responses; one with no conditions matches anything and serves as a fallback
        // when placed last. Example: [A if x > 5, B unconditional] with x = 3 picks B.
        CalcResponse calcResponse = CollectionUtils.find(calcSegment.getCalcResponses(), new Predicate<CalcResponse>() {
            @Override
            public boolean evaluate(CalcResponse calcResponse) {
                boolean conditionTrue = true;
                if (calcResponse.getConditions() != null) {
                    for (CalcCondition condition : calcResponse.getConditions()) {
                        conditionTrue &= condition.validateCondition(allVars);
                    }
                }
                return conditionTrue;
            }
        });
        // No matching response yields an empty string; a match whose content is null yields null.
        String responseContent = calcResponse != null ? calcResponse.getContent() : "";
        if (calcResponse != null && calcResponse.getContent() != null) {
            String content = StringEscapeUtils.unescapeXml(calcResponse.getContent());
            // Each variable name found in the text is looked up by exact, case-sensitive name,
            // unlike the case-insensitive matching used for formulas.
            Collection<String> varsInText = CalcFormula.findVariablesInString(content);
            for (final String varInText : varsInText) {
                CalcVariable var = CollectionUtils.find(allVars, new Predicate<CalcVariable>() {
                    @Override
                    public boolean evaluate(CalcVariable calcVariable) {
                        return calcVariable != null
                                ? calcVariable.getVariableName().contentEquals(varInText)
                                : false;
                    }
                });
                if (var != null) {
                    // replaceAll treats the name as a regular expression and replaces every
                    // occurrence with the value as text; a variable whose result is null is
                    // written as the word null.
                    content = content.replaceAll(varInText, String.valueOf(var.getResult()));
                }
            }
            // The segment's own response keeps its %variables%, so a later call on the same
            // segment substitutes them again.
            responseContent = content;
        }

        // Estimate selection mirrors the response: the first estimate whose conditions all hold
        // against allVars, then the same substitution of variable names.
        CalcEstimate calcEstimate = CollectionUtils.find(calcSegment.getCalcEstimates(), new Predicate<CalcEstimate>() {
            @Override
            public boolean evaluate(CalcEstimate calcEstimate) {
                boolean conditionTrue = true;
                if (calcEstimate.getConditions() != null) {
                    for (CalcCondition condition : calcEstimate.getConditions()) {
                        conditionTrue &= condition.validateCondition(allVars);
                    }
                }
                return conditionTrue;
            }
        });
        // As with the response, no match gives an empty string and a match with null content gives
        // null.
        String estimateContent = calcEstimate != null ? calcEstimate.getContent() : "";
        if (calcEstimate != null && calcEstimate.getContent() != null) {
            String content = StringEscapeUtils.unescapeXml(calcEstimate.getContent());
            Collection<String> varsInText = CalcFormula.findVariablesInString(content);
            for (final String varInText : varsInText) {
                CalcVariable var = CollectionUtils.find(allVars, new Predicate<CalcVariable>() {
                    @Override
                    public boolean evaluate(CalcVariable calcVariable) {
                        return calcVariable != null
                                ? calcVariable.getVariableName().contentEquals(varInText)
                                : false;
                    }
                });
                if (var != null) {
                    content = content.replaceAll(varInText, String.valueOf(var.getResult()));
                }
            }
            // As with the response, the segment's estimate is left unchanged.
            estimateContent = content;
        }

        // Recommendations are filtered rather than searched: every in-app link whose conditions
        // all hold is kept, in data order.
        Collection<CalcRecommendationInAppLink> validInAppLinks = CollectionUtils.select(calcSegment.getCalcRecommendationInAppLinks(), new Predicate<CalcRecommendationInAppLink>() {
            @Override
            public boolean evaluate(CalcRecommendationInAppLink calcRecommendationInAppLink) {
                boolean conditionTrue = true;
                if (calcRecommendationInAppLink.getConditions() != null) {
                    for (CalcCondition condition : calcRecommendationInAppLink.getConditions()) {
                        conditionTrue &= condition.validateCondition(allVars);
                    }
                }
                return conditionTrue;
            }
        });
        // Copies form, title, barcode, target segment id and the variable names to copy into the
        // result type.
        Collection<CalcResult.InAppLink> inAppLinks = CollectionUtils.collect(validInAppLinks, new Transformer<CalcRecommendationInAppLink, CalcResult.InAppLink>() {
            @Override
            public CalcResult.InAppLink transform(CalcRecommendationInAppLink calcRecommendationInAppLink) {
                CalcResult.InAppLink inAppLink = new CalcResult.InAppLink();
                inAppLink.setProductMedicineForm(calcRecommendationInAppLink.getProductMedicineForm());
                inAppLink.setProductTitle(calcRecommendationInAppLink.getProductTitle());
                inAppLink.setProductBarcode(calcRecommendationInAppLink.getProductBarcode());
                inAppLink.setSelectedSegmentId(calcRecommendationInAppLink.getSelectedSegmentId());
                inAppLink.setVariablesToCopy(calcRecommendationInAppLink.getVariablesToCopy());
                return inAppLink;
            }
        });
        // PDF links are filtered the same way, each kept when all its conditions hold.
        Collection<CalcRecommendationPdfLink> validPdfLinks = CollectionUtils.select(calcSegment.getCalcRecommendationPdfLinks(), new Predicate<CalcRecommendationPdfLink>() {
            @Override
            public boolean evaluate(CalcRecommendationPdfLink calcRecommendationPdfLink) {
                boolean conditionTrue = true;
                if (calcRecommendationPdfLink.getConditions() != null) {
                    for (CalcCondition condition : calcRecommendationPdfLink.getConditions()) {
                        conditionTrue &= condition.validateCondition(allVars);
                    }
                }
                return conditionTrue;
            }
        });
        // pdfUrl comes from the link's url, which deserializeRecommendations read from
        // file_name_origin; the stored file name is not copied into the result.
        Collection<CalcResult.RecommendationPdf> pdfLinks = CollectionUtils.collect(validPdfLinks, new Transformer<CalcRecommendationPdfLink, CalcResult.RecommendationPdf>() {
            @Override
            public CalcResult.RecommendationPdf transform(CalcRecommendationPdfLink calcRecommendationPdfLink) {
                CalcResult.RecommendationPdf pdf = new CalcResult.RecommendationPdf();
                pdf.setTitle(calcRecommendationPdfLink.getTitle());
                pdf.setPdfUrl(calcRecommendationPdfLink.getUrl());
                return pdf;
            }
        });
        // Web links are filtered by the same all-conditions rule.
        Collection<CalcRecommendationWebLink> validWebLinks = CollectionUtils.select(calcSegment.getCalcRecommendationWebLinks(), new Predicate<CalcRecommendationWebLink>() {
            @Override
            public boolean evaluate(CalcRecommendationWebLink calcRecommendationWebLink) {
                boolean conditionTrue = true;
                if (calcRecommendationWebLink.getConditions() != null) {
                    for (CalcCondition condition : calcRecommendationWebLink.getConditions()) {
                        conditionTrue &= condition.validateCondition(allVars);
                    }
                }
                return conditionTrue;
            }
        });
        Collection<CalcResult.WebLink> webLinks = CollectionUtils.collect(validWebLinks, new Transformer<CalcRecommendationWebLink, CalcResult.WebLink>() {
            @Override
            public CalcResult.WebLink transform(CalcRecommendationWebLink calcRecommendationWebLink) {
                CalcResult.WebLink webLink = new CalcResult.WebLink();
                webLink.setTitle(calcRecommendationWebLink.getTitle());
                webLink.setUrl(calcRecommendationWebLink.getUrl());
                return webLink;
            }
        });
        // Text recommendations are filtered by the same rule before substitution.
        Collection<CalcRecommendationText> validRecommendationTexts = CollectionUtils.select(calcSegment.getCalcRecommendationTexts(), new Predicate<CalcRecommendationText>() {
            @Override
            public boolean evaluate(CalcRecommendationText calcRecommendationText) {
                boolean conditionTrue = true;
                if (calcRecommendationText.getConditions() != null) {
                    for (CalcCondition condition : calcRecommendationText.getConditions()) {
                        conditionTrue &= condition.validateCondition(allVars);
                    }
                }
                return conditionTrue;
            }
        });
        Collection<String> recommendationTexts = CollectionUtils.collect(validRecommendationTexts, new Transformer<CalcRecommendationText, String>() {
            @Override
            public String transform(CalcRecommendationText calcRecommendationText) {
                // Each kept text gets the same unescaping and variable substitution as the
                // response; a null text stays null and is still added to the list.
                String text = StringEscapeUtils.unescapeXml(calcRecommendationText.getText());
                if (text != null) {
                    Collection<String> varsInText = CalcFormula.findVariablesInString(text);
                    for (final String varInText : varsInText) {
                        CalcVariable var = CollectionUtils.find(allVars, new Predicate<CalcVariable>() {
                            @Override
                            public boolean evaluate(CalcVariable calcVariable) {
                                return calcVariable != null
                                        ? calcVariable.getVariableName().contentEquals(varInText)
                                        : false;
                            }
                        });
                        if (var != null) {
                            text = text.replaceAll(varInText, String.valueOf(var.getResult()));
                        }
                    }
                }
                return text;
            }
        });

        // The four recommendation lists are new ArrayLists, empty when nothing matched.
        CalcResult calcResult = new CalcResult();
        calcResult.setResponse(responseContent);
        calcResult.setEstimate(estimateContent);
        calcResult.setRecommendationInAppLinks(new ArrayList<>(inAppLinks));
        calcResult.setRecommendationPdfs(new ArrayList<>(pdfLinks));
        calcResult.setRecommendationWebLinks(new ArrayList<>(webLinks));
        calcResult.setRecommendationTexts(new ArrayList<>(recommendationTexts));
        return calcResult;
    }

    @Nullable
    @Override
    public XmlInfo getXmlInfo(Context context, @Nullable DataManager.XmlInfoListener XmlInfoListener) {
        return null;
    }

    @Nullable
    @Override
    public String getXml(String url, @Nullable DataManager.XmlListener XmlListener) {
        return null;
    }

    @Nullable
    @Override
    public Geoinformation getGeoInformation(@Nullable DataManager.GetGeoInformationListener getInformationListener) {
        return null;
    }

    @Nullable
    @Override
    public boolean sendStatistics(Context context, Telemetry telemetry, @Nullable DataManager.SendStatisticsListener sendStatisticsListener) {
        return false;
    }

    @Override
    public boolean sendFeedback(Context context, Feedback feedback, @Nullable DataManager.SendFeedbackListener sendFeedbackListener) {
        return false;
    }

    @Override
    public boolean sendFirebaseToken(Context context, String firebaseToken, @Nullable DataManager.SendFirebaseTokenListener sendFirebaseTokenListener) {
        return false;
    }

    /**
     * Maps one XML product to a card, parsing its JSON-encoded fields; a null product gives null
     * so lookups with no match fall through. JSON errors are printed and lose only the part being
     * parsed: the images in the first block, or one list of one segment.
     */
    @SuppressWarnings("ConstantConditions")
    private MedicineCard productToMedicineCard(XmlDataSource.Product product) {
        if (product == null) {
            return null;
        }
        MedicineCard mc = new MedicineCard();
        mc.setId(product.getId());
        try {
            // Flags are stored as integers and only 1 counts as true.
            mc.setIsDraft(product.getDraft() == 1);
            mc.setHeroImageUrl(product.getHeroImageUrl());
            mc.setTitle(product.getName());
            mc.setBarcode(product.getBarcode());
            mc.setForm(product.getDrugForm());
            mc.setHasCalculator(product.getCalculator() == 1);
            // Null entries are dropped from analog names and barcodes, and the filtered result is
            // copied into a new ArrayList.
            mc.setAnalogNames(new ArrayList<>(CollectionUtils.select(product.getAnalogNames(), new Predicate<String>() {
                @Override
                public boolean evaluate(String s) {
                    return s != null;
                }
            })));
            mc.setAnalogBarcodes(new ArrayList<>(CollectionUtils.select(product.getAnalogBarcodes(), new Predicate<String>() {
                @Override
                public boolean evaluate(String s) {
                    return s != null;
                }
            })));

            // imagesJson is expected to hold a JSON array of strings, e.g. ["a.png","b.png"] gives
            // two URLs. A parse error leaves the image list unset, while the fields already set
            // above remain on the card.
            JSONArray ja = (JSONArray) new JSONTokener(product.getImagesJson()).nextValue();
            List<String> images = new ArrayList<>();
            for (int i = 0; i < ja.length(); i++) {
                images.add(ja.getString(i));
            }
            mc.setImagesUrls(images);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ArrayList<Description> descriptions = new ArrayList<>();
        // Descriptions keep the data's order; sortOrder is passed along unchanged and no sorting
        // happens here.
        for (XmlDataSource.DrugDescription descr : product.getDrugDescriptionList()) {
            descriptions.add(new Description(descr.getTitle(), descr.getContentHtml(), descr.getSortOrder()));
        }
        mc.setDescription(descriptions);

        List<ICalcSegment> segments = new ArrayList<>();
        // Every segment is added even when all its JSON strings fail to parse; each block below
        // has its own try, so one malformed string leaves only that part unset.
        for (XmlDataSource.Segment seg : product.getSegmentList()) {
            CalcSegment segment = new CalcSegment();
            segment.setId(seg.getId());
            segment.setName(seg.getName());
            try {
                // deserialize input fields
                JSONArray inputFieldsArray = (JSONArray) new JSONTokener(seg.getInputFieldsJson()).nextValue();
                List<CalcInputFieldBase> inputFields = new ArrayList<>();
                // A JSONException from any one field ends the loop before setCalcInputFields, so
                // the segment gets no input fields at all, not just one fewer.
                for (int i = 0; i < inputFieldsArray.length(); i++) {
                    // A field type that deserializeInputField does not know makes it return null,
                    // and the field is left out.
                    CalcInputFieldBase inputField = deserializeInputField(inputFieldsArray.getJSONObject(i), segment);
                    if (inputField != null)
                        inputFields.add(inputField);
                }
                segment.setCalcInputFields(inputFields);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                //deserialize additional variables (if any)
                JSONArray addlVariableArray = (JSONArray) new JSONTokener(seg.getVariableDataJson()).nextValue();
                ArrayList<CalcVariable> addlVars = new ArrayList<>();
                for (int i = 0; i < addlVariableArray.length(); i++) {
                    CalcVariable addlVar = deserializeAdditionalVariable(addlVariableArray.getJSONObject(i));
                    addlVars.add(addlVar);
                }
                segment.setCalcAdditionalVariables(addlVars);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                //deserialize calculating formulas (if any)
                JSONArray computingArray = (JSONArray) new JSONTokener(seg.getComputingVariablesJson()).nextValue();
                ArrayList<CalcFormula> calcFormulas = new ArrayList<>();
                for (int i = 0; i < computingArray.length(); i++) {
                    CalcFormula calcFormula = deserializeCalcFormula(computingArray.getJSONObject(i));
                    calcFormulas.add(calcFormula);
                }
                segment.setCalcFormulas(calcFormulas);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                // deserialize calculator responses
                JSONArray calcResponsesArray = (JSONArray) new JSONTokener(seg.getResponseJson()).nextValue();
                ArrayList<CalcResponse> calcResponses = new ArrayList<>();
                for (int i = 0; i < calcResponsesArray.length(); i++) {
                    CalcResponse cr = deserializeCalcResponse(calcResponsesArray.getJSONObject(i));
                    calcResponses.add(cr);
                }
                segment.setCalcResponses(calcResponses);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                // deserialize calculator ratings (if any)
                JSONArray calcEstimatesArray = (JSONArray) new JSONTokener(seg.getRatingJson()).nextValue();
                ArrayList<CalcEstimate> calcEstimates = new ArrayList<>();
                for (int i = 0; i < calcEstimatesArray.length(); i++) {
                    CalcEstimate ce = deserializeCalcEstimate(calcEstimatesArray.getJSONObject(i));
                    calcEstimates.add(ce);
                }
                segment.setCalcEstimates(calcEstimates);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try{
                // deserialize calculator recommendations (if any)
                JSONArray calcRecommendationsArray = (JSONArray) new JSONTokener(seg.getRecommendedJson()).nextValue();
                // If any recommendation throws, none of the four recommendation lists is set on
                // this segment, because the setters run after the loop.
                deserializeRecommendations(segment, calcRecommendationsArray);
            } catch (JSONException e){
                e.printStackTrace();
            }

            segments.add(segment);
        }
        mc.setCalcSegments(segments);
        return mc;
    }

    /**
     * Sorts a mixed recommendation array by its type key into four lists, keeping order within
     * each, and sets all four on the segment, empty when none of that type exist. Types other than
     * text, product, link and pdf are skipped silently; a missing required key throws and aborts
     * the whole array.
     */
    private void deserializeRecommendations(CalcSegment segment, JSONArray calcRecommendationsArray) throws JSONException {
        ArrayList<CalcRecommendationText> calcRecommendationTexts = new ArrayList<>();
        ArrayList<CalcRecommendationWebLink> calcRecommendationWebLinks = new ArrayList<>();
        ArrayList<CalcRecommendationPdfLink> calcRecommendationPdfLinks = new ArrayList<>();
        ArrayList<CalcRecommendationInAppLink> calcRecommendationInAppLinks = new ArrayList<>();

        for(int i = 0; i < calcRecommendationsArray.length(); i++){
            JSONObject jObj = calcRecommendationsArray.getJSONObject(i);
            String recommendationType = jObj.getString("type");
            switch (recommendationType){
                case "text":{
                    CalcRecommendationText crt = new CalcRecommendationText();
                    if (jObj.has("condition")){
                        crt.setConditions(deserializeConditions(jObj.getJSONObject("condition")));
                    }
                    crt.setText(jObj.getString("text"));
                    calcRecommendationTexts.add(crt);
                    break;
                }
                case "product":{
                    CalcRecommendationInAppLink crial = new CalcRecommendationInAppLink();
                    if (jObj.has("condition")){
                        crial.setConditions(deserializeConditions(jObj.getJSONObject("condition")));
                    }
                    crial.setProductTitle(jObj.getString("title"));
                    // The linked product is identified by the barcode under key product.
                    crial.setProductBarcode(jObj.getString("product"));
                    crial.setProductMedicineForm(jObj.getString("form"));
                    // isDraft and isCalc are required integers, and only 1 means true.
                    crial.setIsDraft(jObj.getInt("isDraft") == 1);
                    crial.setHasCalculator(jObj.getInt("isCalc") == 1);
                    // segment and fields are optional; when absent, the link's target segment and
                    // variables to copy are left unset.
                    if (jObj.has("segment")) {
                        crial.setSelectedSegmentId(jObj.getInt("segment"));
                    }
                    if (jObj.has("fields")){
                        JSONArray fieldsJArray = jObj.getJSONArray("fields");
                        ArrayList<String> vars = new ArrayList<>();
                        for(int j = 0; j < fieldsJArray.length(); j++){
                            vars.add(fieldsJArray.getString(j));
                        }
                        crial.setVariablesToCopy(vars);
                    }
                    calcRecommendationInAppLinks.add(crial);
                    break;
                }
                case "link":{
                    CalcRecommendationWebLink crwl = new CalcRecommendationWebLink();
                    if (jObj.has("condition")){
                        crwl.setConditions(deserializeConditions(jObj.getJSONObject("condition")));
                    }
                    crwl.setTitle(jObj.getString("name"));
                    crwl.setUrl(jObj.getString("link"));
                    calcRecommendationWebLinks.add(crwl);
                    break;
                }
                case "pdf":{
                    CalcRecommendationPdfLink crpdfl = new CalcRecommendationPdfLink();
                    if (jObj.has("condition")){
                        crpdfl.setConditions(deserializeConditions(jObj.getJSONObject("condition")));
                    }
                    crpdfl.setTitle(jObj.getString("name"));
                    // file_name is stored as the file name and file_name_origin as the url that
                    // getCalcResult passes on as the PDF address.
                    crpdfl.setFileName(jObj.getString("file_name"));
                    crpdfl.setUrl(jObj.getString("file_name_origin"));
                    calcRecommendationPdfLinks.add(crpdfl);
                    break;
                }
            }
        }

        segment.setCalcRecommendationInAppLinks(calcRecommendationInAppLinks);
        segment.setCalcRecommendationPdfLinks(calcRecommendationPdfLinks);
        segment.setCalcRecommendationTexts(calcRecommendationTexts);
        segment.setCalcRecommendationWebLinks(calcRecommendationWebLinks);
    }

    /**
     * Reads the estimate text, XML-unescaped, and its optional conditions; deserializeConditions
     * receives the whole object because it reads the condition array itself.
     */
    private CalcEstimate deserializeCalcEstimate(JSONObject jsonObject) throws JSONException {
        CalcEstimate ce = new CalcEstimate();
        ce.setContent(StringEscapeUtils.unescapeXml(jsonObject.getString("text")));
        if (jsonObject.has("condition")) {
            ce.setConditions(deserializeConditions(jsonObject));
        }
        return ce;
    }

    /**
     * Same shape as an estimate: unescaped text plus optional conditions read from the whole
     * object.
     */
    private CalcResponse deserializeCalcResponse(JSONObject jsonObject) throws JSONException {
        CalcResponse cr = new CalcResponse();
        cr.setContent(StringEscapeUtils.unescapeXml(jsonObject.getString("text")));
        if (jsonObject.has("condition")) {
            cr.setConditions(deserializeConditions(jsonObject));
        }
        return cr;
    }

    /**
     * name is the additional variable the formula assigns and calc is the formula text; conditions
     * are optional and decide whether the formula runs.
     */
    private CalcFormula deserializeCalcFormula(JSONObject jsonObject) throws JSONException {
        CalcFormula cf = new CalcFormula();
        cf.setVariableName(jsonObject.getString("name"));
        cf.setFormula(jsonObject.getString("calc"));
        if (jsonObject.has("condition")) {
            cf.setConditions(deserializeConditions(jsonObject));
        }
        return cf;
    }

    /**
     * Builds a variable with no value, typed number (holding Double) or text (holding String), and
     * named by name. The type must be one of these two, since any other leaves cv null before its
     * name is set.
     */
    private CalcVariable deserializeAdditionalVariable(JSONObject jsonObject) throws JSONException {
        CalcVariable cv = null;
        String type = jsonObject.getString("type");
        switch (type) {
            case "number": {
                cv = new CalcVariable<Double>();
                cv.setType(CalcVariableType.NUMBER);
                break;
            }
            case "text": {
                cv = new CalcVariable<String>();
                cv.setType(CalcVariableType.TEXT);
                break;
            }
        }
        cv.setVariableName(jsonObject.getString("name"));
        return cv;
    }

    /**
     * Builds one input field from its type: oneof, severalof, number or switch. Each type takes
     * its title from name and its variable name from tag, and optional conditions are attached
     * afterwards. An unknown type gives null and its conditions are not read.
     */
    private CalcInputFieldBase deserializeInputField(JSONObject jsonObject, ICalcSegment segment) throws JSONException {
        CalcInputFieldBase inputField = null;
        String fieldType = jsonObject.getString("type");
        switch (fieldType) {
            case "oneof": {
                CalcInputField.OneOfManyList oomList = new CalcInputField.OneOfManyList(segment);
                oomList.setTitle(jsonObject.getString("name"));
                oomList.setVariableName(jsonObject.getString("tag"));
                // list is optional; each entry contributes only its name as a choice.
                if (jsonObject.has("list")) {
                    JSONArray jsonArray = jsonObject.getJSONArray("list");
                    ArrayList<String> listItems = new ArrayList<>();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject listItemObj = jsonArray.getJSONObject(i);
                        listItems.add(listItemObj.getString("name"));
                    }
                    oomList.setListItems(listItems);
                }
                inputField = oomList;
                break;
            }
            case "severalof": {
                CalcInputField.ManyOfManyList momList = new CalcInputField.ManyOfManyList(segment);
                momList.setTitle(jsonObject.getString("name"));
                momList.setVariableName(jsonObject.getString("tag"));
                if (jsonObject.has("list")) {
                    JSONArray jsonArray = jsonObject.getJSONArray("list");
                    ArrayList<CalcInputField.ManyOfManyList.ListItem> listItems = new ArrayList<>();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject listItemObj = jsonArray.getJSONObject(i);
                        CalcInputField.ManyOfManyList.ListItem listItem = new CalcInputField.ManyOfManyList.ListItem();
                        listItem.setName(listItemObj.getString("name"));
                        // A value that is not a number becomes 0, e.g. "value":"n/a" gives 0.0, so
                        // one bad entry does not lose the field; a missing value key still throws
                        // JSONException.
                        double value = 0;
                        try {
                            value = Double.parseDouble(listItemObj.getString("value"));
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                        listItem.setValue(value);
                        listItems.add(listItem);
                    }
                    momList.setListItems(listItems);
                }
                inputField = momList;
                break;
            }
            case "number": {
                CalcInputField.Number numberInputField = new CalcInputField.Number(segment);
                numberInputField.setTitle(jsonObject.getString("name"));
                numberInputField.setVariableName(jsonObject.getString("tag"));
                // from, to and measure are required; a missing one throws and the caller then
                // leaves the segment with no input fields.
                numberInputField.setMinValue(jsonObject.getDouble("from"));
                numberInputField.setMaxValue(jsonObject.getDouble("to"));
                numberInputField.setMeasurementUnit(jsonObject.getString("measure"));
                // The slider is on only for the text on, in any letter case; a missing key means
                // off.
                boolean hasSlider = jsonObject.has("slider") && jsonObject.getString("slider").equalsIgnoreCase("on");
                numberInputField.setHasSlider(hasSlider);
                // Step defaults to 1.0 when the step key is absent or not numeric; the exception
                // is printed and ignored.
                double step = 1.0;
                try {
                    step = jsonObject.getDouble("step");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                numberInputField.setSliderStep(step);
                inputField = numberInputField;
                break;
            }
            case "switch":{
                CalcInputField.Switch switchInput = new CalcInputField.Switch(segment);
                switchInput.setTitle(jsonObject.getString("name"));
                switchInput.setVariableName(jsonObject.getString("tag"));
                // switch_type is required and sets the count; the button labels under switch_btn
                // are optional.
                switchInput.setCount(jsonObject.getInt("switch_type"));
                if (jsonObject.has("switch_btn")){
                    JSONArray jsonArray = jsonObject.getJSONArray("switch_btn");
                    ArrayList<String> listItems =  new ArrayList<>();
                    for (int i = 0; i < jsonArray.length(); i++){
                        listItems.add(jsonArray.getString(i));
                    }
                    switchInput.setListItems(listItems);
                }
                inputField = switchInput;
                break;
            }
        }
        if (inputField != null && jsonObject.has("condition")) {
            ArrayList<CalcCondition> conditions = deserializeConditions(jsonObject);
            inputField.setConditions(conditions);
        }
        return inputField;
    }

    /**
     * Reads the array under key condition and makes one CalcCondition per entry, holding one
     * expression for equality, larger or less and two for range. Control values stay strings here;
     * comparison is left to CalcCondition.
     */
    private ArrayList<CalcCondition> deserializeConditions(JSONObject jsonObject) throws JSONException {
        JSONArray conditionsArray = jsonObject.getJSONArray("condition");
        ArrayList<CalcCondition> conditions = new ArrayList<>();
        for (int i = 0; i < conditionsArray.length(); i++) {
            CalcCondition condition = new CalcCondition();
            ArrayList<CalcExpression> expressions = new ArrayList<>();
            JSONObject conditionObj = conditionsArray.getJSONObject(i);
            // The equality key takes precedence over type: 1 means EQUALS and any other integer
            // NOT_EQUALS. Example: {"var":"kind","value":"m","equality":0} holds when kind differs
            // from m.
            if (conditionObj.has("equality")) {
                CalcExpression expression = new CalcExpression();
                expression.setVariableName(conditionObj.getString("var"));
                expression.setControlValue(conditionObj.getString("value"));
                if (conditionObj.getInt("equality") == 1) {
                    expression.setExpressionType(CalcExpressionType.EQUALS);
                } else {
                    expression.setExpressionType(CalcExpressionType.NOT_EQUALS);
                }
                expressions.add(expression);
            } else {
                String typeStr = conditionObj.getString("type");
                switch (typeStr) {
                    case "larger": {
                        // The break inside each if leaves the switch, so a matching from_type adds
                        // exactly one expression using the from value.
                        if (conditionObj.getString("from_type").equalsIgnoreCase(">=")) {
                            CalcExpression expression = new CalcExpression();
                            expression.setExpressionType(CalcExpressionType.GREATER_THAN_OR_EQUALS);
                            expression.setVariableName(conditionObj.getString("var"));
                            expression.setControlValue(conditionObj.getString("from"));
                            expressions.add(expression);
                            break;
                        }
                        if (conditionObj.getString("from_type").equalsIgnoreCase(">")) {
                            CalcExpression expression = new CalcExpression();
                            expression.setExpressionType(CalcExpressionType.GREATER_THAN);
                            expression.setVariableName(conditionObj.getString("var"));
                            expression.setControlValue(conditionObj.getString("from"));
                            expressions.add(expression);
                            break;
                        }
                    }
                    case "less": {
                        // For less, the bound and its strictness come from to and to_type instead
                        // of from and from_type.
                        if (conditionObj.getString("to_type").equalsIgnoreCase("<=")) {
                            CalcExpression expression = new CalcExpression();
                            expression.setExpressionType(CalcExpressionType.LESS_THAN_OR_EQUALS);
                            expression.setVariableName(conditionObj.getString("var"));
                            expression.setControlValue(conditionObj.getString("to"));
                            expressions.add(expression);
                            break;
                        }
                        if (conditionObj.getString("to_type").equalsIgnoreCase("<")) {
                            CalcExpression expression = new CalcExpression();
                            expression.setExpressionType(CalcExpressionType.LESS_THAN);
                            expression.setVariableName(conditionObj.getString("var"));
                            expression.setControlValue(conditionObj.getString("to"));
                            expressions.add(expression);
                            break;
                        }
                    }
                    // A range becomes two expressions on the same variable. Example: from 18 with
                    // >= and to 65 with < gives var >= 18 and var < 65; any from_type other than
                    // >= means a strict >, and any to_type other than <= a strict <.
                    case "range": {
                        CalcExpression expression1 = new CalcExpression();
                        if (conditionObj.getString("from_type").equalsIgnoreCase(">=")) {
                            expression1.setExpressionType(CalcExpressionType.GREATER_THAN_OR_EQUALS);
                        } else {
                            expression1.setExpressionType(CalcExpressionType.GREATER_THAN);
                        }
                        expression1.setVariableName(conditionObj.getString("var"));
                        expression1.setControlValue(conditionObj.getString("from"));
                        expressions.add(expression1);
                        CalcExpression expression2 = new CalcExpression();
                        if (conditionObj.getString("to_type").equalsIgnoreCase("<=")) {
                            expression2.setExpressionType(CalcExpressionType.LESS_THAN_OR_EQUALS);
                        } else {
                            expression2.setExpressionType(CalcExpressionType.LESS_THAN);
                        }
                        expression2.setVariableName(conditionObj.getString("var"));
                        expression2.setControlValue(conditionObj.getString("to"));
                        expressions.add(expression2);
                        break;
                    }
                }
            }
            // An entry with an unrecognized type still adds a condition, holding an empty
            // expression list.
            condition.setExpressions(expressions);
            conditions.add(condition);
        }
        return conditions;
    }
}
