/*
 * Stand-in host: a plain IP camera (the Demo's cameras, setting "demo_camera_host", on port 8090;
 * an IP Camera system on port 8091). It serves an MJPEG stream (a path with "mjpg" or "video", e.g.
 * /axis-cgi/mjpg/video.cgi) and a JPEG snapshot (a path with "jpg", "image" or "snapshot", e.g.
 * /axis-cgi/jpg/image.cgi) of a generated frame: coloured bars that move with each frame.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;

public class CameraHost extends StandInHandler {

	private int mFrame;
	/** The snapshots and streams asked for. */
	public volatile int snapshots, streams;

	@Override
	public void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		if (path.contains("mjpg") || path.contains("video")) {
			streams++;
			String boundary = "standinframe";
			ex.getResponseHeaders().set("Content-Type", "multipart/x-mixed-replace;boundary=" + boundary);
			ex.sendResponseHeaders(200, 0);
			OutputStream out = ex.getResponseBody();
			// until the viewer closes the stream (or a few minutes)
			for (int i = 0; i < 1000; i++) {
				byte[] jpeg = frame();
				out.write(("--" + boundary + "\r\nContent-Type: image/jpeg\r\nContent-Length: " + jpeg.length
						+ "\r\n\r\n").getBytes("US-ASCII"));
				out.write(jpeg);
				out.write("\r\n".getBytes("US-ASCII"));
				out.flush();
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					break;
				}
			}
			out.close();
		} else if (path.contains("jpg") || path.contains("image") || path.contains("snapshot")) {
			snapshots++;
			reply(ex, 200, "image/jpeg", frame());
		} else
			reply(ex, 404, "text/plain", "not found");
	}

	/** One 320x240 frame as JPEG. */
	synchronized byte[] frame() throws IOException {
		BufferedImage img = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		Color[] colors = { new Color(0x2e7d32), new Color(0x1565c0), new Color(0xf9a825), new Color(0xc62828) };
		for (int i = 0; i < 8; i++) {
			g.setColor(colors[i % colors.length]);
			g.fillRect(((i * 40) + mFrame * 8) % 320, 0, 40, 240);
		}
		g.setColor(Color.WHITE);
		g.fillOval(140, 100, 40, 40);
		g.dispose();
		mFrame++;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "jpg", out);
		return out.toByteArray();
	}
}
