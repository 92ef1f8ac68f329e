/*
 * Requests an auth token using the client UUID stored in the app preferences. The token is parsed
 * from the "token" field of the JSON object that HttpManager.postRequest returns.
 */
package com.LansaZa.ufapp.utils;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;
import org.json.JSONTokener;

final class RestAuthService {

    private static final String APP_KEY = "YOUR_APP_KEY";

    /**
     * Returns null when no client UUID has been stored yet, or when the request or JSON parsing
     * fails.
     */
    public String tryObtainToken(Context context) {

        String restMethod = "getToken";
        String token = null;

        SharedPreferences sharedPreferences = context.getSharedPreferences(SPConstants.NAME, Context.MODE_PRIVATE);

        String clientUUID = sharedPreferences.getString(SPConstants.CLIENT_UUID, null);

        if (clientUUID != null) {

            String requestParams = String.format("method=%s&udid=%s&key=%s", restMethod, clientUUID, APP_KEY);

            try {

                String response = HttpManager.postRequest(requestParams);

                JSONObject jsonObject = (JSONObject) new JSONTokener(response).nextValue();
                token = jsonObject.getString("token");

            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        return token;

    }

}
