/*
 * Routes the app's data requests to either a REST source or an XML source, and runs each one on a
 * single shared background thread. Each request method first tries to obtain a session token if
 * none is held yet. It then picks a source: without a token, reads use the XML source; with one,
 * they use REST and, in most methods, fall back to XML when REST returns null. Results reach the
 * caller only through the listener interfaces, and these are called on the executor thread. The
 * token, the connectivity cache and the executor are static, so every caller shares them.
 */
package com.LansaZa.ufapp.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.annotation.Nullable;
import android.util.Log;

import com.LansaZa.ufapp.impls.ICalcSegment;
import com.LansaZa.ufapp.impls.IDataService;
import com.LansaZa.ufapp.pojo.AboutOrContactsContent;
import com.LansaZa.ufapp.pojo.CalcResult;
import com.LansaZa.ufapp.pojo.Feedback;
import com.LansaZa.ufapp.pojo.Geoinformation;
import com.LansaZa.ufapp.pojo.MedicineCard;
import com.LansaZa.ufapp.pojo.Telemetry;
import com.LansaZa.ufapp.pojo.XmlInfo;

import java.util.Calendar;
import java.util.List;
import java.util.concurrent.ScheduledThreadPoolExecutor;

public final class DataManager implements IDataService {
    /**
     * Static and shared by every queued task. Once a task stores a non-null token, all later tasks
     * skip the token request and use REST. While it stays null, each new task asks for a token
     * again.
     */
    private static String SESSION_TOKEN = null;
    /**
     * Cached answer of connectedToInternet. It starts as false, but that value is never returned
     * unchecked, because the first call always runs a real check.
     */
    private static boolean isConnectedToInternet;
    /**
     * Time of the last real connectivity check, in epoch milliseconds. Its starting value of 0
     * makes the first call's difference far larger than 2000, so that call queries the system.
     */
    private static long lastTimeInternetConnectionChecked;

    /**
     * Both services implement the same interface as this class. Each method here calls them with a
     * null listener and uses their return value directly.
     */
    private IDataService restDataService, xmlDataService;
    private RestAuthService restAuthService;
    private static DataManager dataManager;

    /**
     * With one core thread and an unbounded queue, tasks run one at a time in the order they were
     * submitted. A token obtained by one task is therefore seen by the next, and a long network
     * call delays every task queued behind it.
     */
    private static ScheduledThreadPoolExecutor threadPoolExecutor = new ScheduledThreadPoolExecutor(1);

    /**
     * Every callback below is invoked from inside the executor's task, so it runs on the
     * background thread; code that updates views must move the work to the main thread itself.
     */
    public interface GetMedicineCardListener {
        void runMedicineCardCallback(@Nullable MedicineCard medicineCard);
    }

    public interface GetMedicineCatalogListener {
        void runMedicineCatalogCallback(@Nullable List<MedicineCard> medicineCardList);
    }

    public interface GetAboutOrContactsListener {
        void getAboutOrContactsContentCallback(@Nullable AboutOrContactsContent aboutOrContactsContent);
    }

    public interface GetCalcResultListener {
        void runGetCalcResultCallback(@Nullable CalcResult calcResult);
    }

    public interface XmlInfoListener {
        void runXmlInfoCallback(@Nullable XmlInfo xmlInfo);
    }

    public interface XmlListener {
        void runXmlCallback(@Nullable String xml);
    }

    public interface GetGeoInformationListener {
        void runGetGeoInformationCallback(@Nullable Geoinformation geoinformation);
    }

    public interface SendStatisticsListener {
        void sendStatisticsCallback(boolean isSent);
    }

    public interface SendFeedbackListener {
        void sendFeedbackCallback(boolean isSent);
    }

    public interface SendFirebaseTokenListener {
        /**
         * Вызывается после попытки отправки токена на сервер
         */
        void tokenSent(boolean isSent);
    }

    /**
     * Private, so current() is the only way to get an instance; it creates the three services
     * once.
     */
    private DataManager() {
        restDataService = new RestDataService();
        xmlDataService = new XmlDataService();
        restAuthService = new RestAuthService();
    }

