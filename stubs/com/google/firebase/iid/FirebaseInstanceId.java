/*
 * Stand-in for Firebase's com.google.firebase.iid.FirebaseInstanceId. Firebase Cloud Messaging needs
 * Google's servers, which this host lacks: the token is made here once for this install (this
 * process) and is the same on every later call.
 */
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private String token;

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public synchronized String getToken() {
        if (token == null) {
            token = UUID.randomUUID().toString();
        }
        return token;
    }
}
