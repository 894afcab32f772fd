/*
 * Supplies the LBS server addresses used as the starting list.
 */
package app.core.sdk.net.lbs;

import java.net.InetSocketAddress;
import java.util.List;

/** Where the LBS client starts looking for a server before it has cached any address. */
public interface LbsConfig {
    List<InetSocketAddress> getLbsAddresses();
}
