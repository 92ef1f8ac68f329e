/*
 * Lists the data operations the app needs: the medicine catalog, geo information, about and
 * contacts content, medicine and product cards by barcode, calculator results, and XML info and
 * content. It also covers sending the push token, feedback and statistics. Every method takes an
 * optional DataManager listener. Getters return a nullable value and senders return a boolean, so
 * implementations must cope with a null listener and callers with a null result.
 */
package com.LansaZa.ufapp.impls;

import android.content.Context;
import android.support.annotation.Nullable;

import com.LansaZa.ufapp.pojo.AboutOrContactsContent;
import com.LansaZa.ufapp.pojo.CalcResult;
import com.LansaZa.ufapp.pojo.Feedback;
import com.LansaZa.ufapp.pojo.Geoinformation;
import com.LansaZa.ufapp.pojo.MedicineCard;
import com.LansaZa.ufapp.pojo.Telemetry;
import com.LansaZa.ufapp.pojo.XmlInfo;
import com.LansaZa.ufapp.utils.DataManager;

import java.util.List;

public interface IDataService {
    @Nullable
    List<MedicineCard> getMedicineCatalog(Context context, @Nullable DataManager.GetMedicineCatalogListener listener);

    @Nullable
    Geoinformation getGeoInformation(@Nullable DataManager.GetGeoInformationListener listener);

    @Nullable
    AboutOrContactsContent getAboutContent(Context context, @Nullable DataManager.GetAboutOrContactsListener listener);

    @Nullable
    AboutOrContactsContent getContactsContent(Context context, @Nullable DataManager.GetAboutOrContactsListener listener);

    @Nullable
    MedicineCard getMedicineCard(Context context, String barcode, @Nullable DataManager.GetMedicineCardListener listener);

    /**
     * Returns the same MedicineCard type and takes the same listener as getMedicineCard, so
     * callers can handle both results alike.
     */
    @Nullable
    MedicineCard getProductCard(Context context, String barcode, @Nullable DataManager.GetMedicineCardListener listener);

    /**
     * Takes the whole selected segment, which carries the input fields and formulas, together with
     * the username.
     */
    @Nullable
    CalcResult getCalcResult(Context context, ICalcSegment selectedSegment
            , String username, @Nullable DataManager.GetCalcResultListener listener);

    @Nullable
    XmlInfo getXmlInfo( Context context, @Nullable DataManager.XmlInfoListener listener);

    /**
     * xmlUrl is the address of the XML document, as reported by getXmlInfo.
     */
    @Nullable
    String getXml(String xmlUrl, @Nullable DataManager.XmlListener listener);

    boolean sendFirebaseToken(Context context, String pushToken, @Nullable DataManager.SendFirebaseTokenListener listener);

    boolean sendFeedback(Context context, Feedback feedback, @Nullable DataManager.SendFeedbackListener listener);

    boolean sendStatistics(Context context, Telemetry telemetry, @Nullable DataManager.SendStatisticsListener listener);
}
