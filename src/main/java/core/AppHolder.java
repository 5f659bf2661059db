package core;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;

import com.calbedex.android_sdk.db.CytezoDatabase;

import java.util.ArrayList;
import java.util.List;

import braronor.FontFamily;
import oa.ControlsVisibility;
import oa.StartMode;
import util.BundleKeys;

/**
 * The SDK's state after {@link #initialize}: account, server, storage, and the listener slots the
 * story screens fill. The server is the region's, unless the system property "cytezo.server.url"
 * names another (a run or test points the SDK at its own server with it).
 */
public final class AppHolder {
    public static final String SERVER_URL_PROPERTY = "cytezo.server.url";

    /**
     * volatile so getInstance sees the newest holder without a lock; only initialize writes it,
     * under the class lock.
     */
    public static volatile AppHolder instance;

    private final Context context;
    private final String accountId;
    private final Region region;
    private final SharedPreferences preferences;
    private CytezoDatabase database;
    private StoryCallback storyCallback;
    private SdkListener sdkListener;
    private StoryEventListener storyEventListener;
    private List<FontFamily> fontFamilies = new ArrayList<>();
    private final Playback playback = new Playback();

    private AppHolder(Context context, String apiKey, String accountId, Region region) {
        // The application context, so the holder keeps no Activity alive.
        this.context = context.getApplicationContext();
        this.accountId = accountId;
        this.region = region;
        this.preferences = this.context.getSharedPreferences("cytezo_prefs", Context.MODE_PRIVATE);
    }

    /** No request of the SDK carries the API key, so it is not kept. */
    public static synchronized void initialize(Context context, String apiKey, String accountId, Region region) {
        // A new holder takes account and region from the new arguments; only listeners and the
        // database carry over.
        AppHolder previous = instance;
        AppHolder holder = new AppHolder(context, apiKey, accountId, region);
        if (previous != null) {
            // A view set up again keeps the screens' listeners and the app's callback.
            holder.storyCallback = previous.storyCallback;
            holder.sdkListener = previous.sdkListener;
            holder.storyEventListener = previous.storyEventListener;
            // Reused so one database instance stays open across initializations.
            holder.database = previous.database;
        }
        // Written last, so a reader sees either the previous holder or this one fully built.
        instance = holder;
    }

    public static boolean isInitialized() {
        return instance != null;
    }

    public static AppHolder getInstance() {
        AppHolder holder = instance;
        // Every getter below assumes initialize ran first.
        if (holder == null) throw new IllegalStateException("AppHolder.initialize was not called");
        return holder;
    }

    /** The account id names the app in every server path. */
    public String getAppId() { return accountId; }

    /** The API base, ending in "/". */
    public String getBaseUrl() {
        // Read on every call, so a changed property applies to the next request; a value without a
        // trailing "/" gets one.
        String url = System.getProperty(SERVER_URL_PROPERTY, region.getUrl());
        return url.endsWith("/") ? url : url + "/";
    }

    /** The origin of the story pages; the same server as the API. */
    public String getHost() { return getBaseUrl(); }

    public int getBackgroundColor() { return Color.BLACK; }

    public SharedPreferences getPreferences() { return preferences; }

    public synchronized CytezoDatabase getDatabase() {
        // Opened lazily under the lock, so two threads cannot open two databases.
        if (database == null) database = CytezoDatabase.Companion.getDatabase(context);
        return database;
    }

    public StoryCallback getStoryCallback() { return storyCallback; }

    public void setStoryCallback(StoryCallback storyCallback) { this.storyCallback = storyCallback; }

    public SdkListener getSdkListener() { return sdkListener; }

    /** The screen that takes playback commands; null when none is open. */
    public void setSdkListener(SdkListener sdkListener) { this.sdkListener = sdkListener; }

    public StoryEventListener getStoryEventListener() { return storyEventListener; }

    public void setStoryEventListener(StoryEventListener storyEventListener) { this.storyEventListener = storyEventListener; }

    public List<FontFamily> getFontFamilies() { return fontFamilies; }

    public void setFontFamilies(List<FontFamily> fontFamilies) { this.fontFamilies = fontFamilies; }

    /** Errors of the network calls go to the app's callback as failures. */
    public ErrorListener errorListener() {
        StoryCallback callback = storyCallback;
        // Bound to the callback set now; a later setStoryCallback does not change the returned
        // listener. Null when none is set.
        return callback == null ? null : callback::onFail;
    }

    public Playback playback() { return playback; }

    public void showNotification(String title, String message, double duration) {
        StoryEventListener listener = storyEventListener;
        // Dropped when no screen is listening.
        if (listener != null) listener.onNotification(title, message, duration);
    }

    /** The one-time tutorial is marked as shown, so no story page asks for it. */
    public void disableOnboarding() {
        preferences.edit().putString(BundleKeys.INSTANCE.tutorialKey(), "presented").apply();
    }

    /** Called when an ad loaded or failed; the SDK keeps no ad cache of its own. */
    public void clearCache() {
    }

    /** Playback commands of the app, handed to the open story screen. */
    public final class Playback {
        public void resume(StartMode mode) {
            // Read into a local once, so a concurrent setSdkListener(null) between check and call
            // cannot cause a NullPointerException.
            SdkListener listener = sdkListener;
            if (listener != null) listener.onStartModeChanged(mode);
        }

        public void pause(ControlsVisibility visibility) {
            SdkListener listener = sdkListener;
            if (listener != null) listener.onControlsVisibilityChanged(visibility);
        }

        public void close() {
            SdkListener listener = sdkListener;
            if (listener != null) listener.onCloseRequested();
        }
    }
}
