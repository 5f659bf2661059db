// Stand-in for Firebase Auth (com.google.firebase:firebase-auth), which no reachable registry serves: the entry point, with only the constructor the project's subclass calls; it signs no one in.
package com.google.firebase.auth;

import com.google.firebase.FirebaseApp;
import com.google.firebase.appcheck.interop.InteropAppCheckTokenProvider;
import com.google.firebase.heartbeatinfo.HeartBeatController;
import com.google.firebase.inject.Provider;

import java.util.concurrent.Executor;
import java.util.concurrent.ScheduledExecutorService;

public class FirebaseAuth {
    public FirebaseAuth(FirebaseApp app, Provider<InteropAppCheckTokenProvider> appCheck, Provider<HeartBeatController> heartBeat, Executor background, Executor blocking, Executor lightweight, ScheduledExecutorService scheduled, Executor uiThread) {
    }
}
