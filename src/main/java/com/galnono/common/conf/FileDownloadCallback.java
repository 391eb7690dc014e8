package com.galnono.common.conf;

import com.b.a.a_2;

import java.io.File;

/**
 * Result of the download of one queued SQBlaster device file: it leaves the queue and the next
 * one is downloaded.
 */
final class FileDownloadCallback implements a_2.DownloadListener {

    private final SQBlasterConfWizardActivity host;
    private final com.b.a.a.a_2 remoteFile;

    FileDownloadCallback(SQBlasterConfWizardActivity host, com.b.a.a.a_2 remoteFile, File tempDir, File localFile) {
        this.host = host;
        this.remoteFile = remoteFile;
    }

    @Override
    public void onDownloaded(File file) {
        host.progressBar.setProgress(host.progressBar.getMax());
        host.pendingFiles.remove(remoteFile);
        host.downloadNextFile();
    }

    @Override
    public void onFailure(String status) {
        host.showError(status);
    }
}
