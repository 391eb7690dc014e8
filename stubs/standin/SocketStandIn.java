/*
 * Stand-in host for devices that speak plain sockets on 127.0.0.1, not the HTTP server of
 * StandIns: a TCP port whose connections send text lines (each answered by line()), HTTP
 * requests (answered by http()) or WebSocket messages after an HTTP upgrade (answered by
 * message()); or a UDP port whose datagrams are answered by datagram(). A subclass overrides
 * what its device speaks; StandIns starts and stops it.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

public abstract class SocketStandIn {

	private final int mPort;
	private final boolean mUdp;
	private ServerSocket mServer;
	private DatagramSocket mDatagrams;

	protected SocketStandIn(int port, boolean udp) {
		mPort = port;
		mUdp = udp;
	}

	/** The answer to one text line (without its end), or null for none. */
	protected String line(String line) {
		return null;
	}

	/** The answer to one datagram's text, or null for none. */
	protected String datagram(String text) {
		return null;
	}

	/** The JSON or text body answering an HTTP request. */
	protected String http(String method, String path, Map<String, String> headers, String body) {
		return null;
	}

	/** The WebSocket messages answering one message (path: the upgraded request's path and query). */
	protected String[] message(String path, String text) {
		return new String[0];
	}

	synchronized void start() throws IOException {
		InetSocketAddress at = new InetSocketAddress(InetAddress.getByName("127.0.0.1"), mPort);
		if (mUdp) {
			mDatagrams = new DatagramSocket(null);
			mDatagrams.setReuseAddress(true);
			mDatagrams.bind(at);
		} else {
			mServer = new ServerSocket();
			mServer.setReuseAddress(true);
			mServer.bind(at);
		}
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					if (mUdp)
						serveDatagrams(mDatagrams);
					else
						while (true)
							serve(mServer.accept());
				} catch (IOException e) {
					// closed by stop()
				}
			}
		}, getClass().getSimpleName());
		t.setDaemon(true);
		t.start();
	}

	synchronized void stop() {
		try {
			if (mServer != null)
				mServer.close();
		} catch (IOException e) {
			// already closed
		}
		if (mDatagrams != null)
			mDatagrams.close();
	}

	private void serveDatagrams(DatagramSocket ds) throws IOException {
		byte[] buf = new byte[8192];
		while (true) {
			DatagramPacket in = new DatagramPacket(buf, buf.length);
			ds.receive(in);
			String answer;
			synchronized (this) {
				answer = datagram(new String(in.getData(), 0, in.getLength(), "UTF-8"));
			}
			if (answer != null) {
				byte[] out = answer.getBytes("UTF-8");
				ds.send(new DatagramPacket(out, out.length, in.getSocketAddress()));
			}
		}
	}

	private void serve(final Socket s) {
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					InputStream in = s.getInputStream();
					OutputStream out = s.getOutputStream();
					String first;
					while ((first = readLine(in)) != null) {
						if (first.matches("(GET|POST|PUT|DELETE) \\S+ HTTP/1\\.\\d")) {
							request(first, in, out);
							break;
						}
						String answer;
						synchronized (SocketStandIn.this) {
							answer = line(first);
						}
						if (answer != null) {
							out.write((answer + "\r\n").getBytes("UTF-8"));
							out.flush();
						}
					}
				} catch (IOException e) {
					// the client went away
				} finally {
					try {
						s.close();
					} catch (IOException e) {
						// closed
					}
				}
			}
		});
		t.setDaemon(true);
		t.start();
	}

	private void request(String first, InputStream in, OutputStream out) throws IOException {
		Map<String, String> headers = new LinkedHashMap<String, String>();
		String h;
		while ((h = readLine(in)) != null && h.length() > 0)
			headers.put(h.substring(0, h.indexOf(':')).trim().toLowerCase(), h.substring(h.indexOf(':') + 1).trim());
		String[] parts = first.split(" ");
		if ("websocket".equalsIgnoreCase(headers.get("upgrade"))) {
			webSocket(parts[1], headers.get("sec-websocket-key"), in, out);
			return;
		}
		int len = headers.containsKey("content-length") ? Integer.parseInt(headers.get("content-length")) : 0;
		byte[] body = new byte[len];
		for (int n = 0; n < len; )
			n += Math.max(0, in.read(body, n, len - n));
		String answer;
		synchronized (this) {
			answer = http(parts[0], parts[1], headers, new String(body, "UTF-8"));
		}
		byte[] res = (answer == null ? "" : answer).getBytes("UTF-8");
		// Every answer goes out as 200 with an application/json type, and a null answer as an
		// empty 404, so http() cannot pick another status or type.
		out.write(((answer == null ? "HTTP/1.1 404 Not Found" : "HTTP/1.1 200 OK") + "\r\nContent-Type: application/json\r\n"
				+ "Content-Length: " + res.length + "\r\nConnection: close\r\n\r\n").getBytes("UTF-8"));
		out.write(res);
		out.flush();
	}

	private void webSocket(String path, String key, InputStream in, OutputStream out) throws IOException {
		String accept;
		try {
			accept = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1")
					.digest((key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").getBytes("UTF-8")));
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new IOException(e);
		}
		out.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Accept: "
				+ accept + "\r\n\r\n").getBytes("UTF-8"));
		out.flush();
		while (true) {
			int b0 = in.read();
			int b1 = in.read();
			if (b0 < 0 || b1 < 0)
				return;
			long len = b1 & 0x7f;
			if (len == 126)
				len = (in.read() << 8) | in.read();
			else if (len == 127) {
				len = 0;
				for (int i = 0; i < 8; i++)
					len = (len << 8) | in.read();
			}
			byte[] mask = new byte[4];
			if ((b1 & 0x80) != 0)
				for (int i = 0; i < 4; i++)
					mask[i] = (byte) in.read();
			byte[] data = new byte[(int) len];
			for (int i = 0; i < len; i++)
				data[i] = (byte) (in.read() ^ mask[i & 3]);
			// Only text frames (opcode 1) reach message(), and pings (9) get a pong; the FIN bit
			// is never read, so continuation (0) and binary (2) frames are read and dropped,
			// though the WebSocket protocol lets one message span several frames.
			int op = b0 & 0x0f;
			// A close frame ends the loop at once, without the close frame that a WebSocket
			// endpoint sends back.
			if (op == 8)
				return;
			if (op == 9)
				frame(out, 10, data);
			else if (op == 1) {
				String[] answers;
				synchronized (this) {
					answers = message(path, new String(data, "UTF-8"));
				}
				for (String a : answers)
					frame(out, 1, a.getBytes("UTF-8"));
			}
		}
	}

	private static void frame(OutputStream out, int op, byte[] data) throws IOException {
		ByteArrayOutputStream f = new ByteArrayOutputStream();
		f.write(0x80 | op);
		// Lengths are written only in the 7-bit or 16-bit form; the WebSocket protocol uses the
		// 64-bit form for payloads of 65536 bytes or more.
		if (data.length < 126)
			f.write(data.length);
		else {
			f.write(126);
			f.write(data.length >> 8);
			f.write(data.length & 0xff);
		}
		f.write(data);
		out.write(f.toByteArray());
		out.flush();
	}

	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) >= 0 && c != '\n')
			if (c != '\r')
				line.write(c);
		return c < 0 && line.size() == 0 ? null : line.toString("UTF-8");
	}
}
