/*
 * Keeps HTTP cookies in a concurrent in-memory map and mirrors them in a private SharedPreferences
 * file, so a store made later with the same prefix reloads them. Each cookie is saved as Base64 of
 * a serialized SerializableCookie under prefix + "cookie_" + key, and prefix + "names" holds the
 * comma-joined keys. The constructor reads that list back; addCookie, clearExpired and clear
 * change entries and list together in one editor commit.
 */
package com.galnono.common.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.galnono.common.IHUtils;
import com.galnono.common.common.serializable.SerializableCookie;

import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Cookie store kept in the application's preferences, so that sessions survive a restart. Each
 * store has its own prefix (a connector's), under which it keeps the list of its cookie keys and
 * one entry per cookie.
 */
public class PersistentCookieStore implements CookieStore {

    private static final String TAG = "IH_PersistentCookieStore";
    private static final String PREFS_NAME = "CookiePrefsFile";
    private static final String NAMES_KEY = "names";
    private static final String COOKIE_KEY = "cookie_";

    private final ConcurrentHashMap<String, Cookie> cookies = new ConcurrentHashMap<String, Cookie>();
    private final SharedPreferences prefs;
    private final String prefix;

    public PersistentCookieStore(Context context, String prefix) {
        this.prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // A null prefix becomes "", so the keys are then plain "names" and "cookie_<key>".
        this.prefix = prefix != null ? prefix : "";

        String names = prefs.getString(this.prefix + NAMES_KEY, null);
        if (names != null && names.length() > 0) {
            // Keys are decimal hash strings written by addCookie, so they hold no commas and
            // splitting on ',' gets them back. An entry that is missing or fails to decode is
            // skipped, and it drops out of the list the next time the list is rewritten.
            for (String name : names.split(",")) {
                String encoded = prefs.getString(this.prefix + COOKIE_KEY + name, null);
                if (encoded != null) {
                    Cookie cookie = decodeCookie(encoded);
                    if (cookie != null) {
                        cookies.put(name, cookie);
                    }
                }
            }
            // Cookies that expired while the app was closed leave both the map and the preferences
            // at once.
            clearExpired(new Date());
        }
    }

    /** Same cookie (name, domain, path) as a stored one: replaces it. */
    private static String keyOf(Cookie cookie) {
        // Name, domain and path are joined with no separator; a null part appears as "null".
        return cookie.getName() + cookie.getDomain() + cookie.getPath();
    }

    @Override
    public synchronized void addCookie(Cookie cookie) {
        // The map and preference key is the decimal hashCode of that string, which can be
        // negative, e.g. "-1234".
        String name = String.valueOf(keyOf(cookie).hashCode());
        SharedPreferences.Editor editor = prefs.edit();
        // An expired cookie acts as a removal: its entry is deleted instead of being stored.
        if (!cookie.isExpired(new Date())) {
            cookies.put(name, cookie);
            editor.putString(prefix + COOKIE_KEY + name, encodeCookie(cookie));
        } else {
            cookies.remove(name);
            editor.remove(prefix + COOKIE_KEY + name);
        }
        // The list is rebuilt from the whole map on every add, so it always matches the map after
        // the commit.
        editor.putString(prefix + NAMES_KEY, joinNames());
        editor.commit();
    }

    @Override
    public synchronized List<Cookie> getCookies() {
        // A copy, so callers can iterate it while other threads change the store.
        return new ArrayList<Cookie>(cookies.values());
    }

    @Override
    public synchronized boolean clearExpired(Date date) {
        boolean cleared = false;
        SharedPreferences.Editor editor = prefs.edit();
        // Iterates a copy of the keys because entries are removed inside the loop.
        for (String name : new ArrayList<String>(cookies.keySet())) {
            if (cookies.get(name).isExpired(date)) {
                cookies.remove(name);
                editor.remove(prefix + COOKIE_KEY + name);
                cleared = true;
            }
        }
        if (cleared) {
            editor.putString(prefix + NAMES_KEY, joinNames());
        }
        editor.commit();
        return cleared;
    }

    @Override
    public synchronized void clear() {
        SharedPreferences.Editor editor = prefs.edit();
        // Entries are removed before the map is cleared, since the map's keys are needed to name
        // them.
        for (String name : cookies.keySet()) {
            editor.remove(prefix + COOKIE_KEY + name);
        }
        editor.remove(prefix + NAMES_KEY);
        editor.commit();
        cookies.clear();
    }

    /**
     * Gives "" for an empty map, which the constructor treats like a missing list.
     */
    private String joinNames() {
        StringBuilder sb = new StringBuilder();
        for (String name : cookies.keySet()) {
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(name);
        }
        return sb.toString();
    }

    private String encodeCookie(Cookie cookie) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(new SerializableCookie(cookie));
            out.close();
        } catch (IOException e) {
            IHUtils.logWarnWithError(TAG, "Could not store cookie " + cookie.getName(), e);
            // On failure addCookie passes this null to putString, which SharedPreferences treats
            // as removing the entry; the cookie stays in memory and its key stays in the list.
            return null;
        }
        // NO_WRAP keeps the value on one line and must match decodeCookie's flag.
        return Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
    }

    private Cookie decodeCookie(String encoded) {
        try {
            // Catching Exception covers bad Base64, a stream that is not a SerializableCookie and
            // I/O errors alike.
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(encoded, Base64.NO_WRAP)));
            try {
                return ((SerializableCookie) in.readObject()).getCookie();
            } finally {
                in.close();
            }
        } catch (Exception e) {
            IHUtils.logWarnWithError(TAG, "Could not read a stored cookie", e);
            return null;
        }
    }
}
