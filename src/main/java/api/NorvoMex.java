/*
 * Serves as an OkHttp interceptor that looks up actions for each request by the URL's encoded
 * path. An action may delay the request and fake an error code, or serve a stored mock; otherwise
 * the request goes to the network, and in every case the returned response is recorded. All state
 * is static, so every interceptor instance and the debugger screens share the same action maps,
 * flags and capture list. Firebase Realtime Database listeners keep mock bodies current by writing
 * incoming JSON into the matching ResponseObject. Unlike capture, the methods that change state
 * save through prefs without checking it, so init must run before any of them.
 */
package api;

import android.content.Context;
import android.content.SharedPreferences;

import com.evnelio.common.models.norvoMex.ErrorAction;
import com.evnelio.common.models.norvoMex.FirebaseSavedResponse;
import com.evnelio.common.models.norvoMex.InterceptAction;
import com.evnelio.common.models.norvoMex.ResponseObject;
import com.evnelio.common.models.norvoMex.ResponseObjectWrapper;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import java.io.IOException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Keeps the API debugger's intercepted responses, generated errors and captured responses,
 * and stores them in shared preferences.
 */
public class NorvoMex implements Interceptor {
    /**
     * One shared Gson serializes captures and action maps and turns Firebase values back into JSON
     * text.
     */
    private static Gson serializer = new Gson();
    /**
     * Keys are capture times in milliseconds, made unique in capture, so iteration runs from
     * oldest to newest.
     */
    private static TreeMap<Long, CapturedResponse> capturedResponses = new TreeMap<>();
    private static SharedPreferences prefs;
    /**
     * Keyed by response name only: a later intercept reusing a name gets the listener built for
     * the first intercept's key, and removeIntercept detaches by name.
     */
    private static Map<String, ValueEventListener> listeners = new HashMap<>();

    private static boolean interceptorActive = true;
    public static boolean errorGeneratorActive = true;

    /**
     * Set only by loadSettings, from the is_debugger_active preference.
     */
    public static boolean debuggerActive;
    /**
     * Stays true until loadSettings reads should_keep_active.
     */
    private static boolean keepActive = true;
    private static LinkedHashMap<String, ArrayList<FirebaseSavedResponse>> savedResponses = new LinkedHashMap<>();

    /**
     * info object for storing responses and errors
     */
    public static class CapturedResponse {
        private int statusCode;
        /**
         * Unique key in capturedResponses; it starts equal to timestamp and rises by one per
         * collision, so it may exceed it.
         */
        private long key;
        private String url;
        private String method;

        public int getStatusCode() {
            return statusCode;
        }

        public long getTimestamp() {
            return timestamp;
        }

        /**
         * Holds at most the first megabyte of the response body, as peeked in capture.
         */
        public String getBody() {
            return body == null ? "" : body;
        }

        public String getUrl() {
            return url == null ? "" : url;
        }

        public String getMethod() {
            return method;
        }

        public long getKey() {
            return key;
        }

        public String getHeaders() {
            return headers;
        }

        private String headers;
        private long timestamp;
        private String body;
    }

    /**
     * Both maps are keyed by the request's encoded path, without host or query, so every query
     * variant of a path shares one action.
     */
    private static Map<String, InterceptAction> interceptActions = new HashMap<>();
    private static Map<String, ErrorAction> errorActions = new HashMap<>();

    /**
     * Gives the debugger its preferences file, once; the sheet calls it before it changes
     * anything.
     */
    public static void init(Context context) {
        // Only the first context's preferences file is kept; later calls do nothing.
        if (prefs == null) {
            prefs = context.getSharedPreferences("NorvoMex", Context.MODE_PRIVATE);
        }
    }

    /**
     * Actions are keyed by the request's path. An enabled error action (while the error generator
     * is active) delays the call and, unless its code is 0, answers with that code; an enabled
     * intercept (while the interceptor is active) answers with its first response. Every answer
     * is captured.
     */
    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        // The encoded path excludes scheme, host and query, so requests to different hosts with
        // the same path hit the same action.
        String key = request.url().encodedPath();
        Response response = null;

