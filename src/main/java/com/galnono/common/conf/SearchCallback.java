package com.galnono.common.conf;

import com.b.a.a_2;

import java.util.List;

/**
 * Result of the SQBlaster wizard's search of the Box account: the remote packages (.zip) fill
 * the file list the user picks from, the device files (.xml) are queued to be downloaded after
 * the chosen package.
 */
final class SearchCallback implements a_2.SearchListener {

    private final SQBlasterConfWizardActivity host;

    SearchCallback(SQBlasterConfWizardActivity host) {
        this.host = host;
    }

    @Override
    public void onFiles(List<com.b.a.a.a_2> found) {
        for (com.b.a.a.a_2 file : found) {
            String name = file.b().toLowerCase();
            if (name.endsWith(".zip")) {
                host.files.add(file);
            } else if (name.endsWith(".xml")) {
                host.pendingFiles.add(file);
            }
        }
        host.fileAdapter.notifyDataSetChanged();
        if (host.files.isEmpty()) {
            host.showError("No remote package found");
        } else {
            host.hideProgress();
        }
    }

    @Override
    public void onFailure(String status) {
        host.showError(status);
    }
}
