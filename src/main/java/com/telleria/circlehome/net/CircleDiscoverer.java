/*
 * Looks for a device on the local network by sending the bytes of "ping" over UDP to port 4445. It
 * sends from one socket on a random port, first to the global broadcast address and then to the
 * broadcast address of every interface that is up and not loopback. After sending it waits up to
 * one second for a single reply. A trimmed payload of "pong" reports the sender's host address
 * through onDeviceFound, while a timeout, any other payload or an I/O error goes to onError. The
 * work runs as an AsyncTask on HttpCommand's executor, so both callbacks fire on that background
 * thread.
 */
package com.telleria.circlehome.net;

import android.os.AsyncTask;

import app.support.Logger;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketTimeoutException;
import java.util.Enumeration;

/**
 * Discovers a Circle device by broadcasting a "ping" over UDP, globally and
 * on each active non-loopback interface, and waiting for a "pong" reply.
 */
public class CircleDiscoverer {
    private static final String TAG = "com.telleria.circlehome.net.f";

    /**
     * Each run ends in at most one of these two callbacks.
     */
    public static interface DiscoveryListener {
        void onDeviceFound(String address);
        void onError(Exception exception);
    }

    /**
     * Returns a task that has already started; the listener is passed as the task argument and
     * read back as discoveryListeners[0].
     */
    public AsyncTask discover(final DiscoveryListener listener) {
        return new AsyncTask<DiscoveryListener, Void, Void>() {
            @Override
            protected Void doInBackground(DiscoveryListener... discoveryListeners) {
                // Find the server using UDP broadcast
                try {
                    //Open a random port to send the package
                    DatagramSocket socket = new DatagramSocket();
                    // Without the broadcast option, sending to a broadcast address is refused.
                    socket.setBroadcast(true);

                    final byte[] sendData = "ping".getBytes();

                    // Globally broadcast and on each interface
                    try {
                        final InetAddress inetAddress = InetAddress.getByName("255.255.255.255");
                        final DatagramPacket sendPacket = new DatagramPacket(sendData, sendData.length, HttpCommand.mapSocketAddress(inetAddress, 4445));
                         // A failure here is swallowed so that the per-interface broadcasts below
                         // still run.
                         socket.send(sendPacket);
                    }catch(Exception e){}

                    Enumeration<NetworkInterface> interfaces =
                            NetworkInterface.getNetworkInterfaces();
                    while (interfaces.hasMoreElements()) {
                        NetworkInterface networkInterface = interfaces.nextElement();
                        // Loopback would only reach this device, and an interface that is down
                        // cannot send.
                        if (networkInterface.isLoopback() || !networkInterface.isUp())
                            continue; // Don't want to broadcast to the loopback interface
                        for (InterfaceAddress interfaceAddress :
                                networkInterface.getInterfaceAddresses()) {
                            InetAddress broadcast = interfaceAddress.getBroadcast();
                            // IPv6 interface addresses have no broadcast address, so getBroadcast
                            // returns null and they are skipped.
                            if (broadcast == null)
                                continue;

                            // Send the broadcast package!
                            try {
                                final DatagramPacket sendPacket = new DatagramPacket(sendData, sendData.length, HttpCommand.mapSocketAddress(broadcast, 4445));
                                socket.send(sendPacket);
                            }catch(Exception e){}
                        }
                    }

                    Logger.logDebug(TAG, "Done looping over all network interfaces, waiting for a reply");

                    //Wait for a response
                    byte[] recvBuf = new byte[1024];
                    DatagramPacket receivePacket = new DatagramPacket(recvBuf, recvBuf.length);
                    // Only one packet is read, so the first reply within 1000 ms decides the
                    // outcome and any later replies are ignored.
                    socket.setSoTimeout(1000);
                    try {
                        socket.receive(receivePacket);
                    } catch (SocketTimeoutException e) {
                        Logger.logDebug(TAG, "UDP response timeout");
                        discoveryListeners[0].onError(e);
                        // The socket is closed here because the early return skips the close at
                        // the end.
                        socket.close();
                        return null;
                    }

                    //We have a response
                    String message = new String(receivePacket.getData()).trim();
                    Logger.logDebug(TAG, "UDP broadcast response: " + message);

                    //Check if the message is correct
                    if (message.equals("pong")) {
                        Logger.logDebug(TAG, "UDP broadcast response from circle");
                        // The address reported is the packet's source address, not anything in its
                        // payload.
                        discoveryListeners[0].onDeviceFound(receivePacket.getAddress().getHostAddress());
                    } else {
                        discoveryListeners[0].onError(new Exception("Invalid 'ping' response: " + message));
                    }

                    //Close the port!
                    socket.close();
                } catch (IOException ex) {
                    // Reached when creating the socket, setting its options, listing interfaces or
                    // receiving throws an I/O error.
                    Logger.logWarnThrowable(TAG, "", ex);
                    discoveryListeners[0].onError(ex);
                }

                return null;
            }
        }.executeOnExecutor(HttpCommand.getExecutor(), listener);
    }
}
