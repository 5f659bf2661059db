/*
 * Turns an id token string into a GetTokenResult holding the token and its claims. parse splits
 * off the payload segment, base64url-decodes it and parses it as JSON. toMap and toValue then
 * convert the JSON tree recursively into maps, lists and plain values. Any failure along the way
 * leaves the claims empty instead of throwing.
 */
package app.auth.internal;

import android.util.Base64;

import com.google.firebase.auth.GetTokenResult;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Reads the claims of an id token (a JWT: header.payload.signature, base64url). A token whose
 * payload can't be read gives no claims; the signature is not checked here.
 */
final class TokenParser {
    private TokenParser() {
    }

    static GetTokenResult parse(String token) {
        Map<String, Object> claims = new HashMap<>();
        // split takes a regex, so the dot is escaped; "a.b.c" gives three parts, and a null token
        // gives none.
        String[] parts = token == null ? new String[0] : token.split("\\.");
        // With fewer than two parts, for example a token without a dot, the claims stay an empty
        // map.
        if (parts.length >= 2) {
            try {
                // JWT segments use the URL-safe alphabet without padding.
                byte[] payload = Base64.decode(parts[1], Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
                claims = toMap(new JSONObject(new String(payload, "UTF-8")));
            } catch (IllegalArgumentException | JSONException | java.io.UnsupportedEncodingException e) {
                claims = new HashMap<>();
            }
        }
        return new GetTokenResult(token, claims);
    }

    private static Map<String, Object> toMap(JSONObject json) throws JSONException {
        Map<String, Object> map = new HashMap<>();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            map.put(key, toValue(json.get(key)));
        }
        return map;
    }

    /**
     * Nested objects become maps and arrays become lists, recursing to any depth.
     */
    private static Object toValue(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            return toMap((JSONObject) value);
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<>(array.length());
            for (int i = 0; i < array.length(); i++) {
                list.add(toValue(array.get(i)));
            }
            return list;
        }
        // JSONObject.NULL becomes a Java null, so callers never see the sentinel.
        return value == JSONObject.NULL ? null : value;
    }
}
