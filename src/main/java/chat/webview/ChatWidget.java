/*
 * Hosts a chat web page in one shared WebView and connects it both ways with native code.
 * getInstance hands out a single process-wide object and records the latest Activity or
 * application context in static fields. connectWebView builds the WebView, exposes this object to
 * page script under bridgeName, and loads a generated HTML page that binds chat events and pulls a
 * tracker script from scriptHost. The page then calls back through the @JavascriptInterface
 * methods, which update chat state and forward events to the ChatListener, while native code
 * reaches the page through runJs. showChatPane and hideChatPane move the WebView into the current
 * activity's root layout and toggle its visibility; disconnect blanks it and keeps it as
 * oldWebView. The file chooser flow needs the host activity to pass its activity results to
 * handleActivityResult.
 */
package chat.webview;

import model.Basket;
import model.BasketItem;
import model.ChatType;
import model.TrackingEvent;

import ui.LoadingDialog;

import com.sydemex.dealstogo.R;

import callback.ChatListener;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.fullstory.FS;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance holds all chat state. Its fields are touched from the UI thread, from posted
 * runnables, and from the bridge methods, which WebView calls on its own background thread rather
 * than the UI thread.
 */
public class ChatWidget {
    private WebView webView;
    private ViewGroup container;

    /**
     * Holds the most recent Activity passed to getInstance, connectWebView, showChatPane or
     * reattachWebView. Several methods cast it to Activity to reach runOnUiThread, so they assume
     * it holds an Activity; appContext is read only by loadPushToken when no activity context has
     * been set.
     */
    private static Context activityContext = null;
    private static Context appContext = null;
    /**
     * The callback WebView handed to onShowFileChooser. openFileChooser copies it into
     * filePathCallback, and cancelFileChooser answers it with null.
     */
    private ValueCallback<Uri[]> fileCallback;

    private ChatListener listener;

    /**
     * widgetId receives connectWebView's baseUrl argument. All six values are kept so that
     * showChatPane can rebuild the WebView with the same arguments after a disconnect.
     */
    private String widgetId, bridgeName, scriptHost, baseUrl, account, subsiteId;
    private Activity activity;

    /**
     * Starts empty; reset sets it to null, and getBasket recreates an empty one on the next
     * request.
     */
    private Basket basket = new Basket(null, null);

    private File imageFile;
    /**
     * A "file:" URI string for the temporary camera image. handleActivityResult falls back to it
     * when the chooser result carries no data string.
     */
    private String photoPath;
    /**
     * The callback that handleActivityResult answers. It is set from fileCallback when a chooser
     * is launched, and it is nulled after every answer so that no request is answered twice.
     */
    public ValueCallback<Uri[]> filePathCallback;

    private LoadingDialog loadingDialog;

    private TrackingEvent trackingEvent = null;
    private BasketItem basketItem;

    private Uri pendingUri = null;
    /**
     * A no-argument Handler binds to the looper of the thread that created the singleton; the
     * reachability loop runs on it.
     */
    Handler handler = new Handler();
    /**
     * Kept so that disconnect and connectWebView can remove the repeating reachability task from
     * the handler.
     */
    Runnable reachRunnable = null;
    /**
     * The last unread count reported by the page through unReadCount.
     */
    private int unreadCount = 0;

    /**
     * The WebView that disconnect detached from use. It stays in the layout, so showChatPane and
     * hideChatPane hide it and onCloseChat checks its visibility.
     */
    private WebView oldWebView;
    /**
     * Empty until the page first reports a chat id through currentChatID.
     */
    private String currentChatId = "";
    private HashMap<String, String> extraData = new HashMap<String, String>();
    private boolean sendPending = false;
    private ChatType productType = ChatType.Product;
    /**
     * Passed to evaluateJavascript by disconnect; it runs the page's disconnectMe, which reports
     * the chat id and then disconnects the chat.
     */
    private String disconnectScript = "javascript:disconnectMe();";
    /**
     * Set by showChatPane and cleared by hideChatPane and onCloseChat. onChatVisible uses it to
     * choose between dismissing the loading dialog at once or after eight seconds.
     */
    private boolean chatOpen = false;
    /**
     * When false, connectWebView creates the loading dialog but never shows it.
     */
    private boolean showLoading = true;
    /**
     * Cleared by onPageStarted and set again by onPageFinished or shouldOverrideUrlLoading;
     * disconnect also clears it. While it is false, connectWebView discards the current WebView
     * and builds a fresh one instead of reattaching it.
     */
    private boolean pageLoaded = true;
    /**
     * Set when a navigation is intercepted before the current page finished loading; the next
     * onPageFinished clears it instead of setting pageLoaded.
     */
    private boolean pendingReload = false;
    /**
     * True when the chat id the page last reported differs from the id stored in preferences. It
     * is passed with each notification to the listener.
     */
    private boolean proactiveChat = false;
    /**
     * Milliseconds: 40000 gives a first reachability check 40 seconds after start and a repeat
     * every 40 seconds after that.
     */
    int reachIntervalMs = 40000;
    private String pushToken;

    /**
     * Created on the first getInstance call; nothing here ever clears it.
     */
    private static ChatWidget instance;

    /**
     * Private so that every caller goes through getInstance and shares one WebView and one set of
     * state.
     */
    private ChatWidget() {}

