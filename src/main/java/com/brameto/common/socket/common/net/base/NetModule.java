/*
 * Spring lifecycle bean that builds the socket servers and the client factory from configuration,
 * picks or creates the message manager of each key, and registers them all as singletons so other
 * code can look them up by name. start() handles the server entries first, then the client
 * entries, and then starts the client factory. A runtime failure anywhere in start() runs stop()
 * to undo what was already built, then rethrows. The lists of servers, created managers and
 * registered names are the record that stop() tears down. Both methods synchronize on this and
 * check the running flag, so repeated calls do nothing.
 */
package com.brameto.common.socket.common.net.base;

import com.brameto.common.socket.common.net.client.factory.NetClientFactory;
import com.brameto.common.socket.common.net.server.factory.NetServer;
import com.brameto.common.socket.framework.base.manager.handler.BaseServiceManager;
import com.brameto.common.socket.framework.base.manager.handler.DefaultJsonServiceManager;
import com.brameto.common.socket.framework.bean.ClientBean;
import com.brameto.common.socket.framework.bean.ServerBean;
import com.brameto.common.socket.framework.config.NetConfigProperties;
import com.brameto.common.socket.framework.config.NetProperties;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.support.DefaultSingletonBeanRegistry;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.SmartLifecycle;
import org.springframework.stereotype.Component;

/**
 * Starts the socket module once the context is up (net.enable=true): one NetServer per
 * net.servers entry, registered as NetProperties.getServerName(key), and one NetClientFactory for
 * net.clients, registered as NetProperties.getClientFactoryName(). Each connection's manager is
 * the bean key + "ByteServiceManager" or key + "JsonServiceManager" (byte servers look for the
 * first one first), else key + "DefaultJsonServiceManager", which is created and registered here
 * when there is no such bean. Everything is stopped and unregistered when the context closes.
 */
@Component
@ConditionalOnProperty(prefix = "net", name = "enable", havingValue = "true")
public class NetModule implements SmartLifecycle, DisposableBean {

    private static final Logger log = LoggerFactory.getLogger(NetModule.class);

    private static final String TYPE_BYTE = "byte";

    private final NetConfigProperties netConfigProperties;
    private final ConfigurableListableBeanFactory beanFactory;

    /**
     * Servers started so far, in start order; stop() stops each one and clears the list.
     */
    private final List<NetServer> servers = new ArrayList<>();
    /**
     * Only the managers this module created itself; manager beans found in the factory are never
     * destroyed here.
     */
    private final List<DefaultJsonServiceManager> defaultManagers = new ArrayList<>();
    /**
     * Every name passed to registerSingleton, so stop() removes exactly those singletons and no
     * others.
     */
    private final List<String> registeredNames = new ArrayList<>();
    private NetClientFactory clientFactory;
    private volatile boolean running = false;

    public NetModule(NetConfigProperties netConfigProperties, ConfigurableListableBeanFactory beanFactory) {
        this.netConfigProperties = netConfigProperties;
        this.beanFactory = beanFactory;
    }

    @Override
    public synchronized void start() {
        if (running) {
            return;
        }
        // Set before anything is built so that stop(), called from the catch block after a
        // failure, does not return early and really tears down the partly built state.
        running = true;
        try {
            if (netConfigProperties.getServers() != null) {
                for (ServerBean bean : netConfigProperties.getServers()) {
                    startServer(bean);
                }
            }
            // The factory is created, registered and started even when net.clients is empty or
            // absent.
            clientFactory = new NetClientFactory();
            if (netConfigProperties.getClients() != null) {
                for (ClientBean bean : netConfigProperties.getClients()) {
                    // An entry missing its key or host, or with a port of zero or less, is skipped
                    // with an error instead of failing the start.
                    if (bean.getKey() == null || bean.getHost() == null || bean.getPort() <= 0) {
                        log.error("net.clients entry skipped: key, host and port are required ({})", bean);
                        continue;
                    }
                    clientFactory.addClient(bean, resolveManager(bean.getKey(), false,
                            bean.getHandleCorePoolSize(), bean.getHandleMaxPoolSize(), bean.isPrintReceiveLog()));
                }
            }
            // Registered before start(), so its name is already recorded and gets removed by the
            // rollback if start() throws.
            register(NetProperties.getClientFactoryName(), clientFactory);
            clientFactory.start();
        } catch (RuntimeException e) {
            // Undoes every server, client and registration made so far; running is already true,
            // so stop() does not return early.
            stop();
            throw e;
        }
    }

