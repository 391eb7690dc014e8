package com.galnono.common.conf;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import com.galnono.common.AppLog;

import java.util.LinkedList;

/**
 * Looks for SQBlaster boxes on the local network (mDNS "_http._tcp" services) through the
 * framework's NsdManager and puts each one's name and IP address in host.discoveredIps. Its first
 * run starts the search; it then runs again every RUN_DELAY_MS, resolving one service found at a
 * time (NsdManager resolves only one at once), and stops the search after MAX_RUNS runs; a search
 * that failed to start is started again on the next run. The search is also the wizard's
 * host.jmdns handle, so host.stopDiscovery() ends it.
 */
final class DiscoveryRunnable implements Runnable {

    private static final String TAG = "IH_SQDiscovery";
    private static final String SERVICE_TYPE = "_http._tcp.";
    private static final int MAX_RUNS = 30;
    private static final long RUN_DELAY_MS = 1000;

    private final SQBlasterConfWizardActivity host;
    private Search search = null;

    DiscoveryRunnable(SQBlasterConfWizardActivity host) {
        this.host = host;
    }

    @Override
    public void run() {
        host.handler.removeCallbacks(this);
        if (search == null || search.ended) {
            startSearch();
            if (search == null) {
                return;
            }
        }
        search.resolveNext();
        host.discoveryRetries++;
        if (host.discoveryRetries < MAX_RUNS) {
            host.handler.postDelayed(this, RUN_DELAY_MS);
        } else {
            search.b(SERVICE_TYPE, search);
        }
    }

    private void startSearch() {
        search = null;
        NsdManager nsd = (NsdManager) host.getSystemService(Context.NSD_SERVICE);
        if (nsd == null) {
            AppLog.warn(TAG, "No network service discovery on this device");
            return;
        }
        Search newSearch = new Search(nsd);
        try {
            nsd.discoverServices(SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, newSearch);
        } catch (RuntimeException e) {
            AppLog.warn(TAG, "Could not start discovery: " + e);
            return;
        }
        search = newSearch;
        host.jmdns = newSearch;
        host.serviceListener = newSearch;
    }

    /** One running search; its callbacks come on another thread and are handed to the host's handler. */
    private final class Search implements NsdManager.DiscoveryListener, d.a.a_2, d.a.i {
        private final NsdManager nsd;
        private final LinkedList<NsdServiceInfo> found = new LinkedList<NsdServiceInfo>();
        private boolean resolving = false;
        /** Stopped, or failed to start (then the next run starts a new search). */
        boolean ended = false;

        Search(NsdManager nsd) {
            this.nsd = nsd;
        }

        void resolveNext() {
            if (resolving || found.isEmpty()) {
                return;
            }
            resolving = true;
            nsd.resolveService(found.removeFirst(), new NsdManager.ResolveListener() {
                @Override
                public void onServiceResolved(final NsdServiceInfo info) {
                    host.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            resolving = false;
                            if (info.getHost() != null) {
                                AppLog.info(TAG, "Found " + info.getServiceName() + " at " + info.getHost().getHostAddress());
                                host.discoveredIps.put(info.getServiceName(), info.getHost().getHostAddress());
                            }
                        }
                    });
                }

                @Override
                public void onResolveFailed(NsdServiceInfo info, int errorCode) {
                    host.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            resolving = false;
                        }
                    });
                }
            });
        }

        /** Stops the search and the runs (the type and listener are this search's own). */
        @Override
        public void b(String type, d.a.i listener) {
            host.handler.removeCallbacks(DiscoveryRunnable.this);
            if (!ended) {
                ended = true;
                try {
                    nsd.stopServiceDiscovery(this);
                } catch (RuntimeException e) {
                    AppLog.warn(TAG, "Could not stop discovery: " + e);
                }
            }
        }

        @Override
        public void onServiceFound(final NsdServiceInfo info) {
            host.handler.post(new Runnable() {
                @Override
                public void run() {
                    found.add(info);
                }
            });
        }

        @Override
        public void onStartDiscoveryFailed(String serviceType, int errorCode) {
            AppLog.warn(TAG, "Discovery failed to start: " + errorCode);
            host.handler.post(new Runnable() {
                @Override
                public void run() {
                    ended = true;
                }
            });
        }

        @Override
        public void onDiscoveryStarted(String serviceType) {
        }

        @Override
        public void onDiscoveryStopped(String serviceType) {
        }

        @Override
        public void onServiceLost(NsdServiceInfo info) {
        }

        @Override
        public void onStopDiscoveryFailed(String serviceType, int errorCode) {
        }
    }
}
