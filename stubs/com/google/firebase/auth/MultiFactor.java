// Stand-in for Firebase Auth (com.google.firebase:firebase-auth), which no reachable registry serves: a user's second factors (no member is called here).
package com.google.firebase.auth;

public abstract class MultiFactor {
}