    private void startServer(ServerBean bean) {
        if (bean.getKey() == null || bean.getPort() <= 0) {
            log.error("net.servers entry skipped: key and port are required ({})", bean);
            return;
        }
        // Only the type "byte", in any case, puts the byte manager name first; any other type, or
        // a null type, tries the JSON name first.
        BaseServiceManager manager = resolveManager(bean.getKey(), TYPE_BYTE.equalsIgnoreCase(bean.getType()),
                bean.getHandleCorePoolSize(), bean.getHandleMaxPoolSize(), bean.isPrintReceiveLog());
        NetServer server = new NetServer(bean, manager);
        // Binds the port and throws if it cannot; that server is then never added, but the catch
        // in start() still stops the servers added before it.
        server.start();
        servers.add(server);
        register(NetProperties.getServerName(bean.getKey()), server);
    }

    private BaseServiceManager resolveManager(String key, boolean byteFirst, int corePoolSize, int maxPoolSize,
                                              boolean printReceiveLog) {
        String byteName = key + "ByteServiceManager";
        String jsonName = key + "JsonServiceManager";
        String defaultName = key + "DefaultJsonServiceManager";
        // For the key "gate" with byteFirst set, the order is gateByteServiceManager,
        // gateJsonServiceManager, gateDefaultJsonServiceManager.
        String[] names = byteFirst ? new String[]{byteName, jsonName, defaultName} : new String[]{jsonName, byteName, defaultName};
        for (String name : names) {
            if (beanFactory.containsBean(name)) {
                Object bean = beanFactory.getBean(name);
                // A bean with a matching name but another type is skipped with a warning, and the
                // next name is tried.
                if (bean instanceof BaseServiceManager manager) {
                    log.info("[{}] Messages go to bean {}", key, name);
                    return manager;
                }
                log.warn("[{}] Bean {} is not a service manager, ignored", key, name);
            }
        }
        if (byteFirst) {
            log.warn("[{}] No {} bean: the byte server gets a default JSON manager", key, byteName);
        }
        // Reached when none of the three names is a manager bean; the pool sizes and log flag from
        // the entry apply only to this created manager, never to a manager bean found above.
        DefaultJsonServiceManager manager = new DefaultJsonServiceManager(defaultName, corePoolSize, maxPoolSize);
        manager.setPrintReceivedLog(printReceiveLog);
        defaultManagers.add(manager);
        register(defaultName, manager);
        log.info("[{}] Messages go to {}", key, defaultName);
        return manager;
    }

    private void register(String name, Object bean) {
        // Spring throws here when the name already holds a singleton, for example two entries with
        // the same key; start() then rolls back.
        beanFactory.registerSingleton(name, bean);
        // A name is recorded only after its registration has succeeded.
        registeredNames.add(name);
    }

    @Override
    public synchronized void stop() {
        if (!running) {
            return;
        }
        // Cleared first, so a second call, or one made through destroy(), returns at once.
        running = false;
        // Teardown order: clients first, then servers, then the created managers, then the
        // registered singletons.
        if (clientFactory != null) {
            clientFactory.stop();
            clientFactory = null;
        }
        servers.forEach(NetServer::stop);
        servers.clear();
        defaultManagers.forEach(DefaultJsonServiceManager::destroy);
        defaultManagers.clear();
        // destroySingleton needs the registry type; with any other factory the names are only
        // forgotten.
        if (beanFactory instanceof DefaultSingletonBeanRegistry registry) {
            registeredNames.forEach(registry::destroySingleton);
        }
        registeredNames.clear();
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    /**
     * Also stops when the context is torn down without a lifecycle stop (e.g. a failed start).
     */
    @Override
    public void destroy() {
        stop();
    }
}
