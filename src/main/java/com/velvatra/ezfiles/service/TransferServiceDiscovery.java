/*
 * Advertises this device over DNS-SD under one fixed service type and discovers peers that use the
 * same type. Each found peer is resolved, then dropped if it matches this device's registered name
 * or local address, and the rest reach the caller's DiscoveryCallback on the main thread.
 * registrationListener and discoveryListener double as "already running" flags, so repeated calls
 * are no-ops until the matching system callback clears them. stopDiscovery acts only after
 * onDiscoveryStarted has set the discovering flag, and its listener runs from onDiscoveryStopped.
 */
package com.velvatra.ezfiles.service;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Handler;
import android.os.Looper;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.logging.Logger;

public class TransferServiceDiscovery {
    private static Logger LOG = Logger.getLogger("FileManager.TransferServiceDiscovery");

    /**
     * Run once on the main thread after a stop requested through stopDiscovery completes.
     */
    public interface DiscoveryStoppedListener {
        void onStopped();
    }

    /**
     * Both methods are invoked through mainHandler, so implementations run on the main thread.
     */
    public interface DiscoveryCallback {
        void onServiceFound2(TransferServiceName name);
        void onServiceLost2(String serviceName);
    }

    private NsdManager nsdManager;
    private Context context;
    /**
     * NSD callbacks are reposted through this handler so callers receive them on the main looper.
     */
    private Handler mainHandler;
    private NsdManager.DiscoveryListener discoveryListener;
    private NsdManager.RegistrationListener registrationListener;

    /**
     * Static, so ids keep increasing across instances within the process; the first successful
     * registerService uses id 1.
     */
    private static int serviceCounter = 1;
    /**
     * Set by stopDiscovery and consumed at most once after onDiscoveryStopped.
     */
    private DiscoveryStoppedListener pendingInfo;
    /**
     * Name reported by onServiceRegistered; found and lost events with this name are skipped as
     * this device's own advertisement.
     */
    private String localServiceName;
    /**
     * Reset to false by each discoverServices call and on start failure, set true in
     * onDiscoveryStarted.
     */
    private boolean discovering;
    /**
     * Resolved services whose host equals this address are skipped as this device.
     */
    private InetAddress localAddress;