        ErrorAction errorAction = errorActions.get(key);
        // Error actions are checked first; when one yields a response, the intercept below is
        // skipped.
        if (errorGeneratorActive && errorAction != null && errorAction.getEnabled()) {
            try {
                // Sleeps on the thread running the call; an interrupt ends the wait early and sets
                // the interrupt flag again so the caller can still see it.
                Thread.sleep(errorAction.getDelay());
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            // An error code of 0 means delay only: with delay 2000 and code 0 the request waits
            // two seconds, then goes on to the intercept check or the network.
            if (errorAction.getErrorCode() != 0) {
                // The fake error has an empty body with no media type, and the server is never
                // contacted.
                response = new Response.Builder().request(request).protocol(Protocol.HTTP_1_1)
                        .code(errorAction.getErrorCode()).message("NorvoMex")
                        .body(ResponseBody.create(null, "")).build();
            }
        }

        // Reached only when no error response was made; isInterceptEnabled guarantees the action
        // exists and has at least one response.
        if (response == null && interceptorActive && isInterceptEnabled(key)) {
            // Only the first response of the list is served here.
            ResponseObject mock = interceptActions.get(key).getResponses().get(0).getResponseObject();
            try {
                if (mock != null) {
                    response = new Response.Builder().request(request).protocol(Protocol.HTTP_1_1)
                            .code(mock.getReturnCode()).message(mock.getMessage())
                            .body(ResponseBody.create(MediaType.parse(mock.getType()), mock.getResponse())).build();
                }
            } catch (Exception e) {
                // Any exception while building, such as a negative code that OkHttp rejects, drops
                // the mock so the real request runs instead.
                response = null;
            }
        }

        if (response == null) {
            response = chain.proceed(request);
        }
        // Fake errors, mocks and real responses are all captured the same way before being
        // returned.
        capture(request, response);
        return response;
    }

    /**
     * Synchronized because OkHttp may run interceptors on several threads at once, and they share
     * the TreeMap and its keys.
     */
    private static synchronized void capture(Request request, Response response) throws IOException {
        CapturedResponse captured = new CapturedResponse();
        captured.timestamp = System.currentTimeMillis();
        captured.key = captured.timestamp;
        // Two captures at 1000 ms get keys 1000 and 1001, and a third at 1001 then gets 1002.
        while (capturedResponses.containsKey(captured.key)) {
            captured.key++;
        }
        captured.statusCode = response.code();
        captured.url = request.url().toString();
        captured.method = request.method();
        captured.headers = response.headers().toString();
        // peekBody copies up to 1 MiB without consuming the body the caller will read; longer
        // bodies are cut only in the stored copy.
        captured.body = response.peekBody(1024 * 1024).string();
        capturedResponses.put(captured.key, captured);
        // Before init, captures live only in memory.
        if (prefs != null) {
            // Each capture is stored under CR_ plus its key, and the whole key list is rewritten
            // as a JSON array each time, so this commit grows with the capture count.
            prefs.edit().putString("CR_" + captured.key, serializer.toJson(captured))
                    .putString("CAPTURED_RESPONSE_LIST_ORDER", serializer.toJson(capturedResponses.keySet().toArray()))
                    .commit();
        }
    }

    public static void setErrorGeneratorActive(boolean active) {
        errorGeneratorActive = active;
        saveErrorActions();
    }

    public static void setInterceptorActive(boolean active) {
        // The flag is saved with the intercept list under is_interceptor_active.
        interceptorActive = active;
        saveInterceptActions();
    }

    private static void loadSettings() {
        // debuggerActive defaults to false and keepActive to true when nothing is stored.
        debuggerActive = prefs.getBoolean("is_debugger_active", false);
        keepActive = prefs.getBoolean("should_keep_active", true);
    }

    public static void setKeepActive(boolean keep) {
        // Commits synchronously first so loadSettings reads back the new value, which also
        // refreshes debuggerActive.
        prefs.edit().putBoolean("should_keep_active", keep).commit();
        loadSettings();

    }

    public static boolean isKeepActive() {
        return keepActive;
    }

    public static void addErrorAction(String errorKey, ErrorAction responseObject) {
        // A second action for the same key replaces the first.
        errorActions.put(errorKey, responseObject);
        saveErrorActions();
    }

