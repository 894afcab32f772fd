/*
 * Immutable value holding one proxy's host, port and optional credentials. isAuthEnabled decides
 * from the user name alone whether the credentials apply, and the two address getters turn the
 * host text into socket addresses anew on each call.
 */
package sg.bigo.opensdk.rtm.internal.proxy;

import java.io.Serializable;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;

/** A SOCKS5 proxy: address and, when a user name is set, user/password authentication. */
public class ProxyInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String proxyIp;
    private final int proxyPort;
    private final String userName;
    private final String password;

    public ProxyInfo(String proxyIp, int proxyPort, String userName, String password) {
        this.proxyIp = proxyIp;
        this.proxyPort = proxyPort;
        this.userName = userName;
        this.password = password;
    }

    public String getProxyIp() {
        return proxyIp;
    }

    public int getProxyPort() {
        return proxyPort;
    }

    public String getUserName() {
        return userName;
    }

    public String getPassword() {
        return password;
    }

    /**
     * A null or empty user name means no authentication, whatever the password holds.
     */
    public boolean isAuthEnabled() {
        return userName != null && !userName.isEmpty();
    }

    public InetSocketAddress getSocketAddress() {
        return new InetSocketAddress(proxyIp, proxyPort);
    }

    /**
     * Resolves the host on every call and returns null when it can't be resolved, so callers must
     * check the result.
     */
    public InetAddress getInetAddress() {
        try {
            return InetAddress.getByName(proxyIp);
        } catch (UnknownHostException e) {
            return null;
        }
    }

    @Override
    public String toString() {
        // Prints only host, port and an auth marker, so the user name and password never reach a
        // log line.
        return proxyIp + ":" + proxyPort + (isAuthEnabled() ? " (auth)" : "");
    }
}
