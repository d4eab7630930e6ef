/*
 * Keeps a per-app list of timestamped tokens inside a JSON document of dynamic properties held on
 * the server. fetchDynamicProperties downloads the document into the shared dynamicProperties
 * field and then calls storeToken. storeToken finds or creates this app's section and its tokens
 * array, refreshes the token's date, drops entries older than one month and uploads the whole
 * document. storeToken reads dynamicProperties directly, so a fetch must have filled it first.
 */
package app.dashboard.charts3;

import android.content.Context;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.evnelio.common.api.MainApiClient;
import com.evnelio.common.utils.FileLogger;

import java.util.Calendar;
import java.util.Map;
import java.util.Set;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class DynamicTokenStore {
    private static DynamicTokenStore instance;

    private JsonObject dynamicProperties;

    /**
     * Maps the running package name to the key of this app's section; any unlisted package gets
     * "none", so all such apps share one section.
     */
    private String getAppKey(Context context) {
        switch (context.getPackageName()) {
            case "com.developica.evnelio.mapper":
                return "mapper";
            case "com.evnelio.homeowner":
                return "myEvneLio";
            case "com.solaregde.apps.monitoring":
                return "monitoring";
            case "com.evnelio.apps.activator":
                return "setapp";
            default:
                return "none";
        }
    }

    public static synchronized DynamicTokenStore getInstance() {
        if (instance == null) {
            instance = new DynamicTokenStore();
        }
        return instance;
    }


    /**
     * Dates are Unix seconds (milliseconds divided by 1000), the same unit filterRecentTokens
     * compares against.
     */
    private JsonObject createToken(String token) {
        JsonObject tokenEntry = new JsonObject();
        tokenEntry.addProperty("token", token);
        tokenEntry.addProperty("date", System.currentTimeMillis() / 1000);

        return tokenEntry;
    }

    /**
     * A token already present has its date reset in place, which keeps its position and avoids a
     * duplicate; an unknown token is appended with the current time. The array then goes through
     * filterRecentTokens, so the returned array may be a new object.
     */
    private JsonArray refreshTokens(JsonArray tokensArray, String token) {
        boolean tokenFound = false;
        for (JsonElement jsonElement : tokensArray) {
            if (jsonElement.getAsJsonObject().get("token").getAsString().equals(token)) {
                tokenFound = true;
                jsonElement.getAsJsonObject().remove("date");
                jsonElement.getAsJsonObject().addProperty("date", (System.currentTimeMillis() / 1000));
                break;
            }
        }

        if (!tokenFound) {
            tokensArray.add(createToken(token));
        }

        return filterRecentTokens(tokensArray);
    }

    /**
     * Returns the input unchanged when it is empty, otherwise a new array of the entries dated at
     * or after a cutoff one calendar month back. Example: a token last refreshed 40 days ago is
     * dropped, one refreshed 20 days ago is kept, and one dated exactly at the cutoff stays
     * because the test is >=.
     */
    private JsonArray filterRecentTokens(JsonArray tokensArray) {
        if (tokensArray.size() == 0) {
            return tokensArray;
        }

        Calendar myCalendar = Calendar.getInstance();
        myCalendar.add(Calendar.MONTH, -1); //months is 1 less
        long last30daysTimestamp = myCalendar.getTimeInMillis() / 1000;

        JsonArray filteredTokens = new JsonArray();
        for (JsonElement e : tokensArray) {
            if (e.getAsJsonObject().get("date").getAsLong() >= last30daysTimestamp) {
                filteredTokens.add(e);
            }
        }

        return filteredTokens;
    }

    /**
     * Only a successful response replaces dynamicProperties and calls storeToken with the same
     * context and token; a failed or unsuccessful request is just logged, so no token is stored.
     */
    public void fetchDynamicProperties(final Context context, final String token) {
        Call<JsonObject> call = MainApiClient.getInstance().getUserJsonOperationsService().getDynamicProperties();
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (!response.isSuccessful()) {
                    FileLogger.logDebug("error get dynamic properties callback");
                    return;
                }

                dynamicProperties = response.body();
                storeToken(context, token);
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                FileLogger.logDebug("error get dynamic properties callback");
            }
        });
    }

    /**
     * A missing app section or tokens array is created empty first, so an app's first token yields
     * {"tokens":[{"token":...,"date":...}]} under its key. Upload errors are only logged; the
     * local document keeps the change either way.
     */
    public void storeToken(Context context, String token) {
        String fieldName = getAppKey(context);

        JsonObject appObject;

        Set<Map.Entry<String, JsonElement>> entrySet = dynamicProperties.entrySet();
        // Iterate through the entries
        appObject = null;
        for (Map.Entry<String, JsonElement> entry : entrySet) {
            if (entry.getKey().equals(fieldName)) {
                appObject = entry.getValue().getAsJsonObject();
                break;
            }
        }

        if (appObject == null) {
            dynamicProperties.add(fieldName, new JsonObject());
            appObject = dynamicProperties.getAsJsonObject(fieldName);
        }

        JsonArray tokensArray = null;
        if (appObject.has("tokens")) {
            tokensArray = appObject.getAsJsonArray("tokens");
        }

        if (tokensArray == null) {
            appObject.add("tokens", new JsonArray());
            tokensArray = appObject.getAsJsonArray("tokens");
        }

        // refreshTokens may return a new filtered array, so the result is written back instead of
        // relying on in-place edits.
        appObject.add("tokens", refreshTokens(tokensArray, token));
        dynamicProperties.add(fieldName, appObject);

        MainApiClient.getInstance().getUserJsonOperationsService().putDynamicProperties(dynamicProperties).enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                if (!response.isSuccessful()) {
                    FileLogger.logDebug("error put dynamic properties callback");
                }
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                FileLogger.logDebug("error put dynamic properties callback");
            }
        });
    }
}
