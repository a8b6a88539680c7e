/*
 * Receives Android network service discovery callbacks and keeps a set of the currently visible
 * services. Each discovery start clears the set, each found service is added and each lost one
 * removed. A found service named exactly "_circle" is also handed to the system NsdManager for
 * resolution, and the supplied NsdResolveListener receives that resolved service. Start and stop
 * failures are only logged.
 */
package com.telleria.circlehome.logic;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import app.support.Logger;

import java.util.HashSet;

public class NsdDiscoveryListener implements NsdManager.DiscoveryListener {
    private static final String TAG = NsdDiscoveryListener.class.getCanonicalName();

      private HashSet<NsdServiceInfo> services = new HashSet<NsdServiceInfo>();
      private NsdResolveListener resolveListener;
      private Context context;

      /**
       * Reachable only through the public constructor, so context and the resolve listener are
       * always assigned from its arguments.
       */
      private NsdDiscoveryListener() {
      }
      public NsdDiscoveryListener(Context ctx, NsdResolveListener resolver) {
        this();
        context = ctx;
        resolveListener = resolver;
      }

      @Override
      public void onDiscoveryStarted(String serviceType) {
        Logger.logDebug(TAG, "onDiscoveryStarted serviceType="+serviceType);
        services.clear();
      }

      @Override
      public void onDiscoveryStopped(String serviceType) {
        Logger.logDebug(TAG, "onDiscoveryStopped serviceType="+serviceType);
      }

      @Override
      public void onServiceFound(NsdServiceInfo serviceInfo) {
        Logger.logDebug(TAG, "onServiceFound serviceInfo="+serviceInfo);
        services.add(serviceInfo);
        // The name match is exact and case-sensitive; services with other names are only recorded
        // in the set.
        if ("_circle".equals(serviceInfo.getServiceName())) {
          Logger.logDebug(TAG, "Discovered circle home service. Getting IP Address");
          // The context is needed only here, to look up the NsdManager for each matching service.
          NsdManager mNsdManager = (NsdManager) context.getSystemService(Context.NSD_SERVICE);
          mNsdManager.resolveService(serviceInfo, resolveListener);
        }

        
      }

      @Override
      public void onServiceLost(NsdServiceInfo serviceInfo) {
        // Removal depends on NsdServiceInfo equality, since the lost object is a separate callback
        // argument.
        services.remove(serviceInfo);
        Logger.logDebug(TAG, "onServiceLost serviceInfo="+serviceInfo);
      }

      @Override
      public void onStartDiscoveryFailed(String serviceType, int errorCode) {
        Logger.logDebug(TAG, "onStartDiscoveryFailed serviceType="+serviceType+", errorCode="+errorCode);
      }

      @Override
      public void onStopDiscoveryFailed(String serviceType, int errorCode) {
        Logger.logDebug(TAG, "onStopDiscoveryFailed serviceType="+serviceType+", errorCode="+errorCode);
      }


    }