    /**
     * A response named "none" gets no listener under NorvoMex/group/name/data but is still
     * stored. The intercept replaces any earlier one for this key and starts enabled.
     */
    public static void addInterceptResponse(String key, ResponseObjectWrapper response) {
        if (!response.getName().equals("none"))
            FirebaseDatabase.getInstance().getReference().child("NorvoMex").child(response.getGroupName()).child(response.getName()).child("data").addValueEventListener(getListener(key, response.getName()));
        ArrayList<ResponseObjectWrapper> list = new ArrayList<>();
        list.add(response);
        interceptActions.put(key, new InterceptAction(key, true, list));
        saveInterceptActions();
    }

    public static void addInterceptResponses(String key, ArrayList<ResponseObjectWrapper> responses) {
        // Each named response gets its own listener, and the stored intercept replaces any earlier
        // one for the key and starts enabled. Listeners added for a replaced intercept stay
        // attached.
        for (ResponseObjectWrapper obj : responses)
            if (!obj.getName().equals("none")) {
                FirebaseDatabase.getInstance().getReference().child("NorvoMex").child(obj.getGroupName()).child(obj.getName()).child("data").addValueEventListener(getListener(key, obj.getName()));
            }
        interceptActions.put(key, new InterceptAction(key, true, responses));
        saveInterceptActions();
    }


    public static void toggleErrorAction(String errorKey) {
        // An unknown key changes nothing, but the list is still saved.
        if (errorActions.containsKey(errorKey))
            errorActions.get(errorKey).setEnabled(!errorActions.get(errorKey).getEnabled());
        saveErrorActions();
    }

    public static void toggleIntercept(String errorKey) {
        // An intercept without responses cannot be toggled; the toggle stores a new
        // InterceptAction with the same response list instead of changing the old one.
        if (interceptActions.containsKey(errorKey) &&
                interceptActions.get(errorKey).getResponses() != null
                && !interceptActions.get(errorKey).getResponses().isEmpty())
            interceptActions.put(errorKey, new InterceptAction(errorKey, !interceptActions.get(errorKey).getEnabled(), interceptActions.get(errorKey).getResponses()));
        saveInterceptActions();
    }

    public static void clearCapturedResponses() {
        SharedPreferences.Editor edit = prefs.edit();
        // Stored entries are removed by key before the memory map is cleared, since the keys are
        // needed to find them.
        for (long key : capturedResponses.keySet()) {
            edit.remove("CR_" + key);
        }
        edit.remove("CAPTURED_RESPONSE_LIST_ORDER");
        edit.commit();
        capturedResponses.clear();
    }

    public static ArrayList<CapturedResponse> getCapturedResponses() {
        ArrayList<CapturedResponse> list = new ArrayList<>(capturedResponses.values());
        // Works on a copy, so callers get the newest capture first and cannot change the stored
        // map.
        Collections.reverse(list);
        return list;
    }

    public static ErrorAction getErrorAction(String errorKey) {
        return errorActions.get(errorKey);
    }

    public static LinkedHashMap<String, ArrayList<FirebaseSavedResponse>> getSavedResponses() {
        return savedResponses;
    }

    public static Map<String, InterceptAction> getInterceptActions() {
        // Returns the live map, so a caller's changes affect intercept without being saved.
        return interceptActions == null ? new HashMap<String, InterceptAction>() : interceptActions;
    }

    public static boolean isErrorGeneratorActive() {
        return errorGeneratorActive;
    }

    public static boolean isInterceptorActive() {
        return interceptorActive;
    }


    public static int getResponseCount(String interceptKey) {
        // Returns 0 for an unknown key.
        return interceptActions.containsKey(interceptKey) ? interceptActions.get(interceptKey).getResponses().size() : 0;
    }


