/*
 * Runs a remote request end to end. It resolves the service and method through
 * RemoteServiceRegistry, asks the PermissionPolicy about the user held by RequestUserHolder,
 * converts each JSON argument to the parameter's type, calls the method reflectively and turns the
 * result into a JSON tree. invokePublic admits only the PUBLIC_CALLS entries and skips the
 * permission check, while invoke always applies it. Nothing is kept between calls beyond the fixed
 * collaborators.
 */
package com.ixrelio.remote.server;

import com.ixrelio.remote.wire.RpcException;
import com.ixrelio.remote.wire.RpcRequest;
import com.ixrelio.remote.wire.RpcResponse;
import com.ixrelio.remote.wire.WireJson;
import com.ixrelio.remote.wire.WireTypes;
import com.ixrelio.security.RequestUserHolder;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.NullNode;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Type;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

/**
 * Calls the resolved method on the real spring bean and turns the outcome into a result ready for the wire. Whatever
 * the method throws comes back as a failure carrying the exception's class name and message; any other problem comes
 * back as a generic internal failure.
 */
@Component
@Profile("ebos-server")
public class RpcInvoker {

    private static final Logger log = LoggerFactory.getLogger(RpcInvoker.class);

    private final RemoteServiceRegistry registry;
    /**
     * The same mapper reads arguments and writes results, so its configuration sets the wire
     * format in both directions.
     */
    private final ObjectMapper mapper;
    private final PermissionPolicy policy;

    /** Permits every call. */
    public RpcInvoker(RemoteServiceRegistry registry) {
        this(registry, WireJson.mapper(), PermissionPolicy.ALLOW_ALL);
    }

    @Autowired
    public RpcInvoker(RemoteServiceRegistry registry, PermissionPolicy policy) {
        this(registry, WireJson.mapper(), policy);
    }

    RpcInvoker(RemoteServiceRegistry registry, ObjectMapper mapper) {
        this(registry, mapper, PermissionPolicy.ALLOW_ALL);
    }

    RpcInvoker(RemoteServiceRegistry registry, ObjectMapper mapper, PermissionPolicy policy) {
        this.registry = registry;
        this.mapper = mapper;
        this.policy = policy;
    }

    /** Calls that can be made without signing in. */
    static final Set<String> PUBLIC_CALLS = Set.of(
            "com.ixrelio.settings.BusinessProfileService#getProfile",
            "com.ixrelio.settings.BusinessProfileService#logoDataUri",
            "com.ixrelio.settings.BusinessProfileService#logoBytes");

    /**
     * Performs a call that needs no account. Anything not on PUBLIC_CALLS is turned away,
     * so this cannot be used to reach the rest of the system without signing in.
     */
    public RpcResponse invokePublic(RpcRequest request) {
        // The key joins the fully qualified service name and the method name with #, so every
        // overload of a listed name is admitted.
        String call = request.bean() + "#" + request.method();
        if (!PUBLIC_CALLS.contains(call)) {
            return RpcResponse.failure("UNAUTHENTICATED", "Sign in first.");
        }
        // Permission is skipped, but the call still goes through registry.resolve, so a public
        // call must also be on the allow list and wire-safe.
        return execute(request, false);
    }

    public RpcResponse invoke(RpcRequest request) {
        return execute(request, true);
    }

    private RpcResponse execute(RpcRequest request, boolean checkPermission) {
        try {
            // Resolution runs before the permission check, so a service or method that does not
            // resolve is reported as NOT_ALLOWED or NO_SUCH_METHOD rather than FORBIDDEN.
            RemoteServiceRegistry.Invocation target = registry
                    .resolve(request.bean(), request.method(), request.paramTypesOrEmpty());
            if (checkPermission) {
                // The user is read from RequestUserHolder at this point; if it holds none, the
                // answer is up to the policy.
                Optional<String> denied = policy.denial(RequestUserHolder.get(), request.bean(), request.method());
                if (denied.isPresent()) {
                    return RpcResponse.failure("FORBIDDEN", denied.get());
                }
            }
            Object[] arguments = readArguments(target, request.argsOrEmpty());
            Object result = target.method().invoke(target.bean(), arguments);
            // Void methods and null results both come back as JSON null, so the caller cannot tell
            // them apart.
            if (target.method().getReturnType() == void.class || result == null) {
                return RpcResponse.success(NullNode.getInstance());
            }
            JsonNode tree = mapper.valueToTree(result);
            return RpcResponse.success(tree == null ? NullNode.getInstance() : tree);
        } catch (RpcException e) {
            return RpcResponse.failure(e.code(), e.getMessage());
        } catch (InvocationTargetException e) {
            // The service's own exception is unwrapped: a service throwing
            // IllegalArgumentException with message x yields the code
            // java.lang.IllegalArgumentException and the text x.
            Throwable cause = e.getCause() != null ? e.getCause() : e;
            log.warn("Service call {}.{} failed: {}", request.bean(), request.method(), cause.toString());
            return RpcResponse.failure(cause.getClass().getName(), cause.getMessage());
        } catch (Exception e) {
            // Anything else, such as an argument Jackson cannot read or a failure fetching the
            // bean, is logged and hidden behind a generic INTERNAL answer.
            log.warn("Service call {}.{} could not be processed: {}", request.bean(), request.method(), e.toString());
            return RpcResponse.failure("INTERNAL", "The server could not process this request.");
        }
    }

    private Object[] readArguments(RemoteServiceRegistry.Invocation target, List<JsonNode> args) throws IOException {
        int count = target.method().getParameterCount();
        // The argument list arrives separately from the parameter-type list that resolve matched,
        // so its length is checked again here.
        if (args.size() != count) {
            throw new RpcException("BAD_REQUEST",
                    "Expected " + count + " argument(s) but got " + args.size() + ".");
        }
        Object[] values = new Object[count];
        for (int i = 0; i < count; i++) {
            JsonNode node = args.get(i);
            // A missing node and a JSON null are treated alike. For save(int, String), the
            // arguments [null, "a"] fail with Argument 1 cannot be null, while [1, null] passes
            // null for the String.
            if (node == null || node.isNull()) {
                if (target.method().getParameterTypes()[i].isPrimitive()) {
                    throw new RpcException("BAD_REQUEST", "Argument " + (i + 1) + " cannot be null.");
                }
                values[i] = null;
                continue;
            }
            // The type comes from WireTypes against the interface, and Jackson builds a full
            // JavaType from it, so any type arguments it carries are used when reading the value.
            Type paramType = WireTypes.parameterType(target.method(), i, target.type());
            JavaType javaType = mapper.getTypeFactory().constructType(paramType);
            values[i] = mapper.readerFor(javaType).readValue(node);
        }
        return values;
    }
}
