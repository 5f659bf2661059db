// Stand-in for Firebase App Check's interop type (com.google.firebase:firebase-appcheck-interop), which no reachable registry serves: only named as a provider's type.
package com.google.firebase.appcheck.interop;

public interface InteropAppCheckTokenProvider {
}