    public TransferServiceDiscovery(Context context) {
        this.context = context;
        this.nsdManager = (NsdManager) context.getSystemService(Context.NSD_SERVICE);
        mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * The runnable posted from onDiscoveryStopped checks pendingInfo again, so clearing it here
     * suppresses a stop callback that is already queued.
     */
    public void clearPendingInfo() {
        pendingInfo = null;
    }

    /**
     * True from the discoverServices call onward, before the system confirms the start, until stop
     * or start failure clears the listener.
     */
    public boolean isDiscovering() {
        return discoveryListener != null;
    }

    /**
     * Does nothing while a registration listener exists. If the address name does not resolve, the
     * exception is printed, nothing is registered and the counter is not advanced.
     */
    public void registerService(String localAddressName, int port) {
        if (registrationListener != null) {
            return;
        }
        try {
            localAddress = InetAddress.getByName(localAddressName);

            NsdServiceInfo serviceInfo = new NsdServiceInfo();
            // Post-increment, so the id used is the counter's value before this call, giving a
            // name like "ph-1-<model>".
            final int serviceId = serviceCounter++;
            final String serviceName = TransferServiceName.buildServiceName(context, serviceId);
            serviceInfo.setServiceName(serviceName);
            serviceInfo.setServiceType("_fmtransferftp._tcp.");
            serviceInfo.setHost(localAddress);
            serviceInfo.setPort(port);
            registrationListener = new NsdManager.RegistrationListener() {
                @Override
                public void onRegistrationFailed(NsdServiceInfo serviceInfo, int errorCode) {
                    LOG.fine("NSD Registraction failed :" + errorCode);
                    // Clearing the listener lets a later registerService call try again.
                    registrationListener = null;
                }

                @Override
                public void onServiceRegistered(NsdServiceInfo serviceInfo) {
                    LOG.fine("service registered: " + serviceName);
                    localServiceName = serviceInfo.getServiceName();
                }

                @Override
                public void onServiceUnregistered(NsdServiceInfo serviceInfo) {
                    LOG.fine("service unregistered: " + serviceName);
                    // Only this callback clears the listener after unregistering, so
                    // registerService stays a no-op until it arrives.
                    registrationListener = null;
                    localServiceName = null;
                }

                @Override
                public void onUnregistrationFailed(NsdServiceInfo serviceInfo, int errorCode) {
                    LOG.fine("NSD Unregistraction failed :" + errorCode);
                }
            };
            nsdManager.registerService(serviceInfo, NsdManager.PROTOCOL_DNS_SD, registrationListener);
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns silently if discovery is already active or no callback is given.
     */
    public void discoverServices(final DiscoveryCallback callback) {
        if (discoveryListener != null) {
            return;
        }
        if (callback == null) {
            return;
        }

        discovering = false;
        discoveryListener = new NsdManager.DiscoveryListener() {
            @Override
            public void onStartDiscoveryFailed(String serviceType, int errorCode) {
                LOG.fine("onStartDiscovery failed : " + errorCode);
                // Clearing the listener makes discoverServices callable again after a failed
                // start.
                discoveryListener = null;
                discovering = false;
            }

            @Override
            public void onStopDiscoveryFailed(String serviceType, int errorCode) {
                LOG.fine("onStopDiscovery failed : " + errorCode);
            }

            @Override
            public void onDiscoveryStarted(String serviceType) {
                LOG.fine("on discovery started");
                discovering = true;
            }

            @Override
            public void onDiscoveryStopped(String serviceType) {
                LOG.fine("on discovery stopped");
                // discovering is left as is here; the next discoverServices call resets it.
                discoveryListener = null;
                if (pendingInfo != null) {
                    // pendingInfo is checked again inside the runnable because clearPendingInfo
                    // may run before the post executes.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (pendingInfo != null) {
                                pendingInfo.onStopped();
                                pendingInfo = null;
                            }
                        }
                    });
                }
            }

            @Override
            public void onServiceFound(NsdServiceInfo serviceInfo) {
                if (localServiceName != null && localServiceName.equals(serviceInfo.getServiceName())) {
                    LOG.fine("Ignore this device (same name)");
                    return;
                }
                LOG.fine("onService Found :  " + serviceInfo.getServiceName());
                // Each found service is resolved to get its host and port. A resolve refused while
                // another one runs is tried again shortly; any other failure is only logged, so
                // that service never reaches the callback.
                nsdManager.resolveService(serviceInfo, new NsdManager.ResolveListener() {
                    @Override
                    public void onResolveFailed(final NsdServiceInfo serviceInfo, int errorCode) {
                        LOG.fine("onService resolve failed :  " + serviceInfo.getServiceName() + ", error: " + errorCode);
                        // On FAILURE_ALREADY_ACTIVE the whole onServiceFound is repeated after 200
                        // ms, including the name check and a fresh resolve, as often as the error
                        // recurs.
                        if (errorCode == NsdManager.FAILURE_ALREADY_ACTIVE) {
                            mainHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    onServiceFound(serviceInfo);
                                }
                            }, 200);
                        }
                    }

                    @Override
                    public void onServiceResolved(NsdServiceInfo serviceInfo) {
                        // A second self-check by host address, for cases where the name differs.
                        if (localAddress != null && localAddress.equals(serviceInfo.getHost())) {
                            LOG.fine("Ignore this device (same ip)");
                            return;
                        }
                        LOG.fine("onService resolved :  " + serviceInfo.getServiceName() + ","
                                + serviceInfo.getHost() + "," + serviceInfo.getPort());
                        // create returns null when the name does not parse as
                        // "<type>-<id>-<model>", and such services are dropped.
                        final TransferServiceName name = TransferServiceName.create(serviceInfo.getServiceName(),
                                serviceInfo.getHost(), serviceInfo.getPort());
                        if (name != null) {
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onServiceFound2(name);
                                }
                            });
                        }
                    }
                });

            }

            @Override
            public void onServiceLost(final NsdServiceInfo serviceInfo) {
                // Lost services are not resolved, so only the name reaches the callback, with no
                // host or port.
                if (localServiceName != null && localServiceName.equals(serviceInfo.getServiceName())) {
                    LOG.fine("Ignore this device on lost (same name)");
                    return;
                }
                LOG.fine("onService Lost :  " + serviceInfo.getServiceName() + ","
                        + serviceInfo.getHost() + "," + serviceInfo.getPort());

                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onServiceLost2(serviceInfo.getServiceName());
                    }
                });
            }
        };

        // Uses the same service type as registerService, so peers running this code find each
        // other.
        nsdManager.discoverServices("_fmtransferftp._tcp.",
                NsdManager.PROTOCOL_DNS_SD,
                discoveryListener);
    }

    /**
     * Stop discovery service. <code>stopListener</code> will be called after the discovery
     * stopped, if the discovery was actually started.
     *
     * @param stopListener callback run on the main thread once discovery has stopped.
     */
    public void stopDiscovery(DiscoveryStoppedListener stopListener) {
        if (discoveryListener != null) {
            // Before onDiscoveryStarted the call only logs: stopListener is neither stored nor
            // called, and discoveryListener stays set.
            if (discovering) {
                this.pendingInfo = stopListener;
                try {
                    // Success leads to onDiscoveryStopped, which clears discoveryListener and
                    // posts stopListener.
                    nsdManager.stopServiceDiscovery(discoveryListener);
                } catch (IllegalArgumentException e) { // in case where discovery was not started, we will receive this error
                    e.printStackTrace();
                    LOG.severe("DISCOVERY NOT STARTED 1");
                }
            } else {
                LOG.severe("DISCOVERY NOT STARTED 2");
            }
        }
    }

    /**
     * The listener and localServiceName are cleared only when onServiceUnregistered fires, not
     * here.
     */
    public void unregisterService() {
        if (registrationListener != null) {
            nsdManager.unregisterService(registrationListener);
        }
    }
}
