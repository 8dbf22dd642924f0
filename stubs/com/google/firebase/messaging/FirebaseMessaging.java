/*
 * Stand-in for the push service's client (Firebase Cloud Messaging). The real client needs Google
 * Play services and Google's servers, neither of which exists here, so this one issues a
 * registration token of its own making: random, and the same for the life of the process.
 */
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public final class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    private final String token = UUID.randomUUID().toString();

    private FirebaseMessaging() {}

    /**
     * Needs no setup here; the real method throws unless a default FirebaseApp has been
     * initialized.
     */
    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public Task<String> getToken() {
        return Tasks.forResult(token);
    }
}
