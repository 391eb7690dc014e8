package com.galnono.common.conf;

import com.b.a.a_2;

import java.io.File;

/**
 * Result of the download of the chosen SQBlaster package: it is unzipped into the wizard's
 * temporary folder, then the queued device files are downloaded.
 */
final class ZipDownloadCallback implements a_2.DownloadListener {

    private final SQBlasterConfWizardActivity host;
    private final File tempDir;
    private final File zipFile;

    ZipDownloadCallback(SQBlasterConfWizardActivity host, File tempDir, File zipFile) {
        this.host = host;
        this.tempDir = tempDir;
        this.zipFile = zipFile;
    }

    @Override
    public void onDownloaded(File file) {
        host.progressBar.setProgress(host.progressBar.getMax());
        if (host.unzipPackage(tempDir.getPath() + File.separator, zipFile.getPath())) {
            zipFile.delete();
            host.downloadNextFile();
        } else {
            host.showError("Could not unzip " + zipFile.getName());
        }
    }

    @Override
    public void onFailure(String status) {
        host.showError(status);
    }
}
