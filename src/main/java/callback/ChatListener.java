package callback;

/**
 * Events ChatWidget reports from its page, WebView and reachability check. Every method has an
 * empty default so a host implements only the events it acts on.
 */
public interface ChatListener {
    /** A web or connection error with its message and WebView error code or HTTP status. */
    default void onError(String message, int code) {}

    /** The page asked for a file; blocked is true while the camera permission is missing. */
    default void setCameraBlocked(boolean blocked) {}

    /** Offered every link the page opens; true means the host handled it. */
    default boolean shouldShare(String url) { return false; }

    default void onChatEndedBy(String endedBy) {}

    default void onUnreadCount(int count) {}

    default void onNotification(String message, boolean proactive, String userName, String imageUrl) {}

    default void onCloseChat() {}

    default void onMinimise() {}

    /**
     * Ids arrive as the page sends them. With the empty default, basket and product events are
     * dropped unless the host overrides them.
     */
    default void onAddToBasket(String productId, String skuId) {}

    default void onViewProduct(String productId, String skuId) {}

    default void onLoad() {}

    default void onConnected() {}

    default void onDisconnected() {}

    default void onChatAvailable() {}

    default void onChatUnavailable() {}

    default void onChatVisible() {}
}