    /**
     * Creates the instance lazily on the first call; every later call returns that same object.
     */
    public static DataManager current() {
        if (dataManager == null) {
            dataManager = new DataManager();
        }
        return dataManager;
    }

    public static String getToken() {
        return SESSION_TOKEN;
    }

    /**
     * Возвращаем threadPoolExecutor, чтобы можно было работать в других классах с ним
     */
    public static ScheduledThreadPoolExecutor getThreadPoolExecutor() {
        return threadPoolExecutor;
    }

    /**
     * Возвращает информацию, подключены ли мы к интернету. Результат проверки кэшируется на 2 секунды
     *
     * @param context контекст, от которого мы проверяем наличие подключения
     * @return true, если в данный момент есть соединение
     */
    public static boolean connectedToInternet(Context context) {
        // For example, a check at 10000 ms stores the time; a call at 11500 ms gives a difference
        // of 1500, not above 2000, so it returns the cached value; a call at 12001 ms checks
        // again.
        Calendar now = Calendar.getInstance();
        long currentTimeMs = now.getTimeInMillis();
        if (currentTimeMs - lastTimeInternetConnectionChecked > 2000) {
            lastTimeInternetConnectionChecked = currentTimeMs;
            ConnectivityManager cm =
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

            // No active network counts as offline; a network that is still connecting counts as
            // online.
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            isConnectedToInternet = activeNetwork != null && activeNetwork.isConnectedOrConnecting();
        }
        return isConnectedToInternet;
    }

