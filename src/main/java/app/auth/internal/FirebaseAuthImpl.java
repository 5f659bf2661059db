/*
 * Gives the auth base class a public concrete subclass that adds no behavior of its own; each
 * dependency it receives goes straight to the superclass constructor, which alone decides how it
 * is used.
 */
package app.auth.internal;

import com.google.firebase.auth.FirebaseAuth;

import java.util.concurrent.Executor;
import java.util.concurrent.ScheduledExecutorService;

import com.google.firebase.FirebaseApp;
import com.google.firebase.annotations.concurrent.Background;
import com.google.firebase.annotations.concurrent.Blocking;
import com.google.firebase.annotations.concurrent.Lightweight;
import com.google.firebase.annotations.concurrent.UiThread;
import com.google.firebase.appcheck.interop.InteropAppCheckTokenProvider;
import com.google.firebase.heartbeatinfo.HeartBeatController;
import com.google.firebase.inject.Provider;

public final class FirebaseAuthImpl extends FirebaseAuth {
    /**
     * Passes every argument on unchanged and in the same order; several parameters share the
     * Executor type, so the qualifier annotations are what tell an injector which executor goes
     * where.
     */
    public FirebaseAuthImpl(FirebaseApp firebaseApp, Provider<InteropAppCheckTokenProvider> appCheckProvider, Provider<HeartBeatController> heartBeatProvider, @Background Executor backgroundExecutor, @Blocking Executor blockingExecutor, @Lightweight Executor lightweightExecutor, @Lightweight ScheduledExecutorService lightweightScheduledExecutor, @UiThread Executor uiExecutor) {
        super(firebaseApp, appCheckProvider, heartBeatProvider, backgroundExecutor, blockingExecutor, lightweightExecutor, lightweightScheduledExecutor, uiExecutor);
    }
}
