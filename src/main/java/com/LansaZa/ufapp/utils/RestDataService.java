/*
 * Implements the app's data service over HTTP. Most public methods read the client id stored under
 * "clientUUID" in the "UriaFarmPrefs" preferences and take a token from DataManager. They then
 * build a method=…&udid=…&token=… argument string, pass it to HttpManager and turn the JSON reply
 * into app objects. Reads go through GET with a query string that starts with '?'; the calculator,
 * statistics, feedback and push-token calls send a body through POST or PUT. Private deserializers
 * build medicine cards, calculator segments with their input fields and conditions, calculator
 * results, about/contacts texts and geo information, while serializeInputData packs a segment's
 * inputs for the calculator request. Most failures are printed and returned as null or false.
 */
package com.LansaZa.ufapp.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.annotation.Nullable;

import com.LansaZa.ufapp.Analytics;
import com.LansaZa.ufapp.impls.CalcInputFieldBase;
import com.LansaZa.ufapp.impls.ICalcSegment;
import com.LansaZa.ufapp.impls.IDataService;
import com.LansaZa.ufapp.pojo.AboutOrContactsContent;
import com.LansaZa.ufapp.pojo.CalcCondition;
import com.LansaZa.ufapp.pojo.CalcExpression;
import com.LansaZa.ufapp.pojo.CalcExpressionType;
import com.LansaZa.ufapp.pojo.CalcInputField;
import com.LansaZa.ufapp.pojo.CalcInputType;
import com.LansaZa.ufapp.pojo.CalcResult;
import com.LansaZa.ufapp.pojo.CalcSegment;
import com.LansaZa.ufapp.pojo.Description;
import com.LansaZa.ufapp.pojo.Feedback;
import com.LansaZa.ufapp.pojo.Geoinformation;
import com.LansaZa.ufapp.pojo.MedicineCard;
import com.LansaZa.ufapp.pojo.Telemetry;
import com.LansaZa.ufapp.pojo.XmlInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Package-private, so code outside com.LansaZa.ufapp.utils can hold it only as an IDataService.
 */
class RestDataService implements IDataService {

