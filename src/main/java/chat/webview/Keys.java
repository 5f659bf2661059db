package chat.webview;

/**
 * Names ChatWidget uses: its own preferences file and keys (kept apart from ChatActivity's
 * "rtg_native_keys"/"chat_id", which it compares against the widget's chat id), and the keys under
 * which an open basket is attached to a tracked view.
 */
final class Keys {
    /**
     * Renaming the file or its keys leaves values already stored on devices unread.
     */
    static final String preferencesName = "chat_widget";
    static final String pushTokenKey = "push_token";
    static final String chatIdKey = "last_chat_id";
    static final String triggerKey = "trigger";
    static final String basketKey = "basket";

    /**
     * No instances; the class only holds names.
     */
    private Keys() {}
}
