/*
 * Probes hosts for an open TCP port in parallel and chooses the local address to scan from.
 * scanHosts submits one connect attempt per host to a pool of 20 threads, then blocks while it
 * collects each result in submission order. findSiteLocalAddress uses the setup_net_scan_host
 * setting from AppSettings when present, and otherwise walks the network interfaces.
 */
package com.torrolix.and.keymapper.support;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class NetworkScanner {
    private static final String logTag = NetworkScanner.class.getSimpleName();

    /**
     * Connect timeout in ms (10 seconds); public and mutable.
     */
    public static int defaultTimeoutMs = 10_000;

    /**
     * Returns the hosts that accepted a connection on port 9663 within timeoutMs. An empty input
     * returns an empty set without creating a pool, and duplicate hosts are probed each time but
     * appear once in the result. The call blocks until every probe ends; for example, 45 hosts
     * that all time out at 10000 ms take about 3 rounds of 20, roughly 30 s.
     */
    public static Set<String> scanHosts(Collection<String> hosts, int timeoutMs) {
        Set<String> resultHosts = new HashSet<String>();
        int totalReplies = hosts.size();
        if (totalReplies != 0) {
            ExecutorService executor = Executors.newFixedThreadPool(20);
            List<Future<String>> futureArr = new ArrayList<Future<String>>();
            int failedCount = 0;
            for (final String host : hosts) {
                Callable<String> callable = new Callable<String>() {
                    // Fixed port probed for every host.
                    private final int port = 9663;

                    public String call() throws Exception {
                        return probeHost();
                    }

                    // Returns the host if reachable, "" on timeout and null on any other failure
                    private String probeHost() {
                        String result = "";
                        try {
                            Socket socket = new Socket();
                            // Only connects and closes; no data is sent.
                            socket.connect(new InetSocketAddress(host, port), timeoutMs);
                            socket.close();
                            result = host;
                        } catch (SocketTimeoutException e) {
                        } catch (Exception e) {
                            result = null;
                        }
                        return result;
                    }
                };
                futureArr.add(executor.submit(callable));
            }
            // Lets the queued probes finish but accepts no new ones; the loop below still waits on
            // each future.
            executor.shutdown();
            for (Future<String> future : futureArr) {
                try {
                    // Blocks on each future in submission order, so a slow early host delays
                    // reading the later results but not their probes.
                    String res = future.get();
                    if (res != null) {
                        if (res.length() > 0)
                            resultHosts.add(res);
                        else
                            failedCount++;
                    }
                } catch (Exception ex) {
                    new StringBuilder().append("scanParallel ").append(ex);
                }
            }
            new StringBuilder("scanParallel found ").append(" timeout=").append(timeoutMs).append(" ms, total=").append(totalReplies).append(", failed_timeout= ").append(failedCount).append(", result=").append(resultHosts);
        }
        return resultHosts;
    }

    /**
     * Returns the first non-loopback, non-link-local, site-local (private range) address in
     * interface order, or null if there is none. The setting setup_net_scan_host, when set, names
     * the address (or host) to use instead; 127.0.0.1 limits discovery to this machine.
     */
    public static InetAddress findSiteLocalAddress() throws SocketException {
        // An override that cannot be resolved returns null and does not fall back to the interface
        // scan.
        String scanHost = AppSettings.getString2("setup_net_scan_host", null);
        if (scanHost != null && scanHost.length() > 0) {
            try {
                return InetAddress.getByName(scanHost);
            } catch (UnknownHostException e) {
                return null;
            }
        }
        Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
        while (interfaces.hasMoreElements()) {
            Enumeration<InetAddress> addresses = interfaces.nextElement().getInetAddresses();
            while (addresses.hasMoreElements()) {
                InetAddress inetAddress = addresses.nextElement();
                if (!inetAddress.isLoopbackAddress() && !inetAddress.isLinkLocalAddress() && inetAddress.isSiteLocalAddress()) {
                    return inetAddress;
                }
            }
        }
        new StringBuilder("cannot find ip address ").append(NetworkInterface.getNetworkInterfaces());
        return null;
    }
}
