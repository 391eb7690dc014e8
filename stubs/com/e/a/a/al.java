// Stand-in for an obfuscated WebSocket client library's connection (com.e.a.a.al): a minimal
// RFC 6455 client over java.net.Socket (TLS for wss://). g() connects (opening handshake),
// a() tells whether it is open, a(text) and b(text) send a text message (one sent before the
// connection is open waits for it), a(listener) adds a listener. A reader thread delivers text
// messages, answers pings and the server's close.
package com.e.a.a;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class al {

    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final String ACCEPT_GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";
    private static final int OP_CONT = 0, OP_TEXT = 1, OP_CLOSE = 8, OP_PING = 9, OP_PONG = 10;
    private static final SecureRandom RANDOM = new SecureRandom();

    private final URI mUri;
    private final int mConnectTimeoutMs;
    private final List<am> mListeners = new CopyOnWriteArrayList<am>();
    private final List<String> mPending = new ArrayList<String>();

    private Socket mSocket;
    private OutputStream mOut;
    private volatile boolean mOpen;
    private ar mClientClose;

    al(URI uri, int connectTimeoutMs) {
        mUri = uri;
        mConnectTimeoutMs = connectTimeoutMs;
    }

    public al a(am listener) {
        mListeners.add(listener);
        return this;
    }

    public boolean a() {
        return mOpen;
    }

    public al a(String text) {
        return sendText(text);
    }

    public al b(String text) {
        return sendText(text);
    }

    /** Connects and runs the opening handshake. */
    public al g() throws ao {
        boolean secure = "wss".equalsIgnoreCase(mUri.getScheme());
        String host = mUri.getHost();
        int port = mUri.getPort() != -1 ? mUri.getPort() : (secure ? 443 : 80);
        Map<String, List<String>> headers;
        InputStream in;
        try {
            Socket socket = new Socket();
            socket.connect(new InetSocketAddress(host, port), mConnectTimeoutMs);
            if (secure) {
                SSLSocket ssl = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault())
                        .createSocket(socket, host, port, true);
                ssl.startHandshake();
                if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(host, ssl.getSession())) {
                    ssl.close();
                    throw new n("The certificate of " + host + " does not match its name");
                }
                socket = ssl;
            }
            mSocket = socket;
            mOut = socket.getOutputStream();
            in = socket.getInputStream();
            headers = handshake(in, host, port, secure);
        } catch (IOException e) {
            close();
            throw new ao("Cannot connect to " + mUri + ": " + e.getMessage(), e);
        } catch (ao e) {
            close();
            throw e;
        }

        List<String> pending;
        synchronized (mPending) {
            mOpen = true;
            mClientClose = null;
            pending = new ArrayList<String>(mPending);
            mPending.clear();
        }
        for (am l : mListeners) {
            l.a(this, headers);
        }
        for (String text : pending) {
            sendText(text);
        }
        final InputStream input = in;
        Thread reader = new Thread(new Runnable() {
            @Override
            public void run() {
                readLoop(input);
            }
        }, "WebSocket reader " + host);
        reader.setDaemon(true);
        reader.start();
        return this;
    }

    private Map<String, List<String>> handshake(InputStream in, String host, int port, boolean secure)
            throws IOException, ao {
        byte[] nonce = new byte[16];
        RANDOM.nextBytes(nonce);
        String key = Base64.encodeToString(nonce, Base64.NO_WRAP);
        String path = mUri.getRawPath() == null || mUri.getRawPath().length() == 0 ? "/" : mUri.getRawPath();
        if (mUri.getRawQuery() != null) {
            path += "?" + mUri.getRawQuery();
        }
        boolean defaultPort = port == (secure ? 443 : 80);
        String request = "GET " + path + " HTTP/1.1\r\n"
                + "Host: " + host + (defaultPort ? "" : ":" + port) + "\r\n"
                + "Upgrade: websocket\r\n"
                + "Connection: Upgrade\r\n"
                + "Sec-WebSocket-Key: " + key + "\r\n"
                + "Sec-WebSocket-Version: 13\r\n\r\n";
        mOut.write(request.getBytes(UTF8));
        mOut.flush();

        String status = readLine(in);
        if (!status.startsWith("HTTP/1.1 101")) {
            throw new u("Handshake refused: " + status);
        }
        Map<String, List<String>> headers = new LinkedHashMap<String, List<String>>();
        String line;
        while ((line = readLine(in)).length() > 0) {
            int colon = line.indexOf(':');
            if (colon <= 0) {
                continue;
            }
            String name = line.substring(0, colon).trim();
            List<String> values = headers.get(name);
            if (values == null) {
                values = new ArrayList<String>();
                headers.put(name, values);
            }
            values.add(line.substring(colon + 1).trim());
        }
        String accept = null;
        for (Map.Entry<String, List<String>> h : headers.entrySet()) {
            if (h.getKey().equalsIgnoreCase("Sec-WebSocket-Accept")) {
                accept = h.getValue().get(0);
            }
        }
        String expected;
        try {
            expected = Base64.encodeToString(MessageDigest.getInstance("SHA-1")
                    .digest((key + ACCEPT_GUID).getBytes(UTF8)), Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
        if (!expected.equals(accept)) {
            throw new u("Bad Sec-WebSocket-Accept in the handshake answer: " + accept);
        }
        return headers;
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != '\n') {
            if (c == -1) {
                throw new EOFException("Connection closed during the handshake");
            }
            if (c != '\r') {
                line.write(c);
            }
        }
        return new String(line.toByteArray(), UTF8);
    }

    private al sendText(String text) {
        synchronized (mPending) {
            if (!mOpen) {
                mPending.add(text);
                return this;
            }
        }
        try {
            writeFrame(OP_TEXT, text.getBytes(UTF8));
        } catch (IOException e) {
            fail(e);
        }
        return this;
    }

    // Client frames are always masked (RFC 6455 5.3).
    private void writeFrame(int opcode, byte[] payload) throws IOException {
        ByteArrayOutputStream frame = new ByteArrayOutputStream(payload.length + 14);
        frame.write(0x80 | opcode);
        if (payload.length < 126) {
            frame.write(0x80 | payload.length);
        } else if (payload.length < 65536) {
            frame.write(0x80 | 126);
            frame.write(payload.length >> 8);
            frame.write(payload.length);
        } else {
            frame.write(0x80 | 127);
            for (int shift = 56; shift >= 0; shift -= 8) {
                frame.write((int) ((long) payload.length >> shift));
            }
        }
        byte[] mask = new byte[4];
        RANDOM.nextBytes(mask);
        frame.write(mask);
        for (int i = 0; i < payload.length; i++) {
            frame.write(payload[i] ^ mask[i & 3]);
        }
        synchronized (this) {
            mOut.write(frame.toByteArray());
            mOut.flush();
        }
    }

    private void readLoop(InputStream in) {
        ByteArrayOutputStream message = new ByteArrayOutputStream();
        try {
            while (true) {
                int b0 = in.read();
                int b1 = in.read();
                if (b0 < 0 || b1 < 0) {
                    throw new EOFException("Connection closed by the server");
                }
                boolean fin = (b0 & 0x80) != 0;
                int opcode = b0 & 0x0f;
                long len = b1 & 0x7f;
                if (len == 126) {
                    len = (readByte(in) << 8) | readByte(in);
                } else if (len == 127) {
                    len = 0;
                    for (int i = 0; i < 8; i++) {
                        len = (len << 8) | readByte(in);
                    }
                }
                byte[] mask = null;
                if ((b1 & 0x80) != 0) {
                    mask = new byte[]{(byte) readByte(in), (byte) readByte(in), (byte) readByte(in), (byte) readByte(in)};
                }
                byte[] payload = new byte[(int) len];
                int off = 0;
                while (off < payload.length) {
                    int n = in.read(payload, off, payload.length - off);
                    if (n < 0) {
                        throw new EOFException("Connection closed inside a frame");
                    }
                    off += n;
                }
                if (mask != null) {
                    for (int i = 0; i < payload.length; i++) {
                        payload[i] ^= mask[i & 3];
                    }
                }

                if (opcode == OP_PING) {
                    writeFrame(OP_PONG, payload);
                } else if (opcode == OP_CLOSE) {
                    int code = payload.length >= 2 ? ((payload[0] & 0xff) << 8) | (payload[1] & 0xff) : -1;
                    String reason = payload.length > 2 ? new String(payload, 2, payload.length - 2, UTF8) : "";
                    ar serverClose = new ar(code, reason);
                    boolean byServer;
                    synchronized (mPending) {
                        byServer = mClientClose == null;
                        if (byServer) {
                            mClientClose = new ar(code, "");
                        }
                    }
                    if (byServer) {
                        // Echo the close code, as RFC 6455 5.5.1 asks.
                        writeFrame(OP_CLOSE, code == -1 ? new byte[0] : new byte[]{payload[0], payload[1]});
                    }
                    finish(serverClose, byServer);
                    return;
                } else if (opcode == OP_TEXT || opcode == OP_CONT) {
                    message.write(payload);
                    if (fin) {
                        String text = new String(message.toByteArray(), UTF8);
                        message.reset();
                        for (am l : mListeners) {
                            l.a(this, text);
                        }
                    }
                }
                // Binary messages and pongs are not used by the callers and are skipped.
            }
        } catch (IOException e) {
            if (mOpen) {
                fail(e);
            }
        }
    }

    private static int readByte(InputStream in) throws IOException {
        int b = in.read();
        if (b < 0) {
            throw new EOFException("Connection closed inside a frame header");
        }
        return b;
    }

    private void fail(IOException e) {
        ao error = new ao("WebSocket error: " + e.getMessage(), e);
        for (am l : mListeners) {
            l.a(this, error);
        }
        finish(null, true);
    }

    private void finish(ar serverClose, boolean byServer) {
        boolean wasOpen;
        ar clientClose;
        synchronized (mPending) {
            wasOpen = mOpen;
            mOpen = false;
            clientClose = mClientClose;
        }
        close();
        if (wasOpen) {
            for (am l : mListeners) {
                l.a(this, serverClose, clientClose, byServer);
            }
        }
    }

    private void close() {
        mOpen = false;
        if (mSocket != null) {
            try {
                mSocket.close();
            } catch (IOException ignored) {
            }
        }
    }
}
