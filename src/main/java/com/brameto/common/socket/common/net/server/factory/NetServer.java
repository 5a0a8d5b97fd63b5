/*
 * Listens on one port and hands every CR LF terminated message, from every accepted connection, to
 * a single manager. start() builds the Netty server with its own boss and I/O thread pools, shares
 * one Handler across every connection pipeline, and binds. stop() closes the listening channel and
 * all accepted channels through one channel group, then releases the threads. Accepted connections
 * are also kept in a map by channel id, added on connect and removed on close, for code that needs
 * to send to clients.
 */
package com.brameto.common.socket.common.net.server.factory;

import com.brameto.common.socket.common.net.base.NetChannel;
import com.brameto.common.socket.common.thread.CounterThreadFactory;
import com.brameto.common.socket.framework.base.manager.handler.BaseServiceManager;
import com.brameto.common.socket.framework.bean.ServerBean;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import org.jboss.netty.bootstrap.ServerBootstrap;
import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.channel.group.ChannelGroup;
import org.jboss.netty.channel.group.DefaultChannelGroup;
import org.jboss.netty.channel.socket.nio.NioServerBossPool;
import org.jboss.netty.channel.socket.nio.NioServerSocketChannelFactory;
import org.jboss.netty.channel.socket.nio.NioWorkerPool;
import org.jboss.netty.handler.codec.frame.DelimiterBasedFrameDecoder;
import org.jboss.netty.util.ThreadNameDeterminer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A TCP server of one net.servers entry. The stream is cut after each CR LF; each message, CR LF
 * included, goes to the manager.
 */
public class NetServer {

    private static final Logger log = LoggerFactory.getLogger(NetServer.class);

    /**
     * The decoder rejects a frame of more than 1048576 bytes that has no CR LF.
     */
    private static final int MAX_FRAME_LENGTH = 1024 * 1024;
    /**
     * Two I/O threads serve every accepted connection of this server; the boss pool has a single
     * thread.
     */
    private static final int IO_THREADS = 2;
    private static final byte[] LINE_END = {0x0D, 0x0A};

    private final ServerBean config;
    private final BaseServiceManager manager;
    /**
     * Written on I/O threads and read by callers of getClients(), so it must be a concurrent map.
     */
    private final Map<Integer, NetChannel> clients = new ConcurrentHashMap<>();
    /**
     * Holds the listening channel and every accepted channel, so a single close() reaches all of
     * them.
     */
    private final ChannelGroup channels;
    /**
     * Non-null exactly while the server is started; start() and stop() test it, which makes
     * repeated calls do nothing.
     */
    private ServerBootstrap bootstrap;

    public NetServer(ServerBean config, BaseServiceManager manager) {
        this.config = config;
        this.manager = manager;
        this.channels = new DefaultChannelGroup(config.getKey() + "-server");
    }

    /**
     * Binds the port; throws ChannelException when it cannot.
     */
    public synchronized void start() {
        if (bootstrap != null) {
            return;
        }
        String key = config.getKey();
        // ThreadNameDeterminer.CURRENT keeps our thread names instead of Netty's "New I/O ..." ones.
        ServerBootstrap serverBootstrap = new ServerBootstrap(new NioServerSocketChannelFactory(
                new NioServerBossPool(Executors.newCachedThreadPool(new CounterThreadFactory(key + "-server-boss")),
                        1, ThreadNameDeterminer.CURRENT),
                new NioWorkerPool(Executors.newCachedThreadPool(new CounterThreadFactory(key + "-server-io")),
                        IO_THREADS, ThreadNameDeterminer.CURRENT)));
        // A single handler instance serves every connection; it keeps no per-connection fields,
        // only the shared map and group.
        Handler handler = new Handler();
        serverBootstrap.setPipelineFactory(() -> Channels.pipeline(
                new DelimiterBasedFrameDecoder(MAX_FRAME_LENGTH, false, ChannelBuffers.wrappedBuffer(LINE_END)),
                handler));
        // reuseAddress lets the port be bound again while old connections linger in TIME_WAIT; the
        // child. options apply to the accepted connections.
        serverBootstrap.setOption("reuseAddress", true);
        serverBootstrap.setOption("child.tcpNoDelay", true);
        serverBootstrap.setOption("child.keepAlive", true);
        try {
            // bind() throws ChannelException when the port cannot be bound; the pools are then
            // released and bootstrap stays null, so stop() does nothing.
            channels.add(serverBootstrap.bind(new InetSocketAddress(config.getPort())));
        } catch (RuntimeException e) {
            serverBootstrap.releaseExternalResources();
            throw e;
        }
        this.bootstrap = serverBootstrap;
        log.info("[{}] Server listening on port {}", key, config.getPort());
    }

    /**
     * Closes the port and every connection and ends the I/O threads.
     */
    public synchronized void stop() {
        if (bootstrap == null) {
            return;
        }
        // Waits until the listener and every accepted channel are closed before the threads are
        // released.
        channels.close().awaitUninterruptibly();
        bootstrap.releaseExternalResources();
        bootstrap = null;
        // Empties the map whatever the close events have already removed.
        clients.clear();
        log.info("[{}] Server on port {} stopped", config.getKey(), config.getPort());
    }

    /**
     * The connected clients by channel id (a read-only live view).
     */
    public Map<Integer, NetChannel> getClients() {
        // Entries appear and disappear as clients connect and disconnect.
        return Collections.unmodifiableMap(clients);
    }

    private final class Handler extends SimpleChannelUpstreamHandler {

        @Override
        public void channelOpen(ChannelHandlerContext ctx, ChannelStateEvent e) {
            // DefaultChannelGroup removes a channel by itself once it closes, so only additions
            // are needed here.
            channels.add(e.getChannel());
        }

        @Override
        public void channelConnected(ChannelHandlerContext ctx, ChannelStateEvent e) {
            Channel channel = e.getChannel();
            // Keyed by the integer id that Netty gives each channel.
            clients.put(channel.getId(), new NetChannel(channel));
            log.info("[{}] Client connected: {}", config.getKey(), channel.getRemoteAddress());
        }

        @Override
        public void channelClosed(ChannelHandlerContext ctx, ChannelStateEvent e) {
            // Only a channel that reached the connected state is logged as disconnected.
            if (clients.remove(e.getChannel().getId()) != null) {
                log.info("[{}] Client disconnected: {}", config.getKey(), e.getChannel().getRemoteAddress());
            }
        }

        @Override
        public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) {
            try {
                // The manager gets this server as the sender; runtime errors are logged here with
                // the remote address.
                manager.onReceived(NetServer.this, e.getChannel(), (ChannelBuffer) e.getMessage());
            } catch (RuntimeException ex) {
                log.error("[{}] Channel-[{}] Message not handled -- {}", config.getKey(), e.getChannel().getRemoteAddress(), ex.toString());
            }
        }

        @Override
        public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) {
            Throwable cause = e.getCause();
            if (cause instanceof IOException) {
                // Resets and aborted connections: Netty closes the channel itself.
                log.info("[{}] Channel-[{}] {}", config.getKey(), e.getChannel().getRemoteAddress(), cause.toString());
            } else {
                // Causes other than I/O errors, such as a frame over the length limit, are logged
                // at warn.
                log.warn("[{}] Channel-[{}] {}", config.getKey(), e.getChannel().getRemoteAddress(), cause.toString());
            }
        }
    }
}
