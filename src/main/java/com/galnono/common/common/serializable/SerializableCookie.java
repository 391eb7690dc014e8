/*
 * Makes an Apache HTTP Cookie serializable by writing its eight main attributes by hand and
 * rebuilding a BasicClientCookie when reading. The wrapped cookie is transient, so after
 * deserialization it is null and getCookie returns the rebuilt copy instead.
 */
package com.galnono.common.common.serializable;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Date;

import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;

/**
 * A wrapper class to make the Cookie available for serialization.
 *
 */
public class SerializableCookie implements Serializable {

    /**
     * Changing this makes previously stored streams unreadable.
     */
    private static final long serialVersionUID = 6374381828722046732L;

    private transient final Cookie cookie;
    private transient BasicClientCookie clientCookie;

    public SerializableCookie(Cookie cookie) {
        this.cookie = cookie;
    }

    /**
     * The order and types here define the stream format and must match readObject step for step.
     * Attributes beyond these eight are not kept.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.writeObject(cookie.getName());
        out.writeObject(cookie.getValue());
        out.writeObject(cookie.getComment());
        out.writeObject(cookie.getDomain());
        out.writeObject(cookie.getExpiryDate());
        out.writeObject(cookie.getPath());
        out.writeInt(cookie.getVersion());
        out.writeBoolean(cookie.isSecure());
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        String name = (String) in.readObject();
        String value = (String) in.readObject();
        clientCookie = new BasicClientCookie(name, value);
        name = (String) in.readObject();
        clientCookie.setComment(name);
        name = (String) in.readObject();
        clientCookie.setDomain(name);
        // A null expiry written by writeObject comes back as null and is passed on unchanged.
        Date date = (Date) in.readObject();
        clientCookie.setExpiryDate(date);
        name = (String) in.readObject();
        clientCookie.setPath(name);
        int i = in.readInt();
        clientCookie.setVersion(i);
        boolean b = in.readBoolean();
        clientCookie.setSecure(b);
    }

    public Cookie getCookie() {
        // Only deserialization sets clientCookie, so a freshly wrapped cookie is returned as
        // given.
        Cookie bestCookie = cookie;
        if (clientCookie != null) {
            bestCookie = clientCookie;
        }

        return bestCookie;
    }

}