    @Override
    @Nullable
    public MedicineCard getMedicineCard(final Context context, final String barcode, @Nullable final GetMedicineCardListener medicineCardListener) {
        // The work is only queued here; the result comes later through the listener. If the
        // listener is null, the task still tries to get a token but requests no card.
        threadPoolExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (SESSION_TOKEN == null)
                    SESSION_TOKEN = restAuthService.tryObtainToken(context);
                if (medicineCardListener != null) {
                    if (SESSION_TOKEN == null)
                        medicineCardListener.runMedicineCardCallback(xmlDataService.getMedicineCard(context, barcode, null));
                    else {
                        MedicineCard mc = restDataService.getMedicineCard(context, barcode, null);
                        // пробуем получить кешированное
                        if (mc == null && !DataManager.connectedToInternet(context)) {
                            mc = xmlDataService.getMedicineCard(context, barcode, null);
                        }
                        medicineCardListener.runMedicineCardCallback(mc);
                    }
                }
            }
        });
        // Always null, because the card is delivered asynchronously through the listener.
        return null;
    }

    @Override
    @Nullable
    public MedicineCard getProductCard(final Context context, final String barcode, @Nullable final GetMedicineCardListener medicineCardListener) {
        threadPoolExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (SESSION_TOKEN == null)
                    SESSION_TOKEN = restAuthService.tryObtainToken(context);
                if (medicineCardListener != null) {
                    if (SESSION_TOKEN == null)
                        medicineCardListener.runMedicineCardCallback(xmlDataService.getProductCard(context, barcode, null));
                    else {
                        MedicineCard mc = restDataService.getProductCard(context, barcode, null);
                        // Unlike getMedicineCard, this falls back to the XML source whenever REST
                        // returns null, whether or not the device is online.
                        if (mc == null) {
                            // пробуем получить кешированное
                            mc = xmlDataService.getProductCard(context, barcode, null);
                        }
                        medicineCardListener.runMedicineCardCallback(mc);
                    }

                }
            }
        });
        return null;
    }


    @Override
    @Nullable
    public List<MedicineCard> getMedicineCatalog(final Context context, @Nullable final GetMedicineCatalogListener medicineCatalogListener) {
        threadPoolExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (SESSION_TOKEN == null)
                    SESSION_TOKEN = restAuthService.tryObtainToken(context);
                if (medicineCatalogListener != null) {
                    if (SESSION_TOKEN == null)
                        medicineCatalogListener.runMedicineCatalogCallback(xmlDataService.getMedicineCatalog(context, null));
                    else {
                        // A null list from REST triggers the XML read; an empty list does not, and
                        // it reaches the listener unchanged.
                        List<MedicineCard> mcList = restDataService.getMedicineCatalog(context, null);
                        if (mcList == null)
                            // пробуем получить кешированное
                            mcList = xmlDataService.getMedicineCatalog(context, null);
                        medicineCatalogListener.runMedicineCatalogCallback(mcList);
                    }
                }
            }
        });
        return null;
    }

    @Override
    @Nullable
    public AboutOrContactsContent getAboutContent(final Context context, @Nullable final GetAboutOrContactsListener aboutOrContactsListener) {
        threadPoolExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (SESSION_TOKEN == null)
                    SESSION_TOKEN = restAuthService.tryObtainToken(context);
                if (aboutOrContactsListener != null) {
                    if (SESSION_TOKEN == null)
                        aboutOrContactsListener.getAboutOrContactsContentCallback(xmlDataService.getAboutContent(context, null));
                    else {
                        // Same token-then-REST-then-XML order as the catalog request; null from
                        // both sources reaches the listener as null.
                        AboutOrContactsContent acc = restDataService.getAboutContent(context, null);
                        if (acc == null)
                            // пробуем получить кешированное
                            acc = xmlDataService.getAboutContent(context, null);
                        aboutOrContactsListener.getAboutOrContactsContentCallback(acc);
                    }
                }
            }
        });
        return null;
    }

    @Override
    @Nullable
    public AboutOrContactsContent getContactsContent(final Context context, @Nullable final GetAboutOrContactsListener aboutOrContactsListener) {
        threadPoolExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (SESSION_TOKEN == null)
                    SESSION_TOKEN = restAuthService.tryObtainToken(context);
                if (aboutOrContactsListener != null) {
                    if (SESSION_TOKEN == null)
                        aboutOrContactsListener.getAboutOrContactsContentCallback(xmlDataService.getContactsContent(context, null));
                    else {
                        AboutOrContactsContent acc = restDataService.getContactsContent(context, null);
                        if (acc == null)
                            // пробуем получить кешированное
                            acc = xmlDataService.getContactsContent(context, null);
                        aboutOrContactsListener.getAboutOrContactsContentCallback(acc);
                    }
                }
            }
        });
        return null;
    }

    @Override
    @Nullable
    public CalcResult getCalcResult(final Context context, final ICalcSegment mainSegment, final String productId, @Nullable final GetCalcResultListener calcResultListener) {
        threadPoolExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (SESSION_TOKEN == null)
                    SESSION_TOKEN = restAuthService.tryObtainToken(context);
                if (calcResultListener != null) {
                    if (SESSION_TOKEN == null)
                        calcResultListener.runGetCalcResultCallback(xmlDataService.getCalcResult(context, mainSegment, productId, null));
                    else {
                        // The segment and product id are passed unchanged to whichever source
                        // answers.
                        CalcResult cr = restDataService.getCalcResult(context, mainSegment, productId, null);
                        if (cr == null)
                            // пробуем получить кешированное
                            cr = xmlDataService.getCalcResult(context, mainSegment, productId, null);
                        calcResultListener.runGetCalcResultCallback(cr);
                    }
                }
            }
        });
        return null;
    }

    @Override
    @Nullable
    public XmlInfo getXmlInfo(final Context context, @Nullable final XmlInfoListener xmlInfoListener) {
        threadPoolExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (SESSION_TOKEN == null)
                    SESSION_TOKEN = restAuthService.tryObtainToken(context);
                // No XML fallback here: the file information comes only from REST.
                if (xmlInfoListener != null) {
                    // нет токена - нет возможности получить информацию по файлу
                    if (SESSION_TOKEN == null)
                        xmlInfoListener.runXmlInfoCallback(null);
                    else
                        xmlInfoListener.runXmlInfoCallback(restDataService.getXmlInfo(context, null));
                }
            }
        });
        return null;
    }

    @Override
    @Nullable
    public String getXml(final String xmlUrl, @Nullable final XmlListener xmlListener) {
        threadPoolExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // No token step: the download from the given URL runs even while no session token
                // is held.
                if (xmlListener != null) {
                    String xml = restDataService.getXml(xmlUrl, null);
                    xmlListener.runXmlCallback(xml);
                }
            }
        });
        return null;
    }

    @Override
    @Nullable
    public Geoinformation getGeoInformation(@Nullable final GetGeoInformationListener geoInformationListener) {
        threadPoolExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // The request runs even when the listener is null, and it also does not need a
                // token.
                Geoinformation geoInformation = restDataService.getGeoInformation(null);
                if (geoInformationListener != null)
                    geoInformationListener.runGetGeoInformationCallback(geoInformation);
            }
        });
        return null;
    }

    @Override
    @Nullable
    public boolean sendStatistics(final Context context, final Telemetry telemetry, @Nullable final SendStatisticsListener sendStatisticsListener) {

        // попробуем получить токен устройства, из оперативных данных
        SharedPreferences preferences = context.getSharedPreferences("UriaFarmPrefs", Context.MODE_PRIVATE);
        // Read on the caller's thread before queueing, so the value saved by an earlier
        // sendFirebaseToken call goes with the telemetry. An empty string is stored in the
        // telemetry when no token was saved.
        String firebaseToken = preferences.getString("kPushToken", "");
        telemetry.setRegid(firebaseToken);
        // Logs only whether a token is present, not its value.
        Log.d("FQ", "regid set: " + (telemetry.getRegid() != null && !telemetry.getRegid().isEmpty()));
        threadPoolExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (SESSION_TOKEN == null)
                    SESSION_TOKEN = restAuthService.tryObtainToken(context);
                // Without a session token or a listener, the statistics are not sent and no
                // callback runs at all, so a caller cannot tell failure from silence.
                if (SESSION_TOKEN != null && sendStatisticsListener != null) {
                    boolean isSent = restDataService.sendStatistics(context, telemetry, null);
                    sendStatisticsListener.sendStatisticsCallback(isSent);
                }
            }
        });
        // Always false; the real outcome arrives only through the listener.
        return false;
    }

    @Override
    public boolean sendFeedback(final Context context, final Feedback feedback, @Nullable final SendFeedbackListener sendFeedbackListener) {
        threadPoolExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (SESSION_TOKEN == null)
                    SESSION_TOKEN = restAuthService.tryObtainToken(context);
                // A non-null listener is always called, with false when no session token could be
                // obtained.
                if (sendFeedbackListener != null) {
                    boolean status;
                    if (SESSION_TOKEN == null)
                        status = false;
                    else
                        status = restDataService.sendFeedback(context, feedback, null);
                    sendFeedbackListener.sendFeedbackCallback(status);
                }
            }
        });
        return false;
    }

    @Override
    public boolean sendFirebaseToken(final Context context, final String firebaseToken, @Nullable final SendFirebaseTokenListener sendFirebaseTokenListener) {
        // попробуем сохранить токен в оперативных данных
        SharedPreferences preferences = context.getSharedPreferences("UriaFarmPrefs", Context.MODE_PRIVATE);
        // apply() updates the in-memory preferences at once and writes to disk in the background.
        // A later sendStatistics call therefore reads this token even if the server upload below
        // fails.
        preferences.edit().putString("kPushToken", firebaseToken).apply();

        threadPoolExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (SESSION_TOKEN == null)
                    SESSION_TOKEN = restAuthService.tryObtainToken(context);
                // As in sendStatistics, the callback runs only when both a listener and a session
                // token exist.
                if (sendFirebaseTokenListener != null && SESSION_TOKEN != null) {
                    boolean isSent = restDataService.sendFirebaseToken(context, firebaseToken, null);
                    sendFirebaseTokenListener.tokenSent(isSent);
                }
            }
        });
        return false;
    }
}