    /**
     * Looks up one product by barcode through the SearchProductByBarcode method. Returns null when
     * the request fails, the reply is not a JSON object, or a required card field is missing.
     */
    @Nullable
    @Override
    public MedicineCard getMedicineCard(Context ctx, String barcode, @Nullable DataManager.GetMedicineCardListener medicineCardListener) {
        MedicineCard medicineCard = null;

        SharedPreferences shPr = ctx.getSharedPreferences("UriaFarmPrefs", Context.MODE_PRIVATE);
        // A missing client id yields null, and String.format then writes it into the query as the
        // text "null".
        String udid = shPr.getString("clientUUID", null);
        String method = "SearchProductByBarcode";
        String token = DataManager.getToken();

        // The barcode goes into the query as given; the result looks like
        // ?method=SearchProductByBarcode&udid=…&token=…&barcode=….
        String parameters = String.format("?method=%1$s&udid=%2$s&token=%3$s&barcode=%4$s", method, udid, token, barcode);
        try {
            String rawJson = HttpManager.getRequest(parameters);
            // DeserializeMedicineCard already turns JSON errors into null. This catch covers
            // network failures and replies that fail its cast to JSONObject.
            medicineCard = DeserializeMedicineCard(rawJson);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return medicineCard;
    }

    /**
     * Same request and parsing as getMedicineCard; only the method name sent, getProduct, differs.
     */
    @Nullable
    @Override
    public MedicineCard getProductCard(Context ctx, String barcode, @Nullable DataManager.GetMedicineCardListener medicineCardListener) {
        MedicineCard medicineCard = null;

        SharedPreferences shPr = ctx.getSharedPreferences("UriaFarmPrefs", Context.MODE_PRIVATE);
        String udid = shPr.getString("clientUUID", null);
        String method = "getProduct";
        String token = DataManager.getToken();

        String parameters = String.format("?method=%1$s&udid=%2$s&token=%3$s&barcode=%4$s", method, udid, token, barcode);
        try {
            String rawJson = HttpManager.getRequest(parameters);
            medicineCard = DeserializeMedicineCard(rawJson);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return medicineCard;
    }

    @Nullable
    @Override
    public List<MedicineCard> getMedicineCatalog(Context context, @Nullable DataManager.GetMedicineCatalogListener medicineCatalogListener) {
        List<MedicineCard> medicineCards = null;

        SharedPreferences shPr = context.getSharedPreferences("UriaFarmPrefs", Context.MODE_PRIVATE);
        String udid = shPr.getString("clientUUID", null);
        String method = "getCatalog";
        String token = DataManager.getToken();

        String args = String.format("?method=%1$s&udid=%2$s&token=%3$s", method, udid, token);
        try {
            String response = HttpManager.getRequest(args);
            // The reply must be a JSON array at top level. An object or any other value makes this
            // cast throw, and the whole method returns null.
            JSONArray jArray = (JSONArray) new JSONTokener(response).nextValue();

            medicineCards = new ArrayList<>();
            for (int i = 0; i < jArray.length(); i++) {
                JSONObject jObj = jArray.getJSONObject(i);
                // Each element is written back to text and parsed again. A card missing a required
                // key comes back null and is added as a null entry rather than skipped.
                MedicineCard medicine = DeserializeMedicineCard(jObj.toString());
                medicineCards.add(medicine);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure discards the cards built so far, so callers get either the full list or
            // null, never a partial list.
            medicineCards = null;
        }

        return medicineCards;
    }

    @Nullable
    @Override
    public AboutOrContactsContent getAboutContent(Context ctx, @Nullable DataManager.GetAboutOrContactsListener aboutOrContactsListener) {
        AboutOrContactsContent content = null;

        SharedPreferences shPr = ctx.getSharedPreferences("UriaFarmPrefs", Context.MODE_PRIVATE);
        String udid = shPr.getString("clientUUID", null);
        String method = "getAbout";
        String token = DataManager.getToken();

        String parameters = String.format("?method=%1$s&udid=%2$s&token=%3$s", method, udid, token);
        try {
            String rawJson = HttpManager.getRequest(parameters);
            // The reply is parsed here only to check that it is an object and is then turned back
            // into text. A non-object reply fails the cast and yields null.
            JSONObject jObj = (JSONObject) new JSONTokener(rawJson).nextValue();
            content = DeserializeAboutOrContactsContent(jObj.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }

        return content;
    }

    @Nullable
    @Override
    public AboutOrContactsContent getContactsContent(Context ctx, @Nullable DataManager.GetAboutOrContactsListener aboutOrContactsListener) {
        AboutOrContactsContent content = null;

        SharedPreferences shPr = ctx.getSharedPreferences("UriaFarmPrefs", Context.MODE_PRIVATE);
        String udid = shPr.getString("clientUUID", null);
        String method = "getContacts";
        String token = DataManager.getToken();

        String parameters = String.format("?method=%1$s&udid=%2$s&token=%3$s", method, udid, token);
        try {
            String rawJson = HttpManager.getRequest(parameters);
            JSONObject jObj = (JSONObject) new JSONTokener(rawJson).nextValue();
            content = DeserializeAboutOrContactsContent(jObj.toString());

            String rawGeoInfoJson = HttpManager.getGeoInfoRequest();
            JSONObject jGeoInfoObj = (JSONObject) new JSONTokener(rawGeoInfoJson).nextValue();
            Geoinformation geoinformation = DeserializeGeoInformation(jGeoInfoObj);
            // If the contacts JSON lacked title or description, content is null at this point.
            // This call then throws, and the catch below also turns that into null.
            content.setGeoinformation(geoinformation);
        } catch (Exception e) {
            e.printStackTrace();
            content = null;
        }

        return content;
    }

    @Nullable
    @Override
    public CalcResult getCalcResult(Context ctx, ICalcSegment selectedSegment, String productId, @Nullable DataManager.GetCalcResultListener calcResultListener) {
        CalcResult result = null;
        SharedPreferences shPr = ctx.getSharedPreferences("UriaFarmPrefs", Context.MODE_PRIVATE);
        String udid = shPr.getString("clientUUID", null);
        String method = "getCalculateResult";
        String token = DataManager.getToken();

        try {
            // The payload holds only the segment's valid input fields, together with the product
            // and segment ids.
            String inputDataJson = serializeInputData(selectedSegment, productId);
            // Unlike the GET argument strings, this POST body has no leading '?'.
            String args = String.format("method=%1$s&udid=%2$s&token=%3$s&inputData=%4$s", method, udid, token, inputDataJson);
            String response = HttpManager.postRequest(args);
            // A missing response or estimate throws inside deserializeCalcResult and leaves result
            // null. Its optional lists fail one by one without affecting the result.
            result = deserializeCalcResult(response);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    @Nullable
    @Override
    public XmlInfo getXmlInfo(Context ctx, @Nullable DataManager.XmlInfoListener xmlInfoListener) {
        XmlInfo xmlInfo = null;

        SharedPreferences shPr = ctx.getSharedPreferences("UriaFarmPrefs", Context.MODE_PRIVATE);
        String udid = shPr.getString("clientUUID", null);
        String method = "getXmlData";
        String token = DataManager.getToken();

        String parameters = String.format("?method=%1$s&udid=%2$s&token=%3$s", method, udid, token);
        try {
            String response = HttpManager.getRequest(parameters);
            // Both date and path are required; a missing one discards the XmlInfo and the method
            // returns null.
            JSONObject jObj = (JSONObject) new JSONTokener(response).nextValue();

            xmlInfo = new XmlInfo();
            xmlInfo.setXmlDate(jObj.getString("date"));
            xmlInfo.setXmlUrl(jObj.getString("path"));
        } catch (Exception e) {
            e.printStackTrace();
            xmlInfo = null;
        }

        return xmlInfo;
    }

    @Nullable
    @Override
    public String getXml(String xmlUrl, @Nullable DataManager.XmlListener xmlListener) {
        String xml = null;

        try {
            // The URL, normally the path taken from getXmlInfo, is passed straight to HttpManager.
            // Any failure yields null.
            xml = HttpManager.getXmlRequest(xmlUrl);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return xml;
    }

    @Nullable
    @Override
    public Geoinformation getGeoInformation(@Nullable DataManager.GetGeoInformationListener getInformationListener) {
        Geoinformation geoinformation = null;

        try {
            String rawGeoInfoJson = HttpManager.getGeoInfoRequest();
            JSONObject jObj = (JSONObject) new JSONTokener(rawGeoInfoJson).nextValue();
            // DeserializeGeoInformation catches its own errors, so this catch only covers the
            // request and replies that are not JSON objects.
            geoinformation = DeserializeGeoInformation(jObj);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return geoinformation;
    }

    /**
     * A form body value, percent-encoded so that '&', '+' and '%' reach the server as typed; null
     * becomes the text "null".
     */
    private static String formValue(Object value) {
        // Example: "a&b c" becomes "a%26b%20c", so the server splits the body only at the
        // separators this class writes.
        return Uri.encode(String.valueOf(value));
    }

    /**
     * Sends usage data, first with updateStatistic through PUT. If the reply is not exactly
     * {"success":1}, it sends the same data with setStatistic through POST. Returns true only when
     * one of the two is confirmed.
     */
    @Override
    public boolean sendStatistics(Context ctx, Telemetry telemetry, @Nullable DataManager.SendStatisticsListener sendStatisticsListener) {
        boolean sent = false;
        SharedPreferences shPr = ctx.getSharedPreferences("UriaFarmPrefs", Context.MODE_PRIVATE);
        String udid = shPr.getString("clientUUID", null);
        String method = "updateStatistic";
        String token = DataManager.getToken();

        // Chosen products and segments travel as JSON array text, for example ["a","b"], which
        // formValue percent-encodes next. These loops run before the try, so an exception here
        // reaches the caller instead of producing false.
        JSONArray jProducts = new JSONArray();
        for (String chosenProduct : telemetry.getChosenProducts()) {
            jProducts.put(chosenProduct);
        }

        JSONArray jSegments = new JSONArray();
        for (String chosenSegment : telemetry.getChosenSegments()) {
            jSegments.put(chosenSegment);
        }

        // Values go into the argument string percent-encoded. Null getters become the text "null".
        String args = String.format("method=%1$s&udid=%2$s&token=%3$s&speciality=%4$s&city=%5$s&country=%6$s&lastdate=%7$s&device=%8$s&phone=%9$s&email=%10$s&products=%11$s&categories=%12$s&regid=%13$s", method, udid, token, formValue(telemetry.getMedicalSpeciality()), formValue(telemetry.getCity()), formValue(telemetry.getCountry()), formValue(telemetry.getLastLaunchDate()), formValue(telemetry.getDeviceName()), formValue(telemetry.getPhoneNumber()), formValue(telemetry.getEmail()), formValue(jProducts.toString()), formValue(jSegments.toString()), formValue(telemetry.getRegid()));
        try {
            String response = HttpManager.putRequest(args);
            // The check is an exact text match: a reply with added spaces or extra fields counts
            // as failure and leads to the second request.
            if (response.compareTo("{\"success\":1}") == 0) {
                sent = true;
            } else {
                // The fallback rebuilds the same arguments and changes only the method name.
                method = "setStatistic";
                args = String.format("method=%1$s&udid=%2$s&token=%3$s&speciality=%4$s&city=%5$s&country=%6$s&lastdate=%7$s&device=%8$s&phone=%9$s&email=%10$s&products=%11$s&categories=%12$s&regid=%13$s", method, udid, token, formValue(telemetry.getMedicalSpeciality()), formValue(telemetry.getCity()), formValue(telemetry.getCountry()), formValue(telemetry.getLastLaunchDate()), formValue(telemetry.getDeviceName()), formValue(telemetry.getPhoneNumber()), formValue(telemetry.getEmail()), formValue(jProducts.toString()), formValue(jSegments.toString()), formValue(telemetry.getRegid()));
                // A network error on the PUT skips this fallback, because the exception goes
                // straight to the catch.
                response = HttpManager.postRequest(args);
                if (response.compareTo("{\"success\":1}") == 0) {
                    sent = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return sent;
    }

    @Override
    public boolean sendFeedback(Context ctx, Feedback feedback, @Nullable DataManager.SendFeedbackListener sendFeedbackListener) {
        boolean sent = false;
        SharedPreferences shPr = ctx.getSharedPreferences("UriaFarmPrefs", Context.MODE_PRIVATE);
        String udid = shPr.getString("clientUUID", null);
        String method = "sendFeedback";
        String token = DataManager.getToken();

        // The four user-entered values are percent-encoded, so a message holding '&' or '=' still
        // arrives as one field.
        String args = String.format("method=%1$s&udid=%2$s&token=%3$s&userName=%4$s&phoneNumber=%5$s&email=%6$s&feedbackText=%7$s", method, udid, token, formValue(feedback.getName()), formValue(feedback.getPhone()), formValue(feedback.getEmail()), formValue(feedback.getMessage()));
        try {
            String response = HttpManager.postRequest(args);
            if (response.compareTo("{\"success\":1}") == 0) {
                // The analytics event is logged only after the server confirms with exactly
                // {"success":1}. A failed or unconfirmed send logs nothing.
                Analytics.logEvent(Analytics.Event.FeedbackSendMessage);
                sent = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return sent;
    }

    @Override
    public boolean sendFirebaseToken(Context ctx, String firebaseToken, @Nullable DataManager.SendFirebaseTokenListener sendFirebaseTokenListener) {
        boolean sent = false;
        SharedPreferences shPr = ctx.getSharedPreferences("UriaFarmPrefs", Context.MODE_PRIVATE);
        String udid = shPr.getString("clientUUID", null);
        String method = "setClientKey";
        String token = DataManager.getToken();

        // The push token is sent as given under the setClientKey method, together with the stored
        // client id.
        String args = String.format("method=%1$s&udid=%2$s&token=%3$s&regid=%4$s", method, udid, token, firebaseToken);
        try {
            String response = HttpManager.postRequest(args);
            // Only the exact reply {"success":1} counts as sent; any other text or an exception
            // leaves false.
            if (response.compareTo("{\"success\":1}") == 0) {
                sent = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return sent;
    }

    /**
     * Builds a CalcResult from the calculator reply. Highlight spans are stripped from the raw
     * text first, then the JSON is parsed. The two required texts are read, and four optional
     * lists follow, each parsed from JSON array text stored inside a string value.
     */
    private CalcResult deserializeCalcResult(String response) throws JSONException {
        CalcResult cr = new CalcResult();

        // color: 5E9606
        // &lt;span style=&quot;background:#5E9606; color:black&quot;&gt;0-0-3 месяца&lt;\\/span&gt;
        String re = "&lt;span(?: \\w+=\"[^\"]+\")* style=&quot;background:#5E9606; color:black&quot;(?: \\w+=\"[^\"]+\")*&gt;([^<]*?)&lt;\\\\/span&gt;";
        Pattern pattern = Pattern.compile(re);
        Matcher matcher = pattern.matcher(response);
        // The matcher runs over the original text; reassigning response does not change what
        // find() scans.
        while (matcher.find()) {
            String str = matcher.group(1);
            String group0 = matcher.group(0);
            // Example: a match wrapping "0-3" becomes just "0-3". replace swaps every identical
            // copy at once, so a later find of the same span simply changes nothing more.
            response = response.replace(group0, str);
        }

        // Only response and estimate are required; a missing one throws out to getCalcResult.
        JSONObject jo = (JSONObject) new JSONTokener(response).nextValue();
        // Values arrive XML-escaped and are unescaped here, e.g. "&lt;b&gt;" becomes "<b>".
        cr.setResponse(StringEscapeUtils.unescapeXml(jo.getString("response")));
        cr.setEstimate(StringEscapeUtils.unescapeXml(jo.getString("estimate")));
        // Each optional list has its own try, so a missing or malformed one stays unset while the
        // required texts and the other lists are kept.
        try {
            String recommended = StringEscapeUtils.unescapeXml(jo.getString("recomended"));
            System.out.println(recommended);
            // recomended holds JSON array text inside a string, so it is unescaped and then parsed
            // a second time.
            JSONArray txtArr = (JSONArray) new JSONTokener(recommended).nextValue();
            cr.setRecommendationTexts(deserializeRecommendationTexts(txtArr));
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // filelink, internalLink and externalLink follow the same pattern: a string key
            // holding escaped JSON array text.
            String filelink = StringEscapeUtils.unescapeXml(jo.getString("filelink"));
            JSONArray pdfArr = (JSONArray) new JSONTokener(filelink).nextValue();
            cr.setRecommendationPdfs(deserializeRecommendationPdfs(pdfArr));
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            String inAppLink = StringEscapeUtils.unescapeXml(jo.getString("internalLink"));
            JSONArray inAppLinkArr = (JSONArray) new JSONTokener(inAppLink).nextValue();
            cr.setRecommendationInAppLinks(deserializeRecommendationInAppLinks(inAppLinkArr));
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            String link = StringEscapeUtils.unescapeXml(jo.getString("externalLink"));
            JSONArray linkArr = (JSONArray) new JSONTokener(link).nextValue();
            cr.setRecommendationWebLinks(deserializeRecommendationWebLinks(linkArr));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return cr;
    }

    /**
     * Each element needs title and link. One bad element throws, and deserializeCalcResult then
     * drops the whole web-link list.
     */
    private List<CalcResult.WebLink> deserializeRecommendationWebLinks(JSONArray linkArr) throws JSONException {
        List<CalcResult.WebLink> wl = new ArrayList<>();
        for (int i = 0; i < linkArr.length(); i++) {
            CalcResult.WebLink webLink = new CalcResult.WebLink();
            JSONObject linkObj = linkArr.getJSONObject(i);
            webLink.setTitle(linkObj.getString("title"));
            webLink.setUrl(linkObj.getString("link"));
            wl.add(webLink);
        }

        return wl;
    }

    /**
     * Every element needs all of image, barcode, segment, name, form, isCalc, isDraft and fields.
     * One missing key throws, and the whole in-app link list is dropped.
     */
    private List<CalcResult.InAppLink> deserializeRecommendationInAppLinks(JSONArray inAppLinkArr) throws JSONException {
        List<CalcResult.InAppLink> ial = new ArrayList<>();
        for (int i = 0; i < inAppLinkArr.length(); i++) {
            CalcResult.InAppLink iaLink = new CalcResult.InAppLink();
            JSONObject jInAppLink = inAppLinkArr.getJSONObject(i);
            iaLink.setHeroImageUrl(jInAppLink.getString("image"));
            iaLink.setProductBarcode(jInAppLink.getString("barcode"));
            iaLink.setSelectedSegmentId(jInAppLink.getInt("segment"));
            iaLink.setProductTitle(jInAppLink.getString("name"));
            iaLink.setProductMedicineForm(jInAppLink.getString("form"));

            // isCalc and isDraft are integers where only 1 means true; 0, 2 or -1 all give false.
            boolean hasCalc = jInAppLink.getInt("isCalc") == 1;
            iaLink.setHasCalculator(hasCalc);

            boolean isDraft = jInAppLink.getInt("isDraft") == 1;
            iaLink.setIsDraft(isDraft);

            // fields lists the variable names the linked calculator takes over from this one, read
            // in array order.
            JSONArray varArr = jInAppLink.getJSONArray("fields");
            ArrayList<String> vars = new ArrayList<>();
            iaLink.setVariablesToCopy(vars);
            for (int j = 0; j < varArr.length(); j++) {
                String varName = varArr.getString(j);
                vars.add(varName);
            }

            ial.add(iaLink);
        }

        return ial;
    }

    /**
     * Each element needs title and link; one bad element throws, and deserializeCalcResult drops
     * the whole PDF list.
     */
    private List<CalcResult.RecommendationPdf> deserializeRecommendationPdfs(JSONArray pdfArr) throws JSONException {
        List<CalcResult.RecommendationPdf> pdfs = new ArrayList<>();
        for (int i = 0; i < pdfArr.length(); i++) {
            JSONObject jsonObject = pdfArr.getJSONObject(i);
            CalcResult.RecommendationPdf pdf = new CalcResult.RecommendationPdf();
            pdf.setTitle(jsonObject.getString("title"));
            pdf.setPdfUrl(jsonObject.getString("link"));
            pdfs.add(pdf);
        }

        return pdfs;
    }

    private List<String> deserializeRecommendationTexts(JSONArray recomended) throws JSONException {
        List<String> recommendations = new ArrayList<>();
        for (int i = 0; i < recomended.length(); i++) {
            // Each string is unescaped a second time after the array text was unescaped, so a
            // doubly escaped "&amp;lt;" ends up as "<".
            String rec = StringEscapeUtils.unescapeXml(recomended.getString(i));
            recommendations.add(rec);
        }

        return recommendations;
    }

    /**
     * Builds the inputData JSON for getCalcResult from the segment's fields in iteration order.
     * Each valid field becomes an object with name, type and value.
     */
    private String serializeInputData(ICalcSegment selectedSegment, String productId) throws JSONException {
        JSONArray jInputFields = new JSONArray();
        for (CalcInputFieldBase inputField : selectedSegment.getInputFields()) {
            // Fields that report themselves invalid are left out entirely rather than sent empty.
            if (!inputField.isValid()) continue;
            JSONObject jInputField = new JSONObject();
            // Only '%' in the variable name is escaped, e.g. "a%b" becomes "a%25b".
            jInputField.put("name", inputField.getVariableName().replace("%", "%25"))
                    .put("type", CalcInputType.inputTypeToString(inputField.getInputType()));
            if (inputField instanceof CalcInputField.ManyOfManyList) {
                // A many-of list sends its calculated total truncated toward zero, e.g. 2.7
                // becomes "2" and -1.5 becomes "-1".
                jInputField.put("value", String.valueOf((int) ((CalcInputField.ManyOfManyList) inputField).calculateInputResult()));
            } else {
                jInputField.put("value", inputField.getInputResult());
            }
            jInputFields.put(jInputField);
        }

        JSONObject jInputData = new JSONObject();
        jInputData.put("productId", productId)
                .put("segmentId", selectedSegment.getId())
                .put("inputFields", jInputFields);
        // Example output:
        // {"productId":"7","segmentId":3,"inputFields":[{"name":"age","type":…,"value":…}]}.
        return jInputData.toString();
    }

    /**
     * Parses one product JSON object into a MedicineCard. Optional parts are read first, then the
     * required ones. Returns null on a JSONException from either.
     */
    @Nullable
    private MedicineCard DeserializeMedicineCard(String jsonBO) {
        MedicineCard card = null;
        try {
            JSONObject jsonObj = (JSONObject) new JSONTokener(jsonBO).nextValue();
            card = new MedicineCard();
            // The list keys are optional; when one is absent, its setter is simply not called.
            if (jsonObj.has("images")) {
                JSONArray ja = jsonObj.getJSONArray("images");
                List<String> images = new ArrayList<>();
                for (int i = 0; i < ja.length(); i++) {
                    images.add(ja.getString(i));
                }
                card.setImagesUrls(images);
            }

            if (jsonObj.has("analog_names")) {
                JSONArray ja = jsonObj.getJSONArray("analog_names");
                List<String> alalogNames = new ArrayList<>();
                for (int i = 0; i < ja.length(); i++) {
                    alalogNames.add(ja.getString(i));
                }
                card.setAnalogNames(alalogNames);
            }

            if (jsonObj.has("analog_barcodes")) {
                JSONArray ja = jsonObj.getJSONArray("analog_barcodes");
                List<String> alalogBarcodes = new ArrayList<>();
                for (int i = 0; i < ja.length(); i++) {
                    alalogBarcodes.add(ja.getString(i));
                }
                card.setAnalogBarcodes(alalogBarcodes);
            }

            if (jsonObj.has("barcode")) {
                card.setBarcode(jsonObj.getString("barcode"));
            }

            if (jsonObj.has("form")) {
                card.setForm(jsonObj.getString("form"));
            }

            if (jsonObj.has("analog")) {
                // analog is an integer where only 1 marks the card as an analog.
                card.setIsAnalog(jsonObj.getInt("analog") == 1);
            }

            if (jsonObj.has("description")) {
                JSONArray jaDescr = jsonObj.getJSONArray("description");
                List<Description> descriptionSections = new ArrayList<>();
                for (int i = 0; i < jaDescr.length(); i++) {
                    JSONObject obj = jaDescr.getJSONObject(i);
                    // Every description section needs name, text and sort; one missing key fails
                    // the whole card.
                    Description d = new Description(obj.getString("name"), obj.getString("text"), obj.getInt("sort"));
                    descriptionSections.add(d);
                }

                card.setDescription(descriptionSections);
            }

            if (jsonObj.has("segments")) {
                JSONArray jaSegments = jsonObj.getJSONArray("segments");
                List<ICalcSegment> segments = new ArrayList<>();
                for (int i = 0; i < jaSegments.length(); i++) {
                    JSONObject segmentObj = jaSegments.getJSONObject(i);
                    CalcSegment segment = new CalcSegment();
                    // segmentId and name are required for every segment, while inputFields is
                    // optional.
                    segment.setId(segmentObj.getInt("segmentId"));
                    segment.setName(segmentObj.getString("name"));
                    if (segmentObj.has("inputFields")) {
                        JSONArray segmentInputFields = segmentObj.getJSONArray("inputFields");
                        Collection<CalcInputFieldBase> inputFields = new ArrayList<>();
                        for (int j = 0; j < segmentInputFields.length(); j++) {
                            // Field order follows the JSON array. A field of an unknown type is left out.
                            CalcInputFieldBase inputField = deserializeInputField(segmentInputFields.getJSONObject(j), segment);
                            if (inputField != null)
                                inputFields.add(inputField);
                        }
                        segment.setCalcInputFields(inputFields);
                    }
                    segments.add(segment);
                }
                card.setCalcSegments(segments);
            }

            // These five keys are required and read last. A missing one throws after all optional
            // parts were built, and the whole card becomes null.
            card.setId(jsonObj.getString("product_id"));
            card.setTitle(jsonObj.getString("name"));
            // status 0 marks a draft; any other integer means not a draft.
            card.setIsDraft(jsonObj.getInt("status") == 0);
            card.setHeroImageUrl(jsonObj.getString("image"));
            boolean hasCalculator = jsonObj.getInt("calculator") == 1;
            card.setHasCalculator(hasCalculator);
        } catch (JSONException e) {
            e.printStackTrace();
            card = null;
        }

        return card;
    }

    /**
     * Builds one calculator field from its JSON by its "type" value: number, oneof, severalof or
     * switch. Any other type gives null, and its conditions are not read. Conditions are attached
     * after the field is built.
     */
    private CalcInputFieldBase deserializeInputField(JSONObject fieldObj, ICalcSegment segment) throws JSONException {
        CalcInputFieldBase inputField = null;

        // type is required; a field without it throws and fails the whole card, not just this
        // field.
        String inputFieldType = fieldObj.getString("type");
        switch (inputFieldType) {
            case "number":
                CalcInputField.Number numberField = new CalcInputField.Number(segment);
                numberField.setTitle(fieldObj.getString("name"));
                numberField.setVariableName(fieldObj.getString("tag"));
                // getString requires both from and to to exist. An empty value becomes 0, and a
                // non-empty, non-numeric value makes getDouble throw.
                numberField.setMinValue(fieldObj.getString("from").isEmpty() ? 0d : fieldObj.getDouble("from"));
                numberField.setMaxValue(fieldObj.getString("to").isEmpty() ? 0d : fieldObj.getDouble("to"));
                numberField.setMeasurementUnit(fieldObj.getString("measure"));
                boolean hasSlider = false;
                // "on" in any letter case enables the slider; a missing key or any other text
                // leaves it off.
                if (fieldObj.has("slider") && fieldObj.getString("slider").equalsIgnoreCase("on")) {
                    hasSlider = true;
                }
                numberField.setHasSlider(hasSlider);
                double sliderStep = 1d;
                // A missing or non-numeric step keeps the default of 1 instead of failing the
                // field.
                try {
                    sliderStep = fieldObj.getDouble("step");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                numberField.setSliderStep(sliderStep);
                inputField = numberField;
                break;
            case "oneof":
                CalcInputField.OneOfManyList oneOfManyListField = new CalcInputField.OneOfManyList(segment);
                oneOfManyListField.setTitle(fieldObj.getString("name"));
                oneOfManyListField.setVariableName(fieldObj.getString("tag"));
                if (fieldObj.has("list")) {
                    JSONArray jListItems = fieldObj.getJSONArray("list");
                    ArrayList<String> listItems = new ArrayList<>();
                    for (int i = 0; i < jListItems.length(); i++) {
                        Object obj = jListItems.get(i);
                        // Only object items are kept, using their name; plain strings or numbers
                        // in the list are skipped.
                        if (obj instanceof JSONObject) {
                            JSONObject listItemObj = (JSONObject) obj;
                            String listItem = listItemObj.getString("name");
                            listItems.add(listItem);
                        }
                    }
                    oneOfManyListField.setListItems(listItems);
                }
                inputField = oneOfManyListField;
                break;
            case "severalof":
                CalcInputField.ManyOfManyList manyOfManyListField = new CalcInputField.ManyOfManyList(segment);
                manyOfManyListField.setTitle(fieldObj.getString("name"));
                manyOfManyListField.setVariableName(fieldObj.getString("tag"));
                if (fieldObj.has("list")) {
                    JSONArray jListItems = fieldObj.getJSONArray("list");
                    ArrayList<CalcInputField.ManyOfManyList.ListItem> listItems = new ArrayList<>();
                    for (int i = 0; i < jListItems.length(); i++) {
                        JSONObject listItemObj = jListItems.getJSONObject(i);
                        CalcInputField.ManyOfManyList.ListItem listItem = new CalcInputField.ManyOfManyList.ListItem();
                        listItem.setName(listItemObj.getString("name"));
                        // The value arrives as text, so "1.5" parses to 1.5, while "abc" throws
                        // NumberFormatException rather than JSONException.
                        listItem.setValue(Double.parseDouble(listItemObj.getString("value")));
                        listItems.add(listItem);
                    }
                    manyOfManyListField.setListItems(listItems);
                }
                inputField = manyOfManyListField;
                break;
            case "switch":
                CalcInputField.Switch switchField = new CalcInputField.Switch(segment);
                switchField.setTitle(fieldObj.getString("name"));
                switchField.setVariableName(fieldObj.getString("tag"));
                // switch_type is required and stored as the count, while the switch_btn labels are
                // optional.
                switchField.setCount(fieldObj.getInt("switch_type"));
                if (fieldObj.has("switch_btn")) {
                    JSONArray jListItems = fieldObj.getJSONArray("switch_btn");
                    ArrayList<String> listItems = new ArrayList<>();
                    for (int i = 0; i < jListItems.length(); i++) {
                        String listItem = jListItems.getString(i);
                        listItems.add(listItem);
                    }
                    switchField.setListItems(listItems);
                }
                inputField = switchField;
                break;
        }

        // Each condition entry becomes one CalcCondition whose expressions all test the same var.
        // Conditions are never read for a field of unknown type.
        if (inputField != null && fieldObj.has("condition")) {
            JSONArray jConditions = fieldObj.getJSONArray("condition");
            ArrayList<CalcCondition> conditions = new ArrayList<>();
            for (int i = 0; i < jConditions.length(); i++) {
                CalcCondition condition = new CalcCondition();
                ArrayList<CalcExpression> expressions = new ArrayList<>();
                JSONObject jCondition = jConditions.getJSONObject(i);
                // An equality entry gives one expression: 1 means EQUALS, and any other integer
                // means NOT_EQUALS.
                if (jCondition.has("equality")) {
                    CalcExpression expression = new CalcExpression();
                    expression.setVariableName(jCondition.getString("var"));
                    expression.setControlValue(jCondition.getString("value"));
                    if (jCondition.getInt("equality") == 1) {
                        expression.setExpressionType(CalcExpressionType.EQUALS);
                    } else {
                        expression.setExpressionType(CalcExpressionType.NOT_EQUALS);
                    }
                    expressions.add(expression);
                } else {
                    String jType = jCondition.getString("type");
                    // set when the condition has to be read as a from/to range
                    boolean isRange = false;
                    // A type other than larger, less or range adds no expression, so an empty
                    // condition is still stored.
                    switch (jType) {
                        case "larger": {
                            // from_type is unescaped first, so "&gt;=" compares as ">=". Example:
                            // type larger, from_type "&gt;", from "5" gives a single GREATER_THAN
                            // 5.
                            if (StringEscapeUtils.unescapeXml(jCondition.getString("from_type")).equalsIgnoreCase(">=")) {
                                CalcExpression expression = new CalcExpression();
                                expression.setExpressionType(CalcExpressionType.GREATER_THAN_OR_EQUALS);
                                expression.setVariableName(jCondition.getString("var"));
                                expression.setControlValue(jCondition.getString("from"));
                                expressions.add(expression);
                                break;
                            } else if (StringEscapeUtils.unescapeXml(jCondition.getString("from_type")).equalsIgnoreCase(">")) {
                                CalcExpression expression = new CalcExpression();
                                expression.setExpressionType(CalcExpressionType.GREATER_THAN);
                                expression.setVariableName(jCondition.getString("var"));
                                expression.setControlValue(jCondition.getString("from"));
                                expressions.add(expression);
                                break;
                            }
                            // falls through to the "less" checks
                        }
                        // Reached for type less, or from larger when from_type was neither ">="
                        // nor ">". Example: larger with from_type "" and to_type "&lt;=", to "10"
                        // yields one LESS_THAN_OR_EQUALS 10.
                        case "less": {
                            if (StringEscapeUtils.unescapeXml(jCondition.getString("to_type")).equalsIgnoreCase("<=")) {
                                CalcExpression expression = new CalcExpression();
                                expression.setExpressionType(CalcExpressionType.LESS_THAN_OR_EQUALS);
                                expression.setVariableName(jCondition.getString("var"));
                                expression.setControlValue(jCondition.getString("to"));
                                expressions.add(expression);
                            } else if (StringEscapeUtils.unescapeXml(jCondition.getString("to_type")).equalsIgnoreCase("<")) {
                                CalcExpression expression = new CalcExpression();
                                expression.setExpressionType(CalcExpressionType.LESS_THAN);
                                expression.setVariableName(jCondition.getString("var"));
                                expression.setControlValue(jCondition.getString("to"));
                                expressions.add(expression);
                            } else {
                                // Neither an upper nor, on fall-through, a lower operator matched,
                                // so both bounds are read as a range below. That requires from and
                                // to to exist.
                                isRange = true;
                            }
                            break;
                        }
                        case "range":
                            isRange = true;
                            break;
                    }

                    // This builds a lower bound and then an upper bound, in that order. Any
                    // from_type other than exactly ">=" becomes a strict ">". Any to_type other
                    // than "<=" becomes a strict "<". As in the branches above, these values are
                    // unescaped before they are compared.
                    if (isRange) {
                        // Example: from_type "&gt;=", from "1", to_type "&lt;", to "3" yields
                        // GREATER_THAN_OR_EQUALS 1 and then LESS_THAN 3. With both types empty, it
                        // yields GREATER_THAN from and LESS_THAN to.
                        CalcExpression expression1 = new CalcExpression();
                        if (StringEscapeUtils.unescapeXml(jCondition.getString("from_type")).equalsIgnoreCase(">=")) {
                            expression1.setExpressionType(CalcExpressionType.GREATER_THAN_OR_EQUALS);
                        } else {
                            expression1.setExpressionType(CalcExpressionType.GREATER_THAN);
                        }

                        expression1.setVariableName(jCondition.getString("var"));
                        expression1.setControlValue(jCondition.getString("from"));
                        expressions.add(expression1);

                        CalcExpression expression2 = new CalcExpression();
                        if (StringEscapeUtils.unescapeXml(jCondition.getString("to_type")).equalsIgnoreCase("<=")) {
                            expression2.setExpressionType(CalcExpressionType.LESS_THAN_OR_EQUALS);
                        } else {
                            expression2.setExpressionType(CalcExpressionType.LESS_THAN);
                        }

                        expression2.setVariableName(jCondition.getString("var"));
                        expression2.setControlValue(jCondition.getString("to"));
                        expressions.add(expression2);
                    }
                }
                condition.setExpressions(expressions);
                conditions.add(condition);
            }
            // Conditions are set only when the condition key is present.
            inputField.setConditions(conditions);
        }

        return inputField;
    }

    /**
     * Reads the required title and description; if either is missing or the text is not JSON, it
     * returns null.
     */
    @Nullable
    private AboutOrContactsContent DeserializeAboutOrContactsContent(String responseBO) {
        AboutOrContactsContent result = null;
        try {
            JSONObject jsonObj = (JSONObject) new JSONTokener(responseBO).nextValue();
            result = new AboutOrContactsContent();
            result.setTitle(jsonObj.getString("title"));
            result.setDescription(jsonObj.getString("description"));
        } catch (JSONException e) {
            e.printStackTrace();
            result = null;
        }

        return result;
    }

    @Nullable
    private Geoinformation DeserializeGeoInformation(JSONObject jObj) {
        Geoinformation geoinformation = null;
        try {
            geoinformation = new Geoinformation();
            if (jObj.has("ip")) {
                geoinformation.setIp(jObj.getString("ip"));
            }

            // An error reply is kept as data on the object rather than turned into null, so
            // callers need to check it themselves.
            if (jObj.has("error")) {
                geoinformation.setError(jObj.getString("error"));
            }

            // Country fields iso, name_ru and name_en are each optional.
            if (jObj.has("country")) {
                JSONObject countryObj = jObj.getJSONObject("country");
                Geoinformation.Country countryInfo = new Geoinformation.Country();

                if (countryObj.has("iso")) {
                    countryInfo.setIso(countryObj.getString("iso"));
                }

                if (countryObj.has("name_ru")) {
                    countryInfo.setNameRu(countryObj.getString("name_ru"));
                }

                if (countryObj.has("name_en")) {
                    countryInfo.setNameEn(countryObj.getString("name_en"));
                }

                geoinformation.setCountryInfo(countryInfo);
            }

            // City carries only the two names, and each is optional.
            if (jObj.has("city")) {
                JSONObject cityObj = jObj.getJSONObject("city");
                Geoinformation.City cityInfo = new Geoinformation.City();

                if (cityObj.has("name_ru")) {
                    cityInfo.setNameRu(cityObj.getString("name_ru"));
                }

                if (cityObj.has("name_en")) {
                    cityInfo.setNameEn(cityObj.getString("name_en"));
                }

                geoinformation.setCityInfo(cityInfo);
            }
        } catch (Exception e) {
            e.printStackTrace();
            geoinformation = null;
        }

        return geoinformation;
    }
}
