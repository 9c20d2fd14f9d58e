/*
 * Hands out the objects a Client computer uses in place of local beans: one shared session, and
 * lazily built proxies that send their calls to the Server. A lookup picks the session, a
 * read-only repository interface or an app service class or interface, in that order, and throws
 * for any other type. Each proxy is built once per type and kept in a shared map. Every proxy
 * shares one transport.
 */
package com.ixrelio.remote.client;

import com.ixrelio.remote.wire.RemoteRepositories;
import com.ixrelio.remote.wire.RpcRequest;
import com.ixrelio.remote.wire.RpcResponse;
import com.ixrelio.security.SessionContext;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.stereotype.Component;

/**
 * The Client computer's small bean set: remote proxies for the read-only
 * repositories and the app's services, and the local session.
 */
public final class ClientBeans {

    /** Sends every call over the current remote connection. */
    private static final RpcTransport LIVE = new RpcTransport() {
        // RemoteConnection.get() is called on every request rather than captured once, so a proxy
        // built earlier always uses whichever connection is current when it is called.
        @Override public RpcResponse rpc(RpcRequest request) {
            return RemoteConnection.get().rpc(request);
        }
        @Override public Optional<JsonNode> login(String username, String password) {
            return RemoteConnection.get().login(username, password);
        }
    };

    private static final SessionContext SESSION = new SessionContext();
    private static final Map<Class<?>, Object> PROXIES = new ConcurrentHashMap<>();

    private ClientBeans() {}

    /**
     * Repository types are looked up in the RemoteRepositories map and built as interface proxies.
     * Service classes are built from the class itself. computeIfAbsent keeps one proxy per type
     * even when two threads ask at once.
     */
    public static <T> T get(Class<T> type) {
        if (type == SessionContext.class) {
            return (T) SESSION;
        }
        if (RemoteRepositories.READ_ONLY.containsKey(type)) {
            return (T) PROXIES.computeIfAbsent(type, t -> RemoteProxyFactory.createForInterface(t, LIVE));
        }
        if (isService(type)) {
            return (T) PROXIES.computeIfAbsent(type, t -> RemoteProxyFactory.create(t, LIVE));
        }
        // An app service looked up by its interface (e.g. BusinessSnapshotProvider) goes remote the
        // same way; the Server decides whether it may be called.
        if (type.isInterface() && type.getName().startsWith("com.ixrelio.")
                && !org.springframework.data.repository.Repository.class.isAssignableFrom(type)) {
            return (T) PROXIES.computeIfAbsent(type, t -> RemoteProxyFactory.createForInterface(t, LIVE));
        }
        // Anything else has no remote counterpart.
        throw new UnsupportedOperationException(type.getSimpleName()
                + " is not available on a Client computer yet.");
    }

    /** Only the app's own component classes go remote, never the framework's. */
    static boolean isService(Class<?> type) {
        // Interfaces are excluded here because repositories are matched by the map above.
        // findAnnotation also finds Component through meta-annotations such as Service.
        return !type.isInterface()
                && type.getName().startsWith("com.ixrelio.")
                && AnnotationUtils.findAnnotation(type, Component.class) != null;
    }
}
