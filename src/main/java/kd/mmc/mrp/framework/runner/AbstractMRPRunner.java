package kd.mmc.mrp.framework.runner;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Base of the programs that run an MRP calculation; here only the address of this node is used.
 */
public abstract class AbstractMRPRunner {

    public static String getIP() {
        try {
            // The local host's address may belong to any of its interfaces.
            return InetAddress.getLocalHost().getHostAddress();
        } catch (UnknownHostException e) {
            // If the host name cannot be resolved, every such node reports the same loopback
            // address, e.g. 127.0.0.1.
            return InetAddress.getLoopbackAddress().getHostAddress();
        }
    }
}
