/*
 * Callbacks a selector loop invokes on one channel when its connect completes, when it can read
 * and when it can write.
 */
package app.net.tcp;

import java.nio.channels.SelectableChannel;

/** A channel the selector thread serves: connect finished, readable, writable. */
public interface NioHandler {
    /** Returns whether the channel stays open, to be served for reading. */
    boolean onConnected();

    void onRead();

    void onWrite();

    SelectableChannel getChannel();
}
