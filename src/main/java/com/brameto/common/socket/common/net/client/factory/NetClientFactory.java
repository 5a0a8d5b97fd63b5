/*
 * Keeps one outgoing TCP connection per configured client key and hands the messages received on
 * it to that key's manager. Clients are added while the factory is stopped. start() builds the
 * shared Netty channel factory and the reconnect timer, then connects every client. Each Client is
 * both the state of one connection and the last handler in its pipeline. A failed connect or a
 * lost channel schedules a single reconnect on the timer, and a pending flag keeps overlapping
 * failures from stacking up retries. Callers reach a connection through getClient(key); the
 * NetChannel it returns is replaced on every new connection.
 */
package com.brameto.common.socket.common.net.client.factory;

import com.brameto.common.socket.common.net.base.NetChannel;
import com.brameto.common.socket.common.thread.CounterThreadFactory;
import com.brameto.common.socket.framework.base.manager.handler.BaseServiceManager;
import com.brameto.common.socket.framework.bean.ClientBean;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jboss.netty.bootstrap.ClientBootstrap;
import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFactory;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.channel.socket.nio.NioClientSocketChannelFactory;
import org.jboss.netty.channel.socket.nio.NioWorkerPool;
import org.jboss.netty.handler.codec.frame.DelimiterBasedFrameDecoder;
import org.jboss.netty.util.ThreadNameDeterminer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The net.clients connections. Each one connects to its server and, whenever it is not connected,
 * tries again every few seconds; the first failure of an outage is logged, the retries only at
 * debug level. Framing is as on the servers: messages end with CR LF, which is kept.
 */
public class NetClientFactory {

    private static final Logger log = LoggerFactory.getLogger(NetClientFactory.class);

    /**
     * The decoder rejects a frame of more than 1048576 bytes (1 MiB) that has no CR LF.
     */
    private static final int MAX_FRAME_LENGTH = 1024 * 1024;
    private static final int CONNECT_TIMEOUT_MILLIS = 3000;
    private static final long RECONNECT_DELAY_SECONDS = 5;
    private static final byte[] LINE_END = {0x0D, 0x0A};

    /**
     * Concurrent because getClient may be called from any thread; a second addClient with the same
     * key replaces the earlier Client.
     */
    private final Map<String, Client> clients = new ConcurrentHashMap<>();
    private ChannelFactory channelFactory;
    private ScheduledExecutorService reconnectTimer;
    /**
     * Volatile because connect, connectFailed and the channel events read it on I/O and timer
     * threads without taking the lock.
     */
    private volatile boolean running = false;

    /**
     * Adds a connection; call before start().
     */
    public void addClient(ClientBean config, BaseServiceManager manager) {
        // The key must not be null, because ConcurrentHashMap rejects null keys.
        clients.put(config.getKey(), new Client(config, manager));
    }

    public synchronized void start() {
        if (running) {
            return;
        }
        running = true;
        // One boss thread and one I/O worker thread serve every client; CURRENT keeps the names
        // that CounterThreadFactory gives.
        channelFactory = new NioClientSocketChannelFactory(
                Executors.newCachedThreadPool(new CounterThreadFactory("net-client-boss")), 1,
                new NioWorkerPool(Executors.newCachedThreadPool(new CounterThreadFactory("net-client-io")),
                        1, ThreadNameDeterminer.CURRENT));
        // A single timer thread runs every reconnect attempt, one at a time.
        reconnectTimer = Executors.newSingleThreadScheduledExecutor(new CounterThreadFactory("net-client-reconnect"));
        // Connects are asynchronous, so start() returns before any client is connected.
        clients.values().forEach(Client::connect);
    }

    /**
     * Stops reconnecting, closes the connections and ends the I/O threads.
     */
    public synchronized void stop() {
        if (!running) {
            return;
        }
        running = false;
        // Drops the pending reconnects; running is already false, so a task that is already
        // running returns at the check in connect().
        reconnectTimer.shutdownNow();
        for (Client client : clients.values()) {
            Channel channel = client.netChannel.getChannel();
            if (channel != null) {
                // Waits for each close to finish; channelClosed then finds running false and
                // schedules nothing.
                channel.close().awaitUninterruptibly();
            }
        }
        channelFactory.releaseExternalResources();
        log.info("Net clients stopped");
    }

    /**
     * The connection of that net.clients key (its channel is null or closed while not connected),
     * or null for a key that is not configured.
     */
    public NetChannel getClient(String key) {
        // The null key is checked first because ConcurrentHashMap.get throws on null.
        Client client = key == null ? null : clients.get(key);
        return client == null ? null : client.netChannel;
    }

    private final class Client extends SimpleChannelUpstreamHandler {

