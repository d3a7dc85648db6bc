/*
 * Application object holding app-wide state: config read from assets, the OkHttp client and
 * Retrofit API, registration and login tokens, the checked-in event and a share image cache.
 * Registration, login, user data and the current event are persisted in the "reginfo" preferences
 * and loaded in onCreate. Changes to login, user data and event are announced by local broadcasts
 * that drawers listen for. The messaging token stays pending until it can be sent after
 * registration. onCreate must finish before the getters are used, since it builds every field they
 * return.
 */
package at.garmevan.fanplayphotogram;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;

import at.garmevan.fanplaypg2.R;
import at.garmevan.fanplayphotogram.api.ApiService;
import at.garmevan.fanplayphotogram.api.AuthHeaderInterceptor;
import at.garmevan.fanplayphotogram.api.LanguageInterceptor;
import at.garmevan.fanplayphotogram.api.LoggingInterceptor;
import at.garmevan.fanplayphotogram.model.EventItem;
import at.garmevan.fanplayphotogram.model.SimpleResponse;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.util.Date;
import java.util.Properties;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.impl.AndroidLogger;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class PhotogrammApplication extends Application {

    private Logger logger = LoggerFactory.getLogger(PhotogrammApplication.class);

    public static final Executor executor = Executors.newFixedThreadPool(5);

    static {
        AndroidLogger.setDebugEnabled(false);
    }

    private static Gson gson = new Gson();
    private Properties properties;
    private OkHttpClient httpClient;
    private ApiService api;
    private ShareImageCache storage;
    private ViewModelFactory viewModelFactory;
    private SharedPreferences prefs;
    private String pendingMessagingToken;
    private String appId;
    /**
     * Holds the login token when one is stored, and otherwise the registration token saved under
     * "authToken"; getAuthHeader builds its header from this value.
     */
    private String userToken; // user token, auth token as fallback
    private boolean termsAccepted;
    private EventItem currentEvent;
    private String messageText;

    /**
     * Casts the application context, so this relies on the manifest naming this class as the
     * application.
     */
    public static PhotogrammApplication get(Context context) {
        return (PhotogrammApplication) context.getApplicationContext();
    }

    private static String toJson(EventItem event) {
        return gson.toJson(event);
    }

    /**
     * On success the pending token is cleared only if it still equals the one sent. On an HTTP
     * error the error body is logged and the token stays pending, as it also does on a network
     * failure.
     */
    private void sendMessagingToken(String token) {
        getApi().updateMessagingToken(token).enqueue(new Callback<SimpleResponse>() {
            @Override
            public void onResponse(Call<SimpleResponse> call, Response<SimpleResponse> r) {
                if (r.isSuccessful()) {
                    logger.info("messaging token was updated");
                    // a newer token that came in the meantime stays pending
                    if (token.equals(pendingMessagingToken)) {
                        pendingMessagingToken = null;
                    }
                } else {
                    try {
                        logger.error("could not update messaging token: {}", r.errorBody().string());
                    } catch (IOException err) {
                        logger.info("could not get error after failed update of messaging token", err);
                    }
                }
            }

            @Override
            public void onFailure(Call<SimpleResponse> call, Throwable t) {
                logger.info("could not update messaging token", t);
            }
        });
    }

    /**
     * Reads config/<flavor>/env.properties from assets. On a read error the properties stay empty,
     * so getServerUrl and getPasswordResetUrl return null.
     */
    private void loadEnvironment(String flavor) {
        properties = new Properties();
        InputStream ins = null;
        try {
            ins = getAssets().open("config/" + flavor + "/env.properties");
            properties.load(ins);
        } catch (IOException e) {
            logger.info("error reading env.properties", e);
        } finally {
            try {
                if (ins != null) ins.close();
            } catch (IOException e) {
                logger.info("error closing env.properties ", e);
            }
        }
    }

    /**
     * A missing "event" entry gives null; malformed JSON throws, which loadPreferences catches.
     */
    private static EventItem parseEvent(String json) {
        if (json == null) {
            return null;
        }
        return gson.fromJson(json, EventItem.class);
    }

    private void initNetworking() {
        // Connect timeout is 10 s, write and read 30 s. Interceptors run in the order added:
        // logging, auth header, language.
        httpClient = new OkHttpClient.Builder()
                .connectTimeout(10L, TimeUnit.SECONDS)
                .writeTimeout(30L, TimeUnit.SECONDS)
                .readTimeout(30L, TimeUnit.SECONDS)
                .addInterceptor(new LoggingInterceptor())
                .addInterceptor(new AuthHeaderInterceptor(this))
                .addInterceptor(new LanguageInterceptor())
                .build();

        // server uses milli seconds as timestamp
        GsonBuilder gb = new GsonBuilder();
        // Reads each Date as a JSON number of epoch milliseconds, so 1500 becomes 1.5 seconds past
        // the epoch. This Gson serves only Retrofit, not the static one that stores events.
        gb.registerTypeAdapter(Date.class, new JsonDeserializer<Date>() {
            @Override
            public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
                    throws JsonParseException {
                return new Date(json.getAsJsonPrimitive().getAsLong());
            }
        });
        Gson gson = gb.create();

        Retrofit retrofit = new Retrofit.Builder()
                .client(httpClient)
                .baseUrl(getServerUrl())
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build();

        api = retrofit.create(ApiService.class);
    }

    /**
     * The login token under "userToken" wins, and without it the registration token under
     * "authToken" is used, matching what logout restores. A stored event that cannot be parsed is
     * dropped rather than stopping startup.
     */
    private void loadPreferences() {
        termsAccepted = prefs.getBoolean("termsAccepted", false);
        appId = prefs.getString("appId", null);
        userToken = prefs.getString("userToken", null);
        if (userToken == null) {
            // fallback to auth token
            userToken = prefs.getString("authToken", null);
        }

        if (isRegistered()) {
            logger.info("registration found, ID={}", appId);
        }

        try {
            currentEvent = parseEvent(prefs.getString("event", null));
        } catch (Exception ex) {
            currentEvent = null;
        }

        logger.debug("event id={}", (currentEvent != null ? currentEvent.getId() : -1));
    }

    private void createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.channel_name);
            String description = getString(R.string.channel_description);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(getString(R.string.channel_id), name, importance);
            channel.setDescription(description);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    public String getServerUrl() {
        return properties.getProperty("server.url");
    }

    /**
     * Sets the event in memory and stores it as JSON under "event", then broadcasts eventchange so
     * open drawers refresh. apply() writes asynchronously, and getCurrentEvent reads the in-memory
     * field.
     */
    public void recordCheckin(EventItem event) {
        logger.debug("record checkin to {} - {}", event.getId(), event.getName());
        currentEvent = event;
        SharedPreferences.Editor editor = prefs.edit();
        String json = toJson(event);
        logger.debug("event: {}", json);
        editor.putString("event", json);
        editor.apply();
        Intent intent = new Intent("at.garmevan.eventchange");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * The token is held only in memory until a send succeeds; before registration, or after a
     * failed send, it is sent from saveRegistration. It is lost if the process dies first.
     */
    public void updateMessagingToken(String token) {
        pendingMessagingToken = token;
        if (isRegistered()) {
            sendMessagingToken(token);
        }
    }

    /**
     * The registration token is stored under "authToken" and becomes userToken at once. A
     * messaging token that arrived before registration is sent now.
     */
    public void saveRegistration(String newId, String token) {
        appId = newId;
        userToken = token;

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("appId", newId);
        editor.putString("authToken", token);
        editor.apply();

        if (pendingMessagingToken != null) {
            sendMessagingToken(pendingMessagingToken);
        }
    }

    /**
     * The login token takes over from the registration token. Name and email are stored for the
     * drawer header, and the login broadcast makes open drawers refresh.
     */
    public void saveLogin(String token, String userName, String userEmail) {
        userToken = token;

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("userToken", token);
        editor.putString("userName", userName);
        editor.putString("userEmail", userEmail);
        editor.apply();

        // notify listener of changed userdata
        Intent intent = new Intent("at.garmevan.login");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    public void setTermsAccepted(boolean value) {
        termsAccepted = value;

        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("termsAccepted", value);
        editor.apply();
    }

    public String getPasswordResetUrl() {
        return properties.getProperty("pwreset.url");
    }

    public void setMessageText(String msg) {
        messageText = msg;
    }

    /**
     * Unlike saveLogin this leaves the token untouched and broadcasts the userdata action.
     */
    public void saveUserData(String userName, String userEmail) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("userName", userName);
        editor.putString("userEmail", userEmail);
        editor.apply();

        // notify listener of changed userdata
        Intent intent = new Intent("at.garmevan.userdata");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * True only when both an app id and some token are present; userToken may be either the login
     * or the registration token.
     */
    public boolean isRegistered() {
        return appId != null && userToken != null;
    }

    public String getAuthHeader() {
        return "Bearer " + userToken;
    }

    public OkHttpClient getHttpClient() {
        return httpClient;
    }

    public ApiService getApi() {
        return api;
    }

    public ViewModelFactory getViewModelFactory() {
        return viewModelFactory;
    }

    public boolean isTermsAccepted() {
        return termsAccepted;
    }

    /**
     * Removes login data and the checked-in event, falls back to the registration token still
     * stored under "authToken", and broadcasts logout. That read is unaffected by the removals
     * just applied, since "authToken" is not among them.
     */
    public void logout() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove("userToken");
        editor.remove("userName");
        editor.remove("userEmail");
        editor.remove("event");
        editor.apply();

        currentEvent = null;

        // fallback to auth token
        userToken = prefs.getString("authToken", null);

        // notify listener of changed userdata
        Intent intent = new Intent("at.garmevan.logout");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Checks the stored "userToken" key rather than the field, which also holds the registration
     * token after logout.
     */
    public boolean isLoggedIn() {
        return prefs.getString("userToken", null) != null;
    }

    public String getUserName() {
        return prefs.getString("userName", null);
    }

    public String getUserEmail() {
        return prefs.getString("userEmail", null);
    }

    /**
     * Mirror of recordCheckin: clears the event in memory and in storage and broadcasts
     * eventchange.
     */
    public void recordCheckout() {
        logger.debug("record event check out");
        currentEvent = null;
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove("event");
        editor.apply();
        Intent intent = new Intent("at.garmevan.eventchange");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    public EventItem getCurrentEvent() {
        return currentEvent;
    }

    public File newShareImageFile() {
        return storage.newShareImageFile();
    }

    /**
     * Order matters: prefs must exist before loadPreferences, and properties before
     * initNetworking, which takes the server URL from them. The PROD flavor folder is always the
     * one loaded.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        logger.info("App starting");
        prefs = getSharedPreferences("reginfo", Context.MODE_PRIVATE);
        loadEnvironment("PROD");
        loadPreferences();
        initNetworking();
        storage = new ShareImageCache(this);
        viewModelFactory = new ViewModelFactory(this);
        createNotificationChannel();
    }

    public void clearStorage() {
        storage.clearCache();
    }

    public NetworkInfo getNetworkInfo() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo();
    }

    /**
     * Missing active network info counts as offline.
     */
    public boolean isOnline() {
        NetworkInfo info = getNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * True only for a connected network whose type is Wi-Fi.
     */
    public boolean isOnWifi() {
        NetworkInfo info = getNetworkInfo();
        return info != null && info.isConnected() &&
                info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public String getMessageText() {
        return messageText;
    }
}