    /**
     * Turns a call into a javascript: URL and loads it on the WebView's thread. For example,
     * runJs("trackOrder", {"a":1}) loads "javascript:trackOrder({"a":1})", and a null data loads
     * "javascript:trackOrder()". When webView is null at call time, the call is dropped without
     * any signal.
     */
    private void runJs(final String functionName, final JSONObject data) {
        String js = null;

        if (data != null) {
            js = "javascript:" + functionName + "(" + data.toString() + ")";
        } else {
            js = "javascript:" + functionName + "()";
        }

        // js is assigned twice, so it is not effectively final; this copy lets the anonymous
        // Runnable capture it.
        final String finalJS = js;
        if (this.webView != null) {
            this.webView.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (finalJS != null) {
                            // The field is checked again because disconnect may set it to null
                            // between posting and running. Any exception thrown by the load is
                            // swallowed.
                            if (ChatWidget.this.webView != null)
                            {
                                WebView webView = ChatWidget.this.webView;
                                FS.trackWebView(webView);
                                webView.loadUrl(finalJS);
                            }

                        }
                    } catch (Exception ex) { }
                }
            });
        }
    }

    /**
     * The name is "JPEG_" plus a timestamp in the yyyyMMdd_HHmmss pattern plus "_"; createTempFile
     * adds random digits and ".jpg". If getExternalCacheDir returns null, createTempFile falls
     * back to the system temp directory. The file is also kept in imageFile.
     */
    private File createImageFile() throws IOException {
        String imageFileName = "JPEG_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + "_";
        imageFile = File.createTempFile(imageFileName, ".jpg", activityContext.getExternalCacheDir());
        return imageFile;
    }

    /**
     * Posts the dismissal to the UI thread and reads the loadingDialog field when the runnable
     * runs, so it closes whichever dialog is current at that moment. Nothing happens when
     * activityContext is not an Activity, and exceptions are swallowed.
     */
    private void dismissLoading() {
        try {
            if (this.loadingDialog != null) {
                if (activityContext instanceof Activity) {
                    Activity activity = (Activity) activityContext;
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (loadingDialog != null && loadingDialog.isShowing()) {
                                loadingDialog.dismiss();
                            }
                        }
                    });
                }
            }
        } catch (final Exception e) {

        }
    }

    /**
     * Every call overwrites the context field that matches its kind, so the most recently passed
     * Activity wins. A non-Activity context leaves activityContext as it was.
     */
    public static ChatWidget getInstance(Context context) {
        if (instance == null) {
            instance = new ChatWidget();
        }

        if (context instanceof Activity) {
            activityContext = context;
        } else {
            appContext = context;
        }
        return instance;
    }

    /**
     * Codes that match none of the listed constants give a null message, and then nothing is
     * reported. The listener is called on the caller's thread, not posted to the UI thread.
     */
    private void reportWebError(int statusCode, WebView webView, Activity activity) {
    // Map the WebView error code to a message for the listener
    String message = null;
        if (statusCode == WebViewClient.ERROR_AUTHENTICATION) {
        message = "User authentication failed on server";
    } else if (statusCode == WebViewClient.ERROR_TIMEOUT) {
        message = "The server is taking too much time to communicate. Try again later.";
    } else if (statusCode == WebViewClient.ERROR_TOO_MANY_REQUESTS) {
        message = "Too many requests during this load";
    } else if (statusCode == WebViewClient.ERROR_BAD_URL) {
        message = "Check entered URL..";
    } else if (statusCode == WebViewClient.ERROR_CONNECT) {
        message = "Failed to connect to the server";
    } else if (statusCode == WebViewClient.ERROR_FAILED_SSL_HANDSHAKE) {
        message = "Failed to perform SSL handshake";
    } else if (statusCode == WebViewClient.ERROR_PROXY_AUTHENTICATION) {
        message = "User authentication failed on proxy";
    } else if (statusCode == WebViewClient.ERROR_REDIRECT_LOOP) {
        message = "Too many redirects";
    } else if (statusCode == WebViewClient.ERROR_UNSUPPORTED_AUTH_SCHEME) {
        message = "Unsupported authentication scheme (not basic or digest)";
    } else if (statusCode == WebViewClient.ERROR_UNSUPPORTED_SCHEME) {
        message = "unsupported scheme";
    } else if (statusCode == WebViewClient.ERROR_FILE) {
        message = "Generic file error";
    } else if (statusCode == WebViewClient.ERROR_FILE_NOT_FOUND) {
        message = "File not found";
        }
            else if (statusCode == WebViewClient.ERROR_IO) {
        message = "The server failed to communicate. Try again later.";
    }

        if (message != null && ChatWidget.this.listener != null) {
            ChatWidget.this.listener.onError(message, statusCode);
    }
    }

    private void trackPageView() {
        // Requires trackingEvent to be set; startTracking sets it before scheduling this method.
        JSONObject data = ChatWidget.this.trackingEvent.buildJson();

        try {
            // An open basket, one that is neither complete nor pending, marks the view as an
            // automatic trigger and attaches the basket's order info as a string.
            if (ChatWidget.this.basket != null && !ChatWidget.this.basket.isComplete() && !ChatWidget.this.basket.isPending()) {
                data.put(Keys.triggerKey, "auto");
                data.put(Keys.basketKey, ChatWidget.this.getBasket().getOrderInfo().toString());
            }

            if (ChatWidget.this.pushToken != null && !ChatWidget.this.pushToken.isEmpty()) {
                // With no "data" key, a new object holding only the token is added.
                if (data != null && !data.has("data")) {
                    JSONObject pnDataOb = new JSONObject();
                    pnDataOb.put("pn-gcm-token", ChatWidget.this.pushToken);
                    data.put("data", pnDataOb);
                } else {
                    // Otherwise the existing "data" value is copied through its string form, the
                    // token is added to the copy, and the copy replaces it, so earlier keys
                    // survive.
                    JSONObject pnDataOb = new JSONObject(data.get("data").toString());
                    pnDataOb.put("pn-gcm-token", ChatWidget.this.pushToken);
                    data.put("data", pnDataOb);
                }
            }

            if (ChatWidget.this.trackingEvent != null && ChatWidget.this.trackingEvent.getTags() != null && ChatWidget.this.trackingEvent.getTags().length > 0) {
                // Tags are joined after the fixed "SDK" tag; any tag longer than 255 characters is
                // only logged and is not sent.
                String tags = "SDK,";
                for (int i = 0; i < ChatWidget.this.trackingEvent.getTags().length; i++) {
                    if (ChatWidget.this.trackingEvent.getTags()[i].length() > 255) {
                        FS.log_d("InsideClientTagLimit", "<" + ChatWidget.this.trackingEvent.getTags()[i] + "> is not sent because it exceeds the 255 character limit");
                    } else {
                        tags += ChatWidget.this.trackingEvent.getTags()[i] + ",";
                    }
                }

                // The string always ends with a comma at this point, so the final comma is
                // removed. Tags {"a","b"} give "SDK,a,b", and a single 300-character tag gives
                // "SDK".
                tags = tags.length() > 0 ? tags.substring(0, tags.length() - 1) : tags;
                data.put("tags", tags);
            } else {
                data.put("tags", "SDK");
            }

            // The page's trackView uses view.url as the current URL when it is present, and
            // otherwise the page's own location.
            ChatWidget.this.runJs("trackView", data);
        } catch (JSONException e) {
            FS.log_d("ERROR", e.getLocalizedMessage());
            e.printStackTrace();
        } catch (Exception e) {
            FS.log_d("ERROR", e.getLocalizedMessage());
            e.printStackTrace();
        }
    }

    /**
     * Called from the reachability worker thread. It assumes activityContext holds an Activity and
     * posts the listener's onError to that activity's UI thread; an exception from the listener is
     * only printed.
     */
    private void reportConnectionError(final String message, final int statusCode) {
        if (this.listener != null) {
            Activity activity = (Activity) activityContext;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        ChatWidget.this.listener.onError(message, statusCode);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Launches a system chooser whose main intent picks any openable content, with camera and
     * video capture offered as extra choices. It returns true once the chooser is started; if no
     * activity can handle it, it clears filePathCallback and returns false, and onShowFileChooser
     * passes that value back to the WebView.
     */
    private boolean openFileChooser() {
        Activity activity = (Activity) activityContext;

        if (filePathCallback != null) {
            // A request still waiting is answered with null first, so that the WebView is not left
            // holding an unanswered callback.
            filePathCallback.onReceiveValue(null);
        }

        // fileCallback must already be set; onShowFileChooser stores it before calling, and
        // openFileChooserNow reuses the last one stored.
        filePathCallback = fileCallback;

        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera option is offered only when some app can handle image capture and the
        // temporary file was created; otherwise only the video option is in the initial intents.
        if (takePictureIntent.resolveActivity(activity.getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            try {
                // If creating the file fails, photoFile stays null, the exception is logged, and
                // the camera intent is dropped below.
                photoFile = createImageFile();
                photoPath = "file:" + photoFile.getAbsolutePath();
                takePictureIntent.putExtra("PhotoPath", photoPath);
            } catch (IOException ex) {
                // Error occurred while creating the File
                FS.log_e("Inside Client", "Unable to create Image File", ex);
            }

            // Continue only if the File was successfully created
            if (photoFile != null) {
                // The camera receives a content URI from the FileProvider whose authority is the
                // package name plus ".provider". photoPath keeps the "file:" form that
                // handleActivityResult parses.
                photoPath = "file:" + photoFile.getAbsolutePath();
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                        FileProvider.getUriForFile(activity, activity.getPackageName() + ".provider", photoFile));
            } else {
                // With a null camera intent, the array of extra choices holds only the video
                // intent.
                takePictureIntent = null;
            }
        }

        Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
        contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
        contentSelectionIntent.setType("*/*");

        Intent takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        // Names a timestamped .mp4 file in the external cache directory as the video output.
        takeVideoIntent.putExtra(MediaStore.EXTRA_OUTPUT, activity.getExternalCacheDir() + "/videocapture" + timeStamp + ".mp4");

        // With a working camera the extra choices are {camera, video}; otherwise they are {video}.
        Intent[] intentArray = takePictureIntent != null ? new Intent[]{takePictureIntent, takeVideoIntent} : new Intent[]{takeVideoIntent};

        Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
        chooserIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
        chooserIntent.putExtra(Intent.EXTRA_TITLE, "Choose an action");
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);

        try {
            // Request code 2 is the only code handleActivityResult treats as this chooser's
            // result.
            activity.startActivityForResult(chooserIntent, 2);
            return true;
        } catch (ActivityNotFoundException e) {
            filePathCallback = null;
            return false;
        }
    }

    /**
     * A null token reads the stored token from preferences; a non-null token is saved synchronously
     * with commit before use.
     */
    private void storePushToken(String token, Context context) {
        // An absent key reads as an empty string.
        if (token == null) {
            token = context.getSharedPreferences(Keys.preferencesName, Context.MODE_PRIVATE).getString(Keys.pushTokenKey, "");
        } else {
            SharedPreferences.Editor editor = context.getSharedPreferences(Keys.preferencesName, Context.MODE_PRIVATE).edit();
            editor.putString(Keys.pushTokenKey, token);
            editor.commit();
        }

        // An empty or null token is replaced with the fixed default string, so pushToken is never
        // empty after this method runs.
        if (token == null || token.isEmpty()) {
            pushToken = "YOUR_DEFAULT_PUSH_TOKEN";
        } else {
            pushToken = token;
        }
    }

    /**
     * Writes the static field, so the change is seen by every later user of activityContext,
     * including the bridge methods.
     */
    private void setActivityContext(Context context) {
        this.activityContext = context;
    }

    /**
     * Called when the page's tracker finishes loading. A fresh event is created only when none
     * exists, so tags from an earlier startTracking call are kept. The push token is reloaded from
     * preferences before the view is built.
     */
    private void trackHomeView(String type, String name, String image) {
        if (ChatWidget.this.trackingEvent == null) {
            ChatWidget.this.trackingEvent = new TrackingEvent(ChatType.Home, name, null, image, null, null, null, null, null);
        }

        JSONObject data = new JSONObject();
        loadPushToken(null);

        try {
            data.put("type", type);
            data.put("name", name);
            if (ChatWidget.this.pushToken != null && !ChatWidget.this.pushToken.isEmpty()) {
                JSONObject pnDataOb = new JSONObject();
                pnDataOb.put("pn-gcm-token", ChatWidget.this.pushToken);
                data.put("data", pnDataOb);
            }

            // The image key is added only for a non-empty image.
            if (image != null && image.length() > 0) {
                data.put("img", image);
            }

            if (ChatWidget.this.trackingEvent != null && ChatWidget.this.trackingEvent.getTags() != null && ChatWidget.this.trackingEvent.getTags().length > 0) {
                // Uses the same tag rule as trackPageView: "SDK" comes first, tags over 255
                // characters are skipped, and the final comma is removed.
                String tags = "SDK,";
                for (int i = 0; i < ChatWidget.this.trackingEvent.getTags().length; i++) {
                    if (ChatWidget.this.trackingEvent.getTags()[i].length() > 255) {
                        FS.log_d("InsideClientTagLimit", "{" + ChatWidget.this.trackingEvent.getTags()[i] + "} is not sent because it exceeds the 255 character limit");
                    } else {
                        tags += ChatWidget.this.trackingEvent.getTags()[i] + ",";
                    }
                }

                tags = tags.length() > 0 ? tags.substring(0, tags.length() - 1): tags;
                data.put("tags", tags);
            } else data.put("tags", "SDK");
            ChatWidget.this.runJs("trackView", data);
        } catch (JSONException e) {
            FS.log_d("ERROR", e.getLocalizedMessage());
            e.printStackTrace();
        } catch (Exception e) {
            FS.log_d("ERROR", e.getLocalizedMessage());
            e.printStackTrace();
        }
    }

    /**
     * Moves the existing WebView into a different activity's layout. It does nothing when
     * container already belongs to that activity, and it assumes container is non-null and its
     * context is an Activity. The WebView is added hidden; showChatPane makes it visible.
     */
    private void reattachWebView(Activity activity) {
    if (webView != null && (!((Activity) container.getContext()).equals(activity))) {
        setActivityContext(activity);
        // A view can have only one parent, so it must be removed from the old layout before it is
        // added to the new one.
        if (webView.getParent() != null) {
            ((ViewGroup) webView.getParent()).removeView(webView);
        }

        ViewGroup contentView = activity.findViewById(android.R.id.content);
        // The pane goes into the first child of the activity's content root, not into the root
        // itself.
        ChatWidget.this.container = (ViewGroup) contentView.getChildAt(0);
        webView.setLayoutParams(container.getLayoutParams());
        webView.setVisibility(View.GONE);

        container.addView(webView);
        }
    }

    /**
     * Sends every basket item to the page through addItem, then sends the order through
     * trackOrder. Items reach the page before the order is tracked because runJs posts them in
     * this sequence to the same WebView. Afterwards the basket is no longer marked pending, so
     * trackPageView may attach it again.
     */
    private void sendBasket() {
        if (basket != null) {
            Iterator it = basket.getItems().entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry pair = (Map.Entry) it.next();
                // The field ends up holding the last item sent.
                this.basketItem = (BasketItem) pair.getValue();
                this.runJs("addItem", this.basketItem.toJson());
            }
        }
        if (basket != null) {
            ChatWidget.this.getBasket().getOrderInfo();
            this.runJs("trackOrder", basket.toOrderJson());
            basket.setPending(false);
        }
    }

    /**
     * Runs entirely on the given activity's UI thread. When no WebView exists, it only starts
     * connectWebView with the stored arguments and returns, so the pane is not opened on that
     * call. Otherwise it moves the WebView into this activity, shows it, and asks the page to open
     * the chat.
     */
    public void showChatPane(final Activity activity, final int topMargin, final int bottomMargin) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(ChatWidget.this.oldWebView != null) {
                    if(activityContext instanceof Activity) {
                        Activity activity = (Activity)activityContext;
                        // This already runs on the UI thread, and runOnUiThread runs the action at
                        // once when it is called from that activity's UI thread.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if ((ChatWidget.this.oldWebView != null) && (ChatWidget.this.oldWebView.getParent() != null)) {
                                    ChatWidget.this.oldWebView.setVisibility(View.GONE);
                                }
                            }
                        });
                    }
                }
                setActivityContext(activity);

                if(webView != null && webView.getParent() != null) {
                    ((ViewGroup) webView.getParent()).removeView(webView);
                } else if (webView == null) {
                    connectWebView(activity, widgetId, account, scriptHost, bridgeName, subsiteId);
                    return;
                }
                ViewGroup contentView = activity.findViewById(android.R.id.content);
                container = (ViewGroup) contentView.getChildAt(0);
                LinearLayout.LayoutParams params = null;

                // Margins are applied only when both are non-zero. Top 100 with bottom 0 takes the
                // plain branch, and the pane fills the container.
                if (topMargin != 0 && bottomMargin != 0) {
                    params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                    params.setMargins(0, topMargin, 0, bottomMargin);
                    webView.setLayoutParams(container.getLayoutParams());
                    webView.setVisibility(View.VISIBLE);
                    container.addView(webView, params);
                } else {
                    webView.setLayoutParams(container.getLayoutParams());
                    webView.setVisibility(View.VISIBLE);
                    container.addView(webView);
                }
                // The page's openChatPane receives no eventId here, so it skips the pre-chat
                // workflow handling and opens the pane after 30 ms.
                ChatWidget.this.runJs("openChatPane", null);
                chatOpen = true;
            }
        });
    }

    /**
     * Returns the object typed as clazz, or null when clazz is null or the object is not an
     * instance of it. An Integer 42 checked against String.class gives null.
     */
    public <T> T castTo(Object object, Class<T> clazz) {
        return (
                clazz != null && clazz.isInstance(object)
                        ? clazz.cast(object)
                        : null
        );
    }

    /**
     * Only checks the permission against activityContext; it never requests it.
     */
    public boolean hasCameraPermission() {
        return ContextCompat.checkSelfPermission(activityContext, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The page is told to close first; the views are then hidden on the UI thread but stay
     * attached. When activityContext is not an Activity, only the page is told.
     */
    public void hideChatPane() {
        ChatWidget.this.runJs("closeChatPane", null);
        ChatWidget.this.chatOpen = false;
        if (activityContext instanceof Activity) {
            Activity activity = (Activity) activityContext;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (webView != null && webView.getParent() != null) {
                        webView.setVisibility(View.GONE);
                    }
                }
            });

            if(oldWebView != null) {
                if(activityContext instanceof Activity) {
                    Activity oldActivity = (Activity)activityContext;
                    oldActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if ((ChatWidget.this.oldWebView != null) && (ChatWidget.this.oldWebView.getParent() != null)) {
                                ChatWidget.this.oldWebView.setVisibility(View.GONE);
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * The listener's onDisconnected fires when the disconnect script's evaluation completes. The
     * WebView is then blanked and kept as oldWebView. With webView null, later runJs calls are
     * dropped and showChatPane builds a new WebView. With pageLoaded false, connectWebView also
     * builds a new one.
     */
    public void disconnect() {
        if (this.webView != null) {
            this.webView.evaluateJavascript(this.disconnectScript, new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String s) {
                    if (listener != null) {
                        FS.log_d("INSIDE", "InsideClient.disconnect called");
                        listener.onDisconnected();
                    }
                }
            });
            this.oldWebView = this.webView;
            WebView webView = this.oldWebView;
            FS.trackWebView(webView);
            webView.loadUrl("about:blank");
            this.webView = null;
            this.pageLoaded = false;
        }

        try
        {
            // The reachability loop reschedules itself, so it only stops when its runnable is
            // removed here or in connectWebView.
            if (this.handler != null && this.reachRunnable != null) {
                this.handler.removeCallbacks(this.reachRunnable);
            }
        }
        catch (Exception e)
        {
            FS.log_d("Inside Disconnect", "Website Handler not removed");
        }

        if (this.loadingDialog != null) {
            // The dialog is hidden, not dismissed.
            this.loadingDialog.hide();
        }
    }

    /**
     * After reset has set the basket to null, this returns a new empty basket rather than null.
     */
    public Basket getBasket() {
        if (basket == null) {
            basket = new Basket(null, null);
        }

        return basket;
    }

    /**
     * Returns an empty string until the page has reported an id.
     */
    public String getChatId() {
        return this.currentChatId;
    }

    /**
     * The baseUrl parameter is stored as the widget id and also used as the base URL of the page,
     * which sets the origin the loaded script runs under.
     */
    public void connectWebView(Activity activity, String baseUrl, String account, String scriptHost, String bridgeName, String subsiteId) {
        // All arguments are stored even when the existing WebView is only reattached, so a later
        // rebuild uses the latest values.
        this.activity = activity;
        this.widgetId = baseUrl;
        this.account = account;
        this.scriptHost = scriptHost;
        this.bridgeName = bridgeName;
        this.subsiteId = subsiteId;

        this.activityContext = activity;

        // The previous dialog is closed before the field is replaced with a new, non-cancelable
        // dialog for this activity.
        dismissLoading();
        this.loadingDialog = new LoadingDialog(this.activityContext, R.string.chat_loading_message);
        this.loadingDialog.setCancelable(false);

        // A new WebView is built when none exists or when the last page never finished loading
        // (that one is then removed, its polling stopped, and destroyed); otherwise the existing
        // one is only moved into the new activity's layout by reattachWebView.
        if (this.webView == null || !pageLoaded) {
            // The old WebView is detached, its reachability polling stopped, and it is destroyed
            // before the new one is built.
            if (this.webView != null) {
                if (this.webView.getParent() != null) {
                    ((ViewGroup) this.webView.getParent()).removeView(this.webView);
                }
                if (this.reachRunnable != null) {
                    this.handler.removeCallbacks(this.reachRunnable);
                }
                this.webView.destroy();
            }
            ViewGroup contentView = activity.findViewById(android.R.id.content);
            // The WebView is hosted in the first child of the activity's content root;
            // showChatPane and reattachWebView use the same spot.
            ChatWidget.this.container = (ViewGroup) contentView.getChildAt(0);
            WebView insideWebView = new WebView(this.activityContext);
            insideWebView.setLayoutParams(ChatWidget.this.container.getLayoutParams());
            FS.log_d("INSIDE", "InsideClient.connectWebView called");

            this.webView = insideWebView;
            insideWebView.setVisibility(View.GONE);
            this.baseUrl = baseUrl;
            // Page script reaches every @JavascriptInterface method of this object under
            // bridgeName; the generated page uses the same name for every call back into native
            // code.
            insideWebView.addJavascriptInterface(this, bridgeName);
            WebSettings webSettings = insideWebView.getSettings();
            webSettings.setJavaScriptEnabled(true);
            insideWebView.setVerticalScrollBarEnabled(false);
            insideWebView.setHorizontalScrollBarEnabled(false);

            this.webView.getSettings().setAllowFileAccess(false);
            this.webView.getSettings().setAllowFileAccess(false);
            this.webView.getSettings().setAllowContentAccess(true);
            this.webView.getSettings().setDomStorageEnabled(true);
            this.webView.getSettings().setDatabaseEnabled(true);
            // Remote debugging of web contents is enabled only when the app is built debuggable.
            WebView.setWebContentsDebuggingEnabled((activity.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);

            // Reachability polling starts only for a script host whose text contains "rtg".
            if (scriptHost.contains("rtg")) {
                this.startReachabilityCheck(ChatWidget.this.activityContext, scriptHost);
            }

            // With caching off and the cache cleared, the tracker script is fetched fresh on each
            // build.
            this.webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
            this.webView.clearCache(true);

            SharedPreferences preferences = activityContext.getSharedPreferences(Keys.preferencesName, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();

            // Resetting the stored chat id to "0" makes the first id the page reports differ from
            // the stored one, so currentChatID marks that chat as proactive.
            editor.putString(Keys.chatIdKey, "0");
            editor.apply();

            this.webView.requestFocus(View.FOCUS_DOWN);
            ChatWidget.this.container.addView(this.webView);
            // Appends the device manufacturer, a fixed marker and bridgeName to the default user
            // agent string.
            webSettings.setUserAgentString(webSettings.getUserAgentString() + " " + Build.MANUFACTURER + " InsideMobileAndroid " + bridgeName);

            this.webView.evaluateJavascript("navigator.userAgent", new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String s) {
                }
            });

            // Refreshes pushToken from preferences before the page that sends it is built.
            loadPushToken(null);

            // The page defines handlers, and the _inside array binds them to tracker events and
            // requests a tracker for account and subsiteId. getCurrentChatId polls every 500 ms
            // until the chat interface has an id; onChatVisible stops that polling after 180000
            // ms. deferWait retests its condition at 10, 20, 40 ms and so on, doubling up to a cap
            // of 1000 ms, and then loads the site's custom script. openChatPane stashes the
            // pre-chat workflow when eventId > 0, and onOpenChat restores it one second later.
            String script = "" +
                    "<!DOCTYPE html><html><body>" +
                    "<script>" +
                    "var loaded = false;" +
                    "var chatAvailable = false;" +
                    "var insideWebApp = true; " +
                    "var chatIdTimer;" +
                    "function getCurrentChatId(callback) {" +
                    "if(typeof insideFrontInterface !== 'undefined' && insideFrontInterface.currentChatId) { " +
                    " clearTimeout(chatIdTimer); " +
                    "callback(insideFrontInterface.currentChatId);" +
                    "} else {   " +
                    "clearTimeout(chatIdTimer); " +
                    " chatIdTimer = setTimeout(function() {" +
                    "    getCurrentChatId(callback) " +
                    "}, 500); }};" +
                    "function deferWait(callback, test) { " +
                    "    if (test()) { " +
                    "        callback(); " +
                    "        return; " +
                    "    } " +
                    "    var _interval = 10; " +
                    "    var _spin = function() { " +
                    "        if (test()) { " +
                    "            callback(); " +
                    "        } else { " +
                    "            _interval = _interval >= 1000 ? 1000 : _interval * 2; " +
                    "            setTimeout(_spin, _interval); " +
                    "        } " +
                    "    }; " +
                    "    setTimeout(_spin, _interval);}" +

                    "function onLoad() {" +
                    // load users customScript
                    this.bridgeName + ".onLoad(); " +
                    "    deferWait(function () { " +
                    "        var websiteId = insideFrontInterface.chat.userid.split(':')[1]; " +
                    "        _insideGraph.loadJS(_insideCDN + 'custom/' + websiteId + '-customScript.js?v=' +" +
                    "_insideScriptVersion); " +
                    "        }, function () { " +
                    "            return typeof _insideGraph != 'undefined' && _insideGraph.loadJS && insideFrontInterface.chat && insideFrontInterface.chat.userid; " +
                    "        });}" +

                    "function onChatAvailable(available) {" +
                    "    if (available !== chatAvailable) {" +
                    "        chatAvailable = available;" +
                    "        if (available) {" + this.bridgeName + ".onChatAvailable();" +
                    "        } else {" + this.bridgeName + ".onChatUnavailable();" +
                    "        }" +
                    "    }}" +

                    "function onChatVisible() {" +
                    "    if (!loaded) {" +
                    "        loaded = true;" +
                    this.bridgeName + ".onChatVisible();" +
                    "setTimeout(function() {clearTimeout(chatIdTimer);}, 180000);" +
                    "getCurrentChatId(function(currentChatId) {" + this.bridgeName + ".currentChatID(currentChatId);" + "});" +
                    "}}" +


                    // Inside functions

                    "function trackView(view) { " +
                    "if(view.url) " +
                    " {      _insideGraph.current.url = view.url;   }   else   " +
                    "{      _insideGraph.current.url = window.location.href;    }    " +
                    "_insideGraph.current.trackView(view);" +
                    "    console.log(\"trackView called\", view);" +
                    "};" +

                    "function trackUser(id,name,data) {" +
                    "    console.log(\"trackUser called\");" +
                    "    _insideGraph.current.visitorId = id;" +
                    "    _insideGraph.current.visitorName = name;" +
                    "    _insideGraph.current.visitorData = data;" +
                    "    console.log(\"trackUser called\");" +
                    "};" +

                    "function addItem(item) {" +
                    "    _insideGraph.current.addItem(item);" +
                    "    console.log(\"item added\", item);" +
                    "};" +

                    "function trackOrder(order) {" +
                    "    _insideGraph.current.trackOrder(order);" +
                    "    console.log(\"order tracked\");" +
                    "};" +

                    "function onCloseChat() {" +
                    this.bridgeName + ".onCloseChat();" +
                    "};" +

                    "function onMinimiseChat() {" + this.bridgeName + ".onMinimiseChat();" +
                    "};" +

                    "function onConnected(data) {" + this.bridgeName + ".onConnected();" +
                    "};" +

                    "function onDisconnectedToChat() {" + this.bridgeName + ".onDisconnectedToChat();" +
                    "    console.log(\"Chat disconnected\");" +
                    "};" +

                    "function disconnectMe() {" +
                    this.bridgeName + ".currentChatID(insideFrontInterface.currentChatId);" +
                    "    var zxcv = insideFrontInterface.disconnectSignalr();" +
                    "    console.log(\"disconnected called\");" +
                    "};" +

                    "var chatWorkflowId = null; function openChatPane(eventId) {" +
                    "if(eventId > 0){" +
                    "chatWorkflowId = insideFrontInterface.chatSettings.chatPane.preChatWorkflow || null;" +
                    "insideFrontInterface.chatSettings.chatPane.preChatWorkflow = null; " +
                    "} " +
                    "setTimeout(function() {" +
                    "insideFrontInterface.openChatPane();" +
                    "}, 30); " +
                    "}; " +


                    " function onOpenChat() {" +
                    "    setTimeout(function() {" +
                    "if(chatWorkflowId != null){" +
                    "   insideFrontInterface.chatSettings.chatPane.preChatWorkflow = chatWorkflowId;" +
                    "    chatWorkflowId = null;" +
                    "}},1000);" +
                    "getCurrentChatId(function(currentChatId) {" + this.bridgeName + ".currentChatID(insideFrontInterface.currentChatId);" + "});" +
                    "}; " +
                    "function closeChatPane() {" +
                    "    console.log(\"CloseChatPane Called\");" +
                    "    var amd = insideFrontInterface.chat.closeChatPane(true);" +
                    this.bridgeName + ".currentChatID(insideFrontInterface.currentChatId); " +
                    " clearTimeout(chatIdTimer); " +
                    "};" +

                    "function prepopulatePrechat(name, email) {" +
                    "                try {" +
                    "                    var $ = _insideGraph.jQuery;" +
                    "                   if ($(\"#inside_holder #inside_prechatForm\").length > 0) {" +
                    "                setTimeout(function () {" +
                    "            $(\"#inside_holder #inside_prechatForm #inside_prechat_name\").val(name);" +
                    "                    $(\"#inside_holder #inside_prechatForm #inside_prechat_email\").val(email);" +
                    "        }, 100);" +
                    "    }" +
                    " " +
                    "    else" +
                    "    {" +
                    "        setTimeout(function(){prepopulatePrechat(name, email);}, 500);" +
                    "    }} catch (tempex) { }};" +

                    "function onChatEnded(data) {" +
                    this.bridgeName + ".chatEndedBy(data.endedBy);" +
                    this.bridgeName + ".chatEnded(JSON.stringify(data));" +
                    this.bridgeName + ".currentChatID(insideFrontInterface.currentChatId);" +
                    "};" +


                    "function onChatNotificationReceived(data) {" +
                    this.bridgeName + ".currentChatID(data.message.chatid);" +
                    this.bridgeName + ".unReadCount(data.unreadMessageCount);" +
                    "if( typeof data.message.fromname !== 'undefined' && data.message.fromname) {" +
                    this.bridgeName + ".onChatNotificationReceived(data.message.text, data.message.fromname , data.message.img || null);" +
                    "}else{" +
                    this.bridgeName + ".onChatNotificationReceived(data.message.text, '' , data.message.img || null);" +
                    "}" +
                    "};" +

                    "function onAddToBasket(product) {" +
                    this.bridgeName + ".onAddToBasket(JSON.stringify(product));" +
                    "};" +

                    "function viewproduct(product) {" +
                    this.bridgeName + ".viewproduct(JSON.stringify(product));" +
                    "};" +

                    "function onAddToBasketComplete(skuObj) {" +
                    "    window._insideAddToBasket.onAddToBasketSuccess(skuObj);" +
                    "}" +

                    "function onAddToBasketFailure(skuObj) {" +
                    "    window._insideAddToBasket.onAddToBasketError(skuObj);" +
                    "}" +

                    "var _inside = [\n" +
                    "    { action:\"bind\", name:\"chat_visible\", callback:onChatVisible },\n" +
                    "    { action:\"bind\", name:\"chatavailable\", callback:onChatAvailable },\n" +
                    "    { action:\"bind\", name:\"onload\", callback:onLoad },\n" +
                    "    { action:\"bind\", name:\"closechat\", callback:onCloseChat },\n" +
                    "     { action:\"bind\", name:\"openchat\", callback:onOpenChat },\n" +
                    "    { action:\"bind\", name:\"minimisechat\", callback:onMinimiseChat },\n" +
                    "    { action:\"bind\", name:\"onconnected\", callback:onConnected },\n" +
                    "    { action:\"bind\", name:\"disconnected\", callback:onDisconnectedToChat },\n" +
                    "    { action:\"bind\", name:\"chatnotification\", callback:onChatNotificationReceived },\n" +
                    "    { action:\"bind\", name:\"chatended\", callback:onChatEnded },\n" +
                    "    { action:\"bind\", name:\"addtobasket\", callback:onAddToBasket },\n" +
                    "    { action:\"bind\", name:\"viewproduct\", callback:viewproduct },\n" +
                    "    { action:\"getTracker\", account: \"" + this.account + "\" ," +
                    "subsiteId:\"" +
                    this.subsiteId + "\"" +
                    "},\n" +
                    "];" +
                    "</script>" +
                    "<script src=\"" + scriptHost + "/ig.js\"></script>" +
                    "</body></html>";


            // Disable platform alert check and create our own JS alert
            this.webView.setWebChromeClient(new WebChromeClient() {
                @Override
                public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                    // The alert uses activityContext, so it appears over the most recent activity.
                    AlertDialog builder = new AlertDialog.Builder(activityContext).create();

                    builder.setTitle("Inside JS Alert");
                    builder.setMessage(message);
                    builder.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });

                    builder.show();
                    // The result is confirmed at once, so page script continues without waiting
                    // for OK; returning true tells the WebView the alert was handled.
                    result.confirm();
                    return true;
                }

                @Override
                public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> callback, FileChooserParams params) {
                    if (hasCameraPermission()) {
                        if (listener != null) {
                            listener.setCameraBlocked(false);
                        }
                        fileCallback = callback;
                        return ChatWidget.this.openFileChooser();
                    } else {
                        if (listener != null) {
                            listener.setCameraBlocked(true);
                        }
                        fileCallback = callback;
                        filePathCallback = null;
                        return true;
                    }
                }
            });

            FS.setWebViewClient(this.webView,new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    //is called whenever a Page loaded from the WebView across all platforms.
                    if (pendingReload) {

                    } else {
                        pageLoaded = true;
                    }

                    if ((pageLoaded) && !(pendingReload)) {

                    } else {
                        pendingReload = false;
                    }

                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    //Called when a particular Url page is loaded from the webView across all platforms
                    pageLoaded = false;
                }

                @Override
                public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                    super.onReceivedError(view, request, error);
                    FS.log_i("error is", error.getErrorCode() + "");
                    FS.log_i("error desc is", error.getDescription() + "");

                    reportWebError(error.getErrorCode(), view, activity);
                }

                @Override
                public void onReceivedHttpError(WebView view, WebResourceRequest request, final WebResourceResponse error) {
                    super.onReceivedHttpError(view, request, error);
                    FS.log_i("error2 is", error.getStatusCode() + "");
                    FS.log_i("error2 desc is", error.getReasonPhrase() + "");

                    reportWebError(error.getStatusCode(), view, activity);
                }

                @Override
                public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                    super.onReceivedSslError(view, handler, error);
                    reportWebError(error.getPrimaryError(), view, activity);
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    if(!pageLoaded){
                        pendingReload = true;
                    }
                    pageLoaded = true;

                    // The listener, when set, is given first refusal of every URL; when it
                    // handles sharing, the WebView does not load the URL.
                    if (listener != null && listener.shouldShare(url)) {
                        FS.log_i("URL to share", url);
                        return true;
                    }

                    // http and https links open in an outside app through ACTION_VIEW, using the
                    // WebView's context. Other schemes return false, and the WebView loads them
                    // itself.
                    if (url != null && (url.startsWith("http://") || url.startsWith("https://"))) {
                        view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                        return true;
                    }

                    return false;
                }
            });

            try {
                if (this.loadingDialog != null) {
                    if (activityContext instanceof Activity) {
                        Activity currentActivity = (Activity) activityContext;
                        // The dialog is shown on the UI thread unless the activity is finishing or
                        // setShowLoading(false) was called; dismissLoading runs first to close any
                        // earlier dialog.
                        currentActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dismissLoading();
                                if (!((Activity) activityContext).isFinishing() && showLoading) {
                                    loadingDialog.show();
                                }
                            }
                        });
                        Handler handler = new Handler(Looper.getMainLooper());
                        // A 60000 ms (one minute) timer dismisses the dialog even if the page
                        // never reports that the chat is visible.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                dismissLoading();
                            }
                        }, 60000);
                    }
                }
            } catch (final Exception e) {
                dismissLoading();
            }

            WebView webView = this.webView;
            FS.trackWebView(webView);
            // The generated page gets baseUrl as its origin, so the tracker script runs as if it
            // were served from that address; the page's onLoad then calls back into onLoad here.
            webView.loadDataWithBaseURL(this.baseUrl, script, "text/html", "utf-8", null);
            WebView.setWebContentsDebuggingEnabled((activity.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        } else {
            // A WebView whose page finished loading is kept and only moved into the new activity's
            // layout.
            reattachWebView(activity);
        }
    }

    /**
     * The first check runs reachIntervalMs after this call, and each run reschedules itself with
     * the same delay on this.handler. Each run checks the active network, and when it is connected
     * it opens a connection to host on a new thread, with an 8000 ms connect timeout.
     */
    public void startReachabilityCheck(final Context context, final String host) {
        try {
            this.handler.postDelayed(this.reachRunnable = new Runnable() {
                @Override
                public void run() {
                    final ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                    final NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
                    boolean isConnected = activeNetwork != null && activeNetwork.isConnected();
                    // Without an active connection, no request is made this round, but the next
                    // check is still scheduled.
                    if (isConnected) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    HttpURLConnection urlc = null;
                                    try {
                                        urlc = (HttpURLConnection) FS.urlconnection_wrapInstance((new URL(host).openConnection()));
                                        urlc.setConnectTimeout(8000);
                                        urlc.connect();
                                        int responseCode = urlc.getResponseCode();
                                        String message;

                                        // Any status other than 200 is reported with the server's
                                        // reason phrase and status code.
                                        if (responseCode == HttpURLConnection.HTTP_OK) {
                                            FS.log_d("WebsiteReach", "Success");
                                        }
                                        else {
                                            message = urlc.getResponseMessage();
                                            reportConnectionError(message, responseCode);
                                        }
                                    } catch (MalformedURLException ex) {
                                    } catch (IOException ex) {
                                        // Connection failures are reported with the exception's
                                        // message and code 503; a malformed host is ignored
                                        // silently.
                                        reportConnectionError(ex.getLocalizedMessage(), HttpURLConnection.HTTP_UNAVAILABLE);
                                    } finally {
                                        if (urlc != null) {
                                            urlc.disconnect();
                                        }
                                    }

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }).start();
                    }
                    // Rescheduling from inside the runnable keeps the loop going until disconnect
                    // or connectWebView removes it.
                    ChatWidget.this.handler.postDelayed(ChatWidget.this.reachRunnable, ChatWidget.this.reachIntervalMs);
                }
            }, this.reachIntervalMs);
        } catch (Exception e) {
            FS.log_e("WebsiteReachError", "Error within function");
        }
    }

    /**
     * Only request code 2 with a waiting callback is treated as the chooser's result. RESULT_OK
     * with a data string answers that string's Uri; RESULT_OK without one answers the camera
     * photoPath; any other result code answers null. Any other request code also answers null to a
     * waiting callback, and the callback is cleared in every case.
     */
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 2 && (filePathCallback != null)) {
            Uri[] results = null;

            if(resultCode == Activity.RESULT_OK) {
                // The camera writes to EXTRA_OUTPUT and may return no data intent, so the photo
                // path stands in as the result.
                if (data == null){
                    // If there is not data, then we may have taken a photo
                    if(photoPath != null) {
                        results = new Uri[]{Uri.parse(photoPath)};
                    }
                } else {
                    String dataString = data.getDataString();
                    if(dataString != null) {
                        results = new Uri[]{Uri.parse(dataString)};
                    } else {
                        if(photoPath != null) {
                            results = new Uri[]{Uri.parse(photoPath)};
                        }
                    }
                }
            }

            filePathCallback.onReceiveValue(results);
            filePathCallback = null;
            return;
        } else {
            if (filePathCallback != null) {
                filePathCallback.onReceiveValue(null);
                filePathCallback = null;
            }
        }
    }

    /**
     * Answers the WebView's original callback with null, so that the WebView can open a new file
     * request later. filePathCallback is left untouched.
     */
    public void cancelFileChooser() {
        if (fileCallback != null) {
            fileCallback.onReceiveValue(null);
            fileCallback = null;
        }
    }

    /**
     * Re-runs the chooser with the last stored fileCallback, for example after the camera
     * permission has been granted; the launch result is ignored.
     */
    public void openFileChooserNow() {
        ChatWidget.this.openFileChooser();
    }

    public void syncBasket() {
        // Sends only an open basket that has items; a null basket is skipped.
        if (basket != null && !basket.isComplete() && basket.hasItems()) {
            sendBasket();
        }
    }

    public void setListener(ChatListener listener) {
        this.listener = listener;
    }

    /**
     * Clears the items and starts an automatic empty order, then sends that order. The JSON is
     * built before the basket field is nulled, so the posted call still carries it. The next
     * getBasket returns a new empty basket.
     */
    public void reset() {
        if (basket != null) {
            basket.clear();
            basket.beginOrder("auto", "", null, false, null);
            this.runJs("trackOrder", basket.toOrderJson());
        }
        dismissLoading();
        basket = null;
    }

    /**
     * Prefers the activity context; with neither context set, pushToken is left unchanged.
     */
    public void loadPushToken(String token) {
        if (activityContext != null) {
            storePushToken(token, activityContext);
        } else if (appContext != null) {
            storePushToken(token, appContext);
        }
    }

    /**
     * Throws when type or name is null. The page view is sent one second later by trackPageView.
     * The no-argument Handler binds to the calling thread's looper, so this must be called from a
     * thread that has one, such as the main thread.
     */
    public void startTracking(ChatType type, String name, String orderId, String image, BigDecimal revenue, String currency, String orderLines, HashMap<String, Object> items, String[] tags) {
        if (type == null || name == null) {
            throw new IllegalArgumentException("type or name can not be null");
        } else {
            ChatWidget.this.trackingEvent = new TrackingEvent(type, name, currency, orderId, image, revenue, orderLines, items,tags );

            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    trackPageView();
                }
            }, 1000);
        }
    }

    @JavascriptInterface
    public void chatEnded(String data) {
        FS.log_d("INSIDE", "InsideClient.chatEnded " + data);
    }

    @JavascriptInterface
    public void chatEndedBy(String data) {
        FS.log_d("INSIDE", "InsideClient.chatEndedBy->" + data);
        if(this.listener != null) {
            this.listener.onChatEndedBy(data);
        }
    }

    @JavascriptInterface
    public void currentChatID(String data) {
        FS.log_d("INSIDE", "InsideClient.currentChatID " + data);
        currentChatId = data;
        SharedPreferences preferences = activityContext.getSharedPreferences(Keys.preferencesName, Context.MODE_PRIVATE);
        String lastChatIdStored = preferences.getString(Keys.chatIdKey, "");
        proactiveChat = false;
        if (lastChatIdStored != null && !lastChatIdStored.equalsIgnoreCase(currentChatId)) {
            proactiveChat = true;
            SharedPreferences.Editor editor = preferences.edit();

            editor.putString(Keys.chatIdKey, data);
            editor.apply();
        }

        FS.log_d("INSIDE", "InsideClient.isProactiveChat " + proactiveChat);
    }

    /**
     * Takes effect only for the next connectWebView call that builds a WebView.
     */
    public void setShowLoading(boolean value) {
        this.showLoading = value;
    }
    @JavascriptInterface
    public void onAddToBasket(String object) {
        if (this.listener != null) {
            try {
                JSONObject productObject = new JSONObject(object);
                String productId = "";
                String skuId = "";

                if (productObject.has("productId")) {
                    String stringValue = castTo(productObject.get("productId"), String.class);
                    if (stringValue != null) {
                        productId = (String) productObject.get("productId");
                    } else {
                        Integer intValue = castTo(productObject.get("productId"), Integer.class);
                        if (intValue != null) {
                            productId = "P" + intValue;
                        }
                    }
                }

                if (productObject.has("skuId")) {
                    String stringValue = castTo(productObject.get("skuId"), String.class);
                    if (stringValue != null) {
                        skuId = String.valueOf(productObject.get("skuId"));
                    } else {
                        Integer intValue = castTo(productObject.get("skuId"), Integer.class);
                        if (intValue != null) {
                            skuId = String.valueOf(intValue);
                        }
                    }
                }

                this.listener.onAddToBasket(productId, skuId);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @JavascriptInterface
    public void onChatAvailable() {
        FS.log_d("INSIDE", "InsideClient.onChatAvailable");
        if (this.webView != null) {
            this.webView.requestFocus(View.FOCUS_DOWN);
        }
        if (this.listener != null) {
            this.listener.onChatAvailable();
        }
    }

    @JavascriptInterface
    public void onChatNotificationReceived(String message, String userName, String imageUrl) {
        FS.log_d("INSIDE", "InsideClient.chatNotification " + message + " " + userName + " " + " " + imageUrl);
        if (this.listener != null) {
            this.listener.onNotification(message, proactiveChat, userName, imageUrl);
        }
    }

    @JavascriptInterface
    public void onChatUnavailable() {
        FS.log_d("INSIDE", "InsideClient.onChatUnavailable");
        if (this.listener != null) {
            listener.onChatUnavailable();
        }
    }

    @JavascriptInterface
    public void onChatVisible() {
        FS.log_d("INSIDE", "InsideClient.onChatVisible");

        if (this.listener != null) {
            listener.onChatVisible();
        }

        FS.log_i("Inside sDK", " OnChat visible");
        if(!chatOpen) {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    dismissLoading();
                }
            }, 8000);
        }else {
            dismissLoading();
        }
    }

    @JavascriptInterface
    public void onCloseChat() {
        dismissLoading();
        FS.log_d("INSIDE", "InsideClient.onCloseChat");


        if (this.listener != null) {
            if ((this.webView != null) && (this.webView.getVisibility() == View.VISIBLE)) {
                listener.onCloseChat();
                this.chatOpen = false;
            }

            if (this.oldWebView != null) {
                if ((this.oldWebView != null) && (this.oldWebView.getVisibility() == View.VISIBLE)) {
                    listener.onCloseChat();
                    this.chatOpen = false;
                }
            }
        }
    }

    @JavascriptInterface
    public void onConnected() {
        FS.log_d("INSIDE", "InsideClient.onConnected");
        if (this.listener != null) {
            this.listener.onConnected();
        }
    }

    @JavascriptInterface
    public void onDisconnectedToChat() {
        FS.log_d("INSIDE", "InsideClient.onDisconnectedToChat");
        if (this.listener != null) {
            listener.onDisconnected();
        }
    }

    @JavascriptInterface
    public void onLoad() {
        FS.log_d("INSIDE", "InsideClient.onLoad called");
        ChatWidget.this.trackHomeView("homepage", "Home", null);
        if (this.listener != null) {
            this.listener.onLoad();
        }
    }

    @JavascriptInterface
    public void onMinimiseChat() {
        FS.log_d("INSIDE", "InsideClient.onMinimiseChat");
        if (this.listener != null) {
            this.listener.onMinimise();
        }
        hideChatPane();
    }

    @JavascriptInterface
    public void onOpenChat() {
        FS.log_d("INSIDE", "InsideClient.openChat ");
    }

    @JavascriptInterface
    public void unReadCount(int data) {
        FS.log_d("INSIDE", "InsideClient.unReadCount " + data);

        this.unreadCount = data;
        if (this.listener != null) {
            this.listener.onUnreadCount(data);
        }
    }

    @JavascriptInterface
    public void viewproduct(String object) {
        if (this.listener != null) {
            try {
                JSONObject productObject = new JSONObject(object);
                String productId = "";
                String skuId = "";


                if (productObject.has("productId") && productObject.has("productId")) {
                    String stringValue = castTo(productObject.get("productId"), String.class);
                    if (stringValue != null) {
                        productId = String.valueOf(productObject.get("productId"));
                    } else {
                        Integer intValue = castTo(productObject.get("productId"), Integer.class);
                        if (intValue != null) {
                            productId = "P" + String.valueOf(intValue);
                        }
                    }
                }

                if (productObject.has("skuId")) {
                    String stringValue = castTo(productObject.get("skuId"), String.class);
                    if (stringValue != null) {
                        skuId = String.valueOf(productObject.get("skuId"));
                    } else {
                        Integer intValue = castTo(productObject.get("skuId"), Integer.class);
                        if (intValue != null) {
                            skuId = String.valueOf(intValue);
                        }
                    }
                }

                if (skuId.isEmpty() || skuId.equalsIgnoreCase("0")) {
                    this.listener.onViewProduct(productId, null);
                } else {
                    this.listener.onViewProduct(productId, skuId);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
