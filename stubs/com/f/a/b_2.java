// Stand-in for an obfuscated thermostat-cloud API client (com.f.a.b_2) built on the Firebase
// client (firebase-client-android, on the class path), which does the connection, the
// authentication and the data sync. The service's Firebase root is API_URL.
//   a(token, listener)  authenticates with the access token; the listener gets the AuthData once
//                       authenticated, null on failure and on later loss. Returns 0 if the
//                       request was sent, -1 without a token.
//   a(updateListener)   subscribes to the data tree, passed on as JSON text on each change.
//   a()                 removes every listener added here.
//   b()                 signs out.
package com.f.a;

import android.content.Context;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.firebase.client.AuthData;
import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;

import java.util.ArrayList;
import java.util.List;

public class b_2 {

    public static final String API_URL = "https://developer-api.nest.com";

    private final Firebase mFirebase;
    private final ObjectMapper mMapper = new ObjectMapper();
    private final List<Firebase.AuthStateListener> mAuthListeners = new ArrayList<Firebase.AuthStateListener>();
    private final List<ValueEventListener> mValueListeners = new ArrayList<ValueEventListener>();

    public b_2(Context context) {
        Firebase.setAndroidContext(context.getApplicationContext());
        mFirebase = new Firebase(API_URL);
    }

    public int a(String token, final Firebase.AuthStateListener listener) {
        if (token == null || token.length() == 0) {
            return -1;
        }
        mFirebase.authWithCustomToken(token, new Firebase.AuthResultHandler() {
            @Override
            public void onAuthenticated(AuthData authData) {
                // Added once signed in, so its first call (made at once) carries the AuthData.
                synchronized (mAuthListeners) {
                    mAuthListeners.add(listener);
                }
                mFirebase.addAuthStateListener(listener);
            }

            @Override
            public void onAuthenticationError(FirebaseError error) {
                listener.onAuthStateChanged(null);
            }
        });
        return 0;
    }

    public void a(final e.b_2 listener) {
        ValueEventListener valueListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                String json;
                try {
                    json = mMapper.writeValueAsString(snapshot.getValue());
                } catch (JsonProcessingException ex) {
                    ex.printStackTrace();
                    return;
                }
                listener.onUpdate(json);
            }

            @Override
            public void onCancelled(FirebaseError error) {
            }
        };
        synchronized (mValueListeners) {
            mValueListeners.add(valueListener);
        }
        mFirebase.addValueEventListener(valueListener);
    }

    public void a() {
        synchronized (mAuthListeners) {
            for (Firebase.AuthStateListener l : mAuthListeners) {
                mFirebase.removeAuthStateListener(l);
            }
            mAuthListeners.clear();
        }
        synchronized (mValueListeners) {
            for (ValueEventListener l : mValueListeners) {
                mFirebase.removeEventListener(l);
            }
            mValueListeners.clear();
        }
    }

    public void b() {
        mFirebase.unauth();
    }
}
