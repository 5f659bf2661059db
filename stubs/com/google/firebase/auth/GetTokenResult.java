// Stand-in for Firebase Auth (com.google.firebase:firebase-auth), which no reachable registry serves: an id token and its claims.
package com.google.firebase.auth;

import java.util.Map;

public class GetTokenResult {
    /**
     * Firebase's class returns this from getToken(); this stub has none.
     */
    private final String token;
    private final Map<String, Object> claims;

    public GetTokenResult(String token, Map<String, Object> claims) {
        this.token = token;
        this.claims = claims;
    }

    public Map<String, Object> getClaims() {
        return claims;
    }

    /** The "sign_in_provider" entry of the token's "firebase" claim, or null. */
    public String getSignInProvider() {
        Object firebase = claims.get("firebase");
        return firebase instanceof Map ? (String) ((Map<?, ?>) firebase).get("sign_in_provider") : null;
    }
}
