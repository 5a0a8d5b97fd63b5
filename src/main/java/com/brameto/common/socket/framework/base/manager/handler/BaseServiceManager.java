package com.brameto.common.socket.framework.base.manager.handler;

import com.brameto.common.socket.common.utils.SpringBeanUtils;
import com.brameto.common.socket.framework.base.manager.task.ServiceTask;

import java.lang.annotation.Annotation;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.Channel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.aop.support.AopUtils;
import org.springframework.core.annotation.AnnotationUtils;

/**
 * What the connections hand their messages to. Decoders and services are loaded once, on the
 * first lookup in the container (so after the context is up, never from a constructor).
 */
public abstract class BaseServiceManager extends ServiceTask {

    private static final Logger log = LoggerFactory.getLogger(BaseServiceManager.class);

    /**
     * When true, every message is logged before examineReceivedInfo runs, so rejected messages are
     * logged too.
     */
    protected boolean printReceivedLog = false;

    /**
     * The container runs loadServicesOnce before every lookup. After a successful load it returns
     * at once.
     */
    protected final ServiceContainer container = new ServiceContainer(this::loadServicesOnce);

    /**
     * Volatile so the check outside the lock sees the write made inside it.
     */
    private volatile boolean loaded = false;
    /**
     * Read and written only while holding the monitor of this.
     */
    private boolean loading = false;

    /**
     * Creates the worker pool.
     */
    protected void init(int corePoolSize, int maxPoolSize) {
        initTask(corePoolSize, maxPoolSize);
    }

    public void setPrintReceivedLog(boolean printReceivedLog) {
        this.printReceivedLog = printReceivedLog;
    }

    /**
     * One message from a connection: message is its text and content its bytes (a byte[]), both
     * ending with CR LF. Called on a Netty I/O thread, so implementations hand the work to the pool.
     */
    public abstract void onReceived(Object sender, Channel channel, String message, Object content);

    /**
     * Hands one message of a connection, CR LF included, to onReceived as text and bytes.
     */
    public void onReceived(Object sender, Channel channel, ChannelBuffer buffer) {
        // readBytes advances the reader index, so the buffer is consumed here.
        byte[] content = new byte[buffer.readableBytes()];
        buffer.readBytes(content);
        onReceived(sender, channel, new String(content, StandardCharsets.UTF_8), content);
    }

    /**
     * Fills the container (loadDecoders / autoLoadServices).
     */
    protected abstract void initServices();

    /**
     * The beans annotated with annotationType whose managerNames hold this manager's getName().
     */
    protected List<Object> findOwnBeans(Class<? extends Annotation> annotationType) {
        List<Object> result = new ArrayList<>();
        for (Object bean : SpringBeanUtils.getBeansWithAnnotation(annotationType).values()) {
            // The target class is read so an annotation on a class behind a Spring AOP proxy is
            // still found.
            Annotation annotation = AnnotationUtils.findAnnotation(AopUtils.getTargetClass(bean), annotationType);
            // The attribute is read by name. An annotation without a String[] managerNames matches
            // no bean.
            Object names = annotation == null ? null : AnnotationUtils.getValue(annotation, "managerNames");
            // The match is exact and case-sensitive against getName().
            if (names instanceof String[] managerNames && Arrays.asList(managerNames).contains(getName())) {
                result.add(bean);
            }
        }
        return result;
    }

    private void loadServicesOnce() {
        if (loaded) {
            return;
        }
        synchronized (this) {
            // "loading" stops a lookup made while loading (same thread) from loading again.
            if (loaded || loading) {
                return;
            }
            loading = true;
            try {
                // Runs under the lock, so lookups on other threads wait until loading ends. A
                // lookup made by initServices itself returns before loading is done.
                initServices();
                // Set only when initServices returns normally.
                loaded = true;
            } catch (RuntimeException ex) {
                // Not marked loaded: the next lookup tries again.
                log.error("[{}] Loading services failed -- {}", getName(), ex.toString());
            } finally {
                // Also reset when an Error passes through, which is not caught above.
                loading = false;
            }
        }
    }
}
