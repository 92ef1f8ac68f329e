/*
 * A started service that, on each start, tries two independent uploads, each throttled by a
 * millisecond timestamp stored as a string in "UriaFarmPrefs". Telemetry from
 * Telemetry.getTelemetry goes to DataManager only if the user chose a product or segment. After a
 * successful telemetry send, another is allowed only after 2 minutes. Saved feedback is read
 * through FileManager at most every 30 seconds; its first entry is sent and, on success, removed
 * and the file rewritten. START_NOT_STICKY keeps the system from restarting the service after it
 * is killed.
 */
package com.LansaZa.ufapp.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.util.Log;

import com.LansaZa.ufapp.pojo.Telemetry;
import com.LansaZa.ufapp.pojo.XmlFeedbackSource;
import com.LansaZa.ufapp.utils.DataManager;
import com.LansaZa.ufapp.utils.FileManager;

import java.util.Calendar;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

public class StatisticsService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        final SharedPreferences sp = getSharedPreferences("UriaFarmPrefs", Context.MODE_PRIVATE);

        // The default "0" means never sent; a non-numeric stored value would make Long.valueOf
        // throw. Example: last send at 600000 and now 690000 gives 90000, which is under 120000,
        // so the send is skipped.
        long lastTransactionTimeMs = Long.valueOf(sp.getString("StatisticsLastTransactionTimeMs", "0"));
        if (lastTransactionTimeMs != 0 && Calendar.getInstance().getTimeInMillis() - lastTransactionTimeMs <= 2 * 60 * 1000) {
            Log.d("Statistics Service", "Last transaction was less than 2 minutes ago.");
        } else {
            final Telemetry telemetry = Telemetry.getTelemetry(this);

            // Relies on getTelemetry always giving non-null sets; with both sets empty there is
            // nothing worth sending.
            if (telemetry.getChosenProducts().size() > 0 || telemetry.getChosenSegments().size() > 0) {
                DataManager.current().sendStatistics(this, telemetry, new DataManager.SendStatisticsListener() {
                    @Override
                    public void sendStatisticsCallback(boolean isSuccessful) {
                        if (isSuccessful) {
                            // The time is stored only on success, so a failed send is retried on
                            // the next start without waiting two minutes.
                            sp.edit().putString("StatisticsLastTransactionTimeMs", String.valueOf(Calendar.getInstance().getTimeInMillis())).commit();
                            Log.d("Statistics Service", "Transaction successfull!");
                        }
                    }
                });
            } else {
                Log.d("Statistics Service", "Not enough data for transaction.");
            }
        }

        final long lastFeedbackSendTimeMs = Long.valueOf(sp.getString("StatisticsLastFeedbackSendTimeMs", "0"));
        if (lastFeedbackSendTimeMs != 0 && Calendar.getInstance().getTimeInMillis() - lastFeedbackSendTimeMs <= 30 * 1000) {
            Log.d("Statistics Service", "Last feedback was sent less than 30 seconds ago.");
        } else {
            final Serializer serializer = new Persister();
            final XmlFeedbackSource xmlFeedbackSource = FileManager.current().readSavedFeedback(this, serializer);

            if (xmlFeedbackSource != null) {
                if (xmlFeedbackSource.getFeedbackList() != null && xmlFeedbackSource.getFeedbackList().size() > 0) {
                    // Only the first saved entry is sent per start, so a backlog drains one item
                    // per start, at least 30 seconds apart.
                    DataManager.current().sendFeedback(this, xmlFeedbackSource.getFeedbackList().get(0), new DataManager.SendFeedbackListener() {
                        @Override
                        public void sendFeedbackCallback(boolean isSuccessful) {
                            if (isSuccessful) {
                                // Removes by index 0 on the assumption that the list has not
                                // changed between the send and the callback.
                                xmlFeedbackSource.getFeedbackList().remove(0);
                                try {
                                    FileManager.current().saveFeedback(StatisticsService.this, xmlFeedbackSource, serializer);
                                } catch (Exception e) {
                                    //do nothing
                                }
                                Log.d("Statistics Service", "Feedback was sent successfully!");
                            } else {
                                Log.d("Statistics Service", "There was an error while sending feedback to server.");
                            }
                        }
                    });
                    // Stored as soon as the send is started rather than on its result, so a
                    // failing send is also spaced 30 seconds apart.
                    sp.edit().putString("StatisticsLastFeedbackSendTimeMs", String.valueOf(Calendar.getInstance().getTimeInMillis())).commit();
                }
            }
        }

        Log.d("Statistics Service", "Service started.");
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("Statistics Service", "Service destroyed.");
    }
}
