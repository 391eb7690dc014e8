package standin;

import com.sun.net.httpserver.HttpExchange;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;

/**
 * Stand-in host: a plain IP camera (the Demo's cameras, setting "demo_camera_host"). It serves a
 * JPEG snapshot (/axis-cgi/jpg/image.cgi) and an MJPEG stream (/axis-cgi/mjpg/video.cgi, any other
 * path with "mjpg" or "video") of a generated frame: coloured bars that move with each frame.
 */
public class CameraHost extends StandInHandler {

	private int mFrame;

	@Override
	public void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		if (path.contains("mjpg") || path.contains("video")) {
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
		} else
			reply(ex, 200, "image/jpeg", frame());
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