        private final ClientBean config;
        private final BaseServiceManager manager;
        /**
         * True while a retry is scheduled but has not yet run, so a failed connect and a closed
         * channel in the same outage schedule only one retry.
         */
        private final AtomicBoolean reconnectPending = new AtomicBoolean(false);
        /**
         * Starts with a null channel and is replaced, never changed in place, on each connect;
         * volatile so that getClient callers on other threads see the new one.
         */
        private volatile NetChannel netChannel = new NetChannel(null);
        /**
         * True once the current outage has been logged at warn level; later failures in that
         * outage log only at debug.
         */
        private volatile boolean outageReported = false;

        private Client(ClientBean config, BaseServiceManager manager) {
            this.config = config;
            this.manager = manager;
        }

        private String target() {
            return config.getHost() + ":" + config.getPort();
        }

        private void connect() {
            if (!running) {
                return;
            }
            try {
                ClientBootstrap bootstrap = new ClientBootstrap(channelFactory);
                // Every attempt builds a fresh pipeline: the decoder keeps the CR LF (false) and
                // passes the frames on to this Client.
                bootstrap.setPipelineFactory(() -> Channels.pipeline(
                        new DelimiterBasedFrameDecoder(MAX_FRAME_LENGTH, false, ChannelBuffers.wrappedBuffer(LINE_END)),
                        this));
                bootstrap.setOption("tcpNoDelay", true);
                bootstrap.setOption("keepAlive", true);
                bootstrap.setOption("connectTimeoutMillis", CONNECT_TIMEOUT_MILLIS);
                // A failure reaches this listener on a Netty thread; a success is handled in
                // channelConnected instead.
                bootstrap.connect(new InetSocketAddress(config.getHost(), config.getPort())).addListener(future -> {
                    if (!future.isSuccess()) {
                        connectFailed(future.getCause());
                    }
                });
            } catch (RuntimeException e) {
                // An exception thrown before the connect is under way is treated like a failed
                // connect and retried.
                connectFailed(e);
            }
        }

        private void connectFailed(Throwable cause) {
            if (!running) {
                return;
            }
            if (!outageReported) {
                outageReported = true;
                log.warn("[{}] Cannot connect to {} ({}); retrying every {} s", config.getKey(), target(),
                        cause, RECONNECT_DELAY_SECONDS);
            } else {
                log.debug("[{}] Still cannot connect to {} ({})", config.getKey(), target(), cause);
            }
            scheduleReconnect();
        }

        private void scheduleReconnect() {
            // compareAndSet lets only the first of several triggers for the same outage schedule a
            // task.
            if (!running || !reconnectPending.compareAndSet(false, true)) {
                return;
            }
            try {
                reconnectTimer.schedule(() -> {
                    // Cleared before connecting, so a failure of this attempt can schedule the
                    // next one.
                    reconnectPending.set(false);
                    connect();
                }, RECONNECT_DELAY_SECONDS, TimeUnit.SECONDS);
            } catch (RuntimeException e) {
                // The timer is shut down: we are stopping.
                reconnectPending.set(false);
            }
        }

        @Override
        public void channelConnected(ChannelHandlerContext ctx, ChannelStateEvent e) {
            // A connect that completes after stop() is closed at once instead of kept.
            if (!running) {
                e.getChannel().close();
                return;
            }
            // getClient now returns the new channel; outageReported is reset so the next outage
            // logs at warn again.
            netChannel = new NetChannel(e.getChannel());
            outageReported = false;
            log.info("[{}] Connected to {}", config.getKey(), target());
        }

        @Override
        public void channelClosed(ChannelHandlerContext ctx, ChannelStateEvent e) {
            // Only the close of the current connection counts; a channel that never became
            // current, such as one closed at the running check above, is ignored here.
            if (netChannel.getChannel() == e.getChannel()) {
                if (running) {
                    // Set so that the retries after this loss, which is itself logged at warn
                    // here, log only at debug.
                    outageReported = true;
                    log.warn("[{}] Connection to {} lost; retrying every {} s", config.getKey(), target(), RECONNECT_DELAY_SECONDS);
                }
                scheduleReconnect();
            }
        }

        @Override
        public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) {
            try {
                // Runs on the I/O thread with this factory as the sender; runtime errors from the
                // manager are logged here with the key.
                manager.onReceived(NetClientFactory.this, e.getChannel(), (ChannelBuffer) e.getMessage());
            } catch (RuntimeException ex) {
                log.error("[{}] Message not handled -- {}", config.getKey(), ex.toString());
            }
        }

        @Override
        public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) {
            Throwable cause = e.getCause();
            // Connect failures also arrive here; connectFailed reports them.
            if (!e.getChannel().isConnected()) {
                return;
            }
            // IOExceptions such as a connection reset are logged at info, anything else at warn.
            if (cause instanceof IOException) {
                log.info("[{}] {}", config.getKey(), cause.toString());
            } else {
                log.warn("[{}] {}", config.getKey(), cause.toString());
            }
        }
    }
}
