/*
 * Holds one page view and turns it into the JSON object that the chat page's trackView takes. The
 * fixed fields are written first and then the entries of items, so an entry with a fixed field's
 * key replaces that field.
 */
package model;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/** A page view for the chat page's trackView; null fields are left out of the payload. */
public class TrackingEvent {
    private final ChatType type;
    private final String name, currency, orderId, image, orderLines;
    private final BigDecimal revenue;
    private final HashMap<String, Object> items;
    /**
     * Tags are not written into the JSON; getTags hands them out on their own.
     */
    private final String[] tags;

    public TrackingEvent(ChatType type, String name, String currency, String orderId, String image, BigDecimal revenue, String orderLines, HashMap<String, Object> items, String[] tags) {
        this.type = type;
        this.name = name;
        this.currency = currency;
        this.orderId = orderId;
        this.image = image;
        this.revenue = revenue;
        this.orderLines = orderLines;
        this.items = items;
        this.tags = tags;
    }

    public String[] getTags() {
        return tags;
    }

    /** The view's fields; each entry of items (for example "url") becomes a field of the view. */
    public JSONObject buildJson() {
        JSONObject json = new JSONObject();
        try {
            // type is required: a null type throws NullPointerException here.
            json.put("type", type.value);
            json.put("name", name);
            json.putOpt("orderId", orderId);
            json.putOpt("img", image);
            json.putOpt("revenue", revenue);
            json.putOpt("currency", currency);
            json.putOpt("orderLines", orderLines);
            if (items != null) {
                for (Map.Entry<String, Object> item : items.entrySet()) {
                    // putOpt skips an entry with a null key or value; an entry keyed "name", for
                    // example, overwrites the name above.
                    json.putOpt(item.getKey(), item.getValue());
                }
            }
        } catch (JSONException e) {
            // The JSONException, for example from a NaN or infinite Double in items, is rethrown
            // unchecked so callers need no try.
            throw new IllegalArgumentException(e);
        }
        return json;
    }
}
