package app.auth.internal;

import com.google.firebase.auth.FirebaseAuth;

import java.util.concurrent.Executor;
import java.util.concurrent.ScheduledExecutorService;

import D8.a_2;
import f9.i_2;
import h9.b_2;
import z8.g_2;

public final class FirebaseAuthImpl extends FirebaseAuth {
    /**
     * Every argument is handed to FirebaseAuth unchanged; the qualifier annotations tell apart
     * executors that share a type.
     */
    public FirebaseAuthImpl(g_2 firebaseApp, b_2<a_2> provider, b_2<i_2> provider2, @B8.a_2 Executor executor, @B8.b_2 Executor executor2, @B8.c_2 Executor executor3, @B8.c_2 ScheduledExecutorService scheduledExecutorService, @B8.d_2 Executor executor4) {
        super(firebaseApp, provider, provider2, executor, executor2, executor3, scheduledExecutorService, executor4);
    }
}
