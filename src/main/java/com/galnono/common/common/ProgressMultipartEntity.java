/*
 * Makes a multipart request body report its upload progress: writeTo wraps the target stream in a
 * counting filter, and each write passes the running byte total to the listener, on the thread
 * doing the write.
 */
package com.galnono.common.common;

import org.apache.http.entity.mime.MultipartEntity;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Multipart request body that tells a listener how many bytes of it have been sent so far.
 */
@SuppressWarnings("deprecation")
public class ProgressMultipartEntity extends MultipartEntity {

    /**
     * Told of the upload's progress.
     */
    public interface ProgressListener {
        /**
         * @param transferredBytes bytes of the body written so far
         */
        void onProgress(long transferredBytes);
    }

    private final ProgressListener listener;

    public ProgressMultipartEntity(ProgressListener listener) {
        super();
        this.listener = listener;
    }

    @Override
    public void writeTo(OutputStream outstream) throws IOException {
        // A new counter per call, so writing the entity again starts the count from 0.
        super.writeTo(new CountingOutputStream(outstream, listener));
    }

    private static class CountingOutputStream extends FilterOutputStream {

        private final ProgressListener listener;
        private long transferred = 0;

        CountingOutputStream(OutputStream out, ProgressListener listener) {
            super(out);
            this.listener = listener;
        }

        /**
         * Overridden because FilterOutputStream's default sends a block one byte at a time through
         * write(int); here a block is forwarded whole and reported once.
         */
        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            out.write(b, off, len);
            // Counted only after the underlying write returns, so bytes from a failed write are
            // never reported.
            transferred += len;
            notifyListener();
        }

        @Override
        public void write(int b) throws IOException {
            out.write(b);
            transferred++;
            notifyListener();
        }

        private void notifyListener() {
            // The listener may be null, in which case only the forwarding happens.
            if (listener != null) {
                listener.onProgress(transferred);
            }
        }
    }
}
