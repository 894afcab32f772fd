/*
 * Runs one daemon thread that serves every registered channel through one Selector, passing
 * connect, read and write readiness to each channel's NioHandler. The thread and selector start
 * lazily on the first register and run for the life of the process. Other threads change
 * registrations only while holding selectorLock. The loop takes and drops that lock before each
 * select, so a woken selector cannot go back into select ahead of the pending change.
 */
package app.net.tcp;

import java.io.IOException;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Iterator;
import java.util.concurrent.locks.ReentrantLock;

import sg.bigo.opensdk.utils.Log;

/**
 * The one selector thread ("NIORunner") of all links: it finishes connects, reads and writes.
 * register/update take the selector lock after waking the selector, so they never wait for a
 * select() to return on its own.
 */
public final class LinkStateHelper implements Runnable {
    private static final String TAG = "NIORunner";
    public static final LinkStateHelper INSTANCE = new LinkStateHelper();

    /**
     * volatile because update reads it from other threads; it is null until the first register.
     */
    public volatile Selector selector;
    public final ReentrantLock selectorLock = new ReentrantLock();
    private Thread thread;

    private LinkStateHelper() {
    }

    /**
     * synchronized so that two first registrations cannot open two selectors or start two threads.
     */
    private synchronized void start() throws IOException {
        if (thread == null) {
            selector = Selector.open();
            thread = new Thread(this, TAG);
            thread.setDaemon(true);
            thread.start();
        }
    }

    /** Starts serving {@code handler}'s channel for {@code ops} (SelectionKey.OP_*). */
    public void register(NioHandler handler, int ops) throws IOException {
        start();
        selectorLock.lock();
        try {
            // register blocks while the selector thread is inside select. The wakeup makes select
            // return, and the held lock keeps the loop waiting until the registration is done.
            selector.wakeup();
            handler.getChannel().register(selector, ops, handler);
        } finally {
            selectorLock.unlock();
        }
    }

    public void update(NioHandler handler, int ops) {
        // Before the first register, or for a handler without a channel, update does nothing.
        if (selector == null || handler.getChannel() == null) {
            return;
        }
        selectorLock.lock();
        try {
            selector.wakeup();
            SelectionKey key = handler.getChannel().keyFor(selector);
            // A missing or cancelled key is skipped; a cancel that happens after this check is
            // caught below.
            if (key != null && key.isValid()) {
                key.interestOps(ops);
            }
        } catch (CancelledKeyException e) {
            Log.w(TAG, "update on a closed channel", e);
        } finally {
            selectorLock.unlock();
        }
    }

    @Override
    public void run() {
        while (true) {
            try {
                // let register/update/close in other threads get the lock between two selects
                selectorLock.lock();
                selectorLock.unlock();
                // The 1 s timeout limits how long the loop can sit in select without a wakeup;
                // when no keys are ready, it simply loops again.
                if (selector.select(1000) == 0) {
                    continue;
                }
                Iterator<SelectionKey> it = selector.selectedKeys().iterator();
                while (it.hasNext()) {
                    SelectionKey key = it.next();
                    // Removed by hand because the selector never clears its selected set; a
                    // leftover key would be served again.
                    it.remove();
                    serve(key);
                }
            } catch (IOException | RuntimeException e) {
                Log.e(TAG, "select failed", e);
            }
        }
    }

    private void serve(SelectionKey key) {
        NioHandler handler = (NioHandler) key.attachment();
        try {
            // A key cancelled since select returned is ignored.
            if (!key.isValid()) {
                return;
            }
            // A connect event is served on its own: success switches the key to reads only, and
            // false from onConnected cancels it.
            if (key.isConnectable()) {
                if (handler.onConnected()) {
                    if (key.isValid()) {
                        key.interestOps(SelectionKey.OP_READ);
                    }
                } else {
                    key.cancel();
                }
                return;
            }
            if (key.isReadable()) {
                handler.onRead();
            }
            // Interest drops back to read-only before onWrite, so write readiness fires once; a
            // handler with more to write must ask again through update.
            if (key.isValid() && key.isWritable()) {
                key.interestOps(SelectionKey.OP_READ);
                handler.onWrite();
            }
        } catch (CancelledKeyException e) {
            Log.w(TAG, "channel closed while served");
        }
    }
}
