/*
 * Reads MJPEG frames one at a time from a multipart stream, using an 80100-byte buffer so
 * readFrame can mark, scan ahead and rewind. readFrame first finds the JPEG start marker to
 * measure the part header before it. It then takes the frame length from the header's
 * Content-Length, or counts up to the end marker when that fails, rewinds, skips the header and
 * decodes exactly that many bytes.
 */
package com.galnono.common.camera;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.galnono.common.IHUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class MjpegInputStream extends DataInputStream {

	private final byte[] startMarker = {(byte)0xFF, (byte)0xD8};
	private final byte[] endMarker = {(byte)0xFF, (byte)0xD9};
    private final String contentLengthKey = "Content-Length";

    private int contentLength = -1;
    private BitmapFactory.Options decodeOptions = null;
	
	public MjpegInputStream(InputStream in) {
		super(new BufferedInputStream(in, 80100));
        this.decodeOptions = new BitmapFactory.Options();
        this.decodeOptions.inPreferredConfig = Bitmap.Config.RGB_565;
    }
	
	/**
	 * Returns how many bytes were read up to and including the marker, or -1 on end of stream or
	 * when no marker appears within 80100 bytes. For example, bytes 61 62 FF D8 stop at i=3, so it
	 * returns 4. After a mismatch, a byte equal to marker[0] restarts the match at 1.
	 */
	private int findMarker(DataInputStream in, byte[] marker) throws IOException {
		int matchCount = 0;
        boolean found = false;
        int i;
		for (i = 0; i < 80100; i++) {
            int b;
            try {
                b = in.readUnsignedByte();
            } catch (EOFException e) {
                IHUtils.logWarnWithError("MjpegInputStream", "EOF while reading mjpeg", e);
                return -1;
            }
            if ((byte) b == marker[matchCount]) {
				matchCount++;
				if (matchCount == marker.length) {
                    found = true;
                    break;
				}
			} else {
				matchCount = ((byte) b == marker[0]) ? 1 : 0;
			}
		}
		return found ? i+1 : -1;
	}
	
	/**
	 * Properties accepts "Key: value" lines, so the part header reads as properties. A missing key
	 * makes parseInt(null) throw NumberFormatException, which triggers the fallback in readFrame.
	 */
	private int parseContentLength(byte[] headerBytes) throws IOException, NumberFormatException {
		ByteArrayInputStream headerIn = new ByteArrayInputStream(headerBytes);
		Properties props = new Properties();
		props.load(headerIn);
		return Integer.parseInt(props.getProperty(contentLengthKey));
	}
	
	private int headerLength(DataInputStream in, byte[] marker) throws IOException {
		int p = findMarker(in, marker);
        // Removes the marker itself from the count, so the 4 in the example above gives a 2-byte
        // header.
        return p < 0 ? -1 : p - marker.length;
	}
	
	public Bitmap readFrame() throws IOException {
		// The mark limit matches the buffer size, so reset works as long as each scan stays within
		// 80100 bytes from here.
		mark(80100);
        int headerLen = headerLength(this, startMarker);
		reset();
		if (headerLen < 0) {
			throw new IOException("Start marker not found in mjpeg stream");
		}
		byte[] header = new byte[headerLen];
		readFully(header);
        try {
            contentLength = parseContentLength(header);
        } catch (NumberFormatException nfe) {
			// Fallback
            contentLength = findMarker(this, endMarker);
		}
		// Goes back to the mark from the start of readFrame, which is why the header is skipped
		// again before the frame data is read.
		reset();
        if (contentLength < 0) {
            throw new IOException("Invalid frame length in mjpeg stream");
        }
        // Frames claiming more than 10,000,000 bytes return null and are not read.
        if (contentLength > 10000000) {
			return null;
		} else {
			byte[] frameData = new byte[contentLength];
			skipBytes(headerLen);
			readFully(frameData);
			return BitmapFactory.decodeStream(new ByteArrayInputStream(frameData), null, decodeOptions);
		}
	}
}
