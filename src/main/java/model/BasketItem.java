package model;

import java.math.BigDecimal;

import org.json.JSONException;
import org.json.JSONObject;

/** One basket line: a product, a product's warranty or a shipping/service charge (kind). */
public class BasketItem {
    /**
     * These fields are package-private because Basket reads kind and sku to key and match lines.
     */
    final String kind, sku, name, image;
    final BigDecimal price;
    final int quantity;

    public BasketItem(String kind, String sku, String name, BigDecimal price, int quantity, String image) {
        this.kind = kind;
        this.sku = sku;
        this.name = name;
        this.price = price;
        this.quantity = quantity;
        this.image = image;
    }

    /** The line as the chat page's addItem takes it. */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            // kind is sent under the name "type", which is the name addItem expects.
            json.put("type", kind);
            json.put("sku", sku);
            json.put("name", name);
            json.put("price", price);
            json.put("quantity", quantity);
            // img is left out when image is null.
            json.putOpt("img", image);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return json;
    }
}