    /**
     * Returns the listener kept for the given response name, creating it if needed.
     * The listener copies the received data into the first matching response of the intercept.
     *
     * @param interceptedKey key of the intercept whose responses get updated
     * @param responseKey    name of the response to update
     * @return the listener for responseKey
     */
    private static ValueEventListener getListener(final String interceptedKey, final String responseKey) {
        // Created once per response name and kept so removeIntercept can detach the same object
        // later.
        if (listeners.get(responseKey) == null)
            listeners.put(responseKey, new ValueEventListener() {

                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    // The snapshot is read as generic maps, lists and primitives, then serialized
                    // by Gson and parsed back into a JSON tree.
                    Object val = dataSnapshot.getValue(Object.class);
                    JsonElement parsed = JsonParser.parseString(serializer.toJson(val));
                    // Only a JSON object is used; arrays, primitives and null data leave the
                    // responses unchanged.
                    JsonElement converted = parsed.isJsonObject() ? parsed.getAsJsonObject() : null;
                    // The intercept is looked up when data arrives, not when the listener is made,
                    // so it sees the current response list for that key.
                    ArrayList<ResponseObjectWrapper> targetResponses = ((InterceptAction) interceptMap().get(interceptedKey)).getResponses();

                    if (converted == null || targetResponses == null || targetResponses.isEmpty())
                        return;
                    for (ResponseObjectWrapper wrapper : targetResponses) {
                        // Only the first wrapper with this name and a response object is updated.
                        if (wrapper.getResponseObject() != null && responseKey.equals(wrapper.getName())) {
                            wrapper.getResponseObject().setResponseBodyString(converted.toString());
                            break;
                        }
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });
        return listeners.get(responseKey);
    }

    public static boolean isInterceptEnabled(String interceptKey) {
        // True only when the action exists, is enabled and has a non-empty response list, which is
        // what lets intercept read index 0.
        return interceptActions.containsKey(interceptKey) && interceptActions.get(interceptKey).getEnabled()
                && interceptActions.get(interceptKey).getResponses() != null
                && !interceptActions.get(interceptKey).getResponses().isEmpty();
    }

    public static void removeCapturedResponse(CapturedResponse response) {
        SharedPreferences.Editor edit = prefs.edit();
        // Removes by key, so the object passed only needs the stored capture's key.
        NorvoMex.capturedResponses.remove(response.getKey());
        edit.remove("CR_" + response.key);
        // The order list is rebuilt from the remaining keys.
        edit.putString("CAPTURED_RESPONSE_LIST_ORDER", serializer.toJson(NorvoMex.capturedResponses.keySet().toArray()));
        edit.commit();
    }

    public static void removeErrorAction(String errorKey) {
        errorActions.remove(errorKey);
        saveErrorActions();
    }

    public static void removeIntercept(String errorKey) {
        // cancel listeners to those responses:

        ArrayList<ResponseObjectWrapper> targets = interceptActions.get(errorKey).getResponses();
        // Expects an intercept under this key. Dropping listeners from the map lets getListener
        // build fresh ones if the names are used again.
        if (targets != null && !targets.isEmpty()) {
            for (ResponseObjectWrapper target : targets) {
                // Responses named none never got a listener.
                if ("none".equals(target.getName()))
                    continue;
                if (listeners.containsKey(target.getName())) {
                    // Detaches from the same group, name and data path used when the listener was
                    // added.
                    FirebaseDatabase.getInstance().getReference().child("NorvoMex").child(target.getGroupName()).child(target.getName()).child("data").removeEventListener(listeners.get(target.getName()));
                    listeners.remove(target.getName());
                }
            }
        }
        interceptActions.remove(errorKey);
        saveInterceptActions();
    }

    public static void saveErrorActions() {
        // An empty map is saved as an empty string rather than as JSON.
        String data = errorActions != null && !errorActions.isEmpty() ? serializer.toJson(errorActions) : "";
        prefs.edit().putString("error_gen_list", data).commit();
    }

    public static void saveInterceptActions() {
        // The intercept list and the interceptor flag are saved in one commit.
        String data = interceptActions != null && !interceptActions.isEmpty() ? serializer.toJson(interceptActions) : "";
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString("last_session_data", data);
        edit.putBoolean("is_interceptor_active", interceptorActive).commit();
    }

    /**
     * Raw, package-visible access used by the listener, which casts the values back to
     * InterceptAction.
     */
    static Map interceptMap() {
        return interceptActions;
    }
}
