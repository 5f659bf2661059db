package app.auth.internal;

import com.google.firebase.auth.MultiFactor;

/**
 * The second-factor view of a user, as FirebaseUserImpl.getMultiFactor hands it out.
 */
final class UserMultiFactor extends MultiFactor {
    /**
     * Keeps a reference to the user it describes, not a copy.
     */
    private final FirebaseUserImpl user;

    UserMultiFactor(FirebaseUserImpl user) {
        this.user = user;
    }
}
