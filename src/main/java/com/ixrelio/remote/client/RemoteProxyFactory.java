package com.ixrelio.remote.client;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.aopalliance.intercept.MethodInterceptor;
import org.springframework.aop.framework.ProxyFactory;

/**
 * Creates remote proxies for a Client's services: every call on a proxy is
 * sent to the Server as one RPC.
 *
 * <p>Each class proxy is created through Spring's {@code ProxyFactory} as a
 * subclass of the given type.
 */
public final class RemoteProxyFactory {

    private RemoteProxyFactory() {
    }

    /**
     * Creates a remote proxy for {@code type} as a subclass proxy with no
     * target instance. {@code toString} returns "Remote " and the type's simple
     * name; {@code hashCode} and {@code equals} use the proxy's identity; every
     * other method is one RPC call.
     */
    public static <T> T create(Class<T> type, RpcTransport transport) {
        return create(type, new RemoteCallHandler(type, transport));
    }

    /** As {@link #create(Class, RpcTransport)}, with an image cache. */
    static <T> T create(Class<T> type, RpcTransport transport, ImageCache imageCache) {
        return create(type, new RemoteCallHandler(type, transport, imageCache));
    }

    @SuppressWarnings("unchecked")
    private static <T> T create(Class<T> type, RemoteCallHandler handler) {
        // Holds the proxy once created, for identity-based hashCode and equals.
        Object[] self = new Object[1];
        // The interceptor never calls invocation.proceed(), so no real method body of type ever
        // runs; there is no target instance to run it on.
        MethodInterceptor interceptor = invocation -> {
            Method method = invocation.getMethod();
            Object[] args = invocation.getArguments();
            if (method.getParameterCount() == 0 && method.getName().equals("toString")) {
                return "Remote " + type.getSimpleName();
            }
            if (method.getParameterCount() == 0 && method.getName().equals("hashCode")) {
                // self[0] is filled in right after getProxy returns, so calls made through the
                // returned proxy see it.
                return System.identityHashCode(self[0]);
            }
            // The parameter type is checked, so an overload such as equals with a narrower type is
            // sent as an RPC rather than answered locally.
            if (method.getParameterCount() == 1 && method.getName().equals("equals")
                    && method.getParameterTypes()[0] == Object.class) {
                // Identity only: two proxies for the same type are never equal.
                return args[0] == self[0];
            }
            return handler.invoke(method, args);
        };
        ProxyFactory factory = new ProxyFactory();
        factory.setTargetClass(type);
        // Forces a subclass proxy, so the result is an instance of type itself and the cast below
        // holds.
        factory.setProxyTargetClass(true);
        factory.addAdvice(interceptor);
        T proxy = (T) factory.getProxy(type.getClassLoader());
        self[0] = proxy;
        return proxy;
    }

    /**
     * As {@link #create(Class, RpcTransport)}, but as a plain JDK proxy for
     * an interface.
     */
    @SuppressWarnings("unchecked")
    public static <T> T createForInterface(Class<T> type, RpcTransport transport) {
        // One handler for the proxy's whole lifetime, shared by every call on it.
        RemoteCallHandler handler = new RemoteCallHandler(type, transport);
        return (T) Proxy.newProxyInstance(type.getClassLoader(),
                new Class<?>[]{type},
                (proxy, method, args) -> {
                    if (method.getParameterCount() == 0 && method.getName().equals("toString")) {
                        return "Remote " + type.getSimpleName();
                    }
                    if (method.getParameterCount() == 0 && method.getName().equals("hashCode")) {
                        return System.identityHashCode(proxy);
                    }
                    if (method.getParameterCount() == 1 && method.getName().equals("equals")) {
                        return args[0] == proxy;
                    }
                    return handler.invoke(method, args);
                });
    }
}
