/*
 * Carries out each method call made on a Client-mode proxy, either answering it locally or sending
 * it to the Server as an RPC request and turning the reply back into a return value or an
 * exception. One handler serves one service type. The user and picture-storage special cases are
 * checked first, and every other call falls through to invokeRemote. The picture cache is created
 * only the first time a picture call needs it, unless the test constructor supplies one.
 */
package com.ixrelio.remote.client;

import com.ixrelio.core.ImageStorageService;
import com.ixrelio.remote.wire.RpcRequest;
import com.ixrelio.remote.wire.RpcResponse;
import com.ixrelio.remote.wire.WireJson;
import com.ixrelio.remote.wire.WireTypes;
import com.ixrelio.security.User;
import com.ixrelio.security.UserService;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * The handler behind every Client-mode proxy. One handler per service type:
 *
 * <ul>
 *   <li>{@code UserService.authenticate} becomes a remote login, and the
 *       returned user is rebuilt locally; {@code hasNoUsers} is always false.</li>
 *   <li>{@code ImageStorageService} picture reads and existence checks are
 *       served from the local cache when possible; a delete also drops the
 *       cached copy.</li>
 *   <li>Everything else is serialised to the Server and back, preserving the
 *       declared return type.</li>
 * </ul>
 */
final class RemoteCallHandler {

    /**
     * The service type is both the name sent in every request and the test that chooses the
     * UserService and ImageStorageService special cases.
     */
    private final Class<?> serviceType;
    private final RpcTransport transport;
    private final ObjectMapper mapper = WireJson.mapper();
    /** Resolved on first picture use, not at construction. */
    private ImageCache imageCache;

    RemoteCallHandler(Class<?> serviceType, RpcTransport transport) {
        this.serviceType = serviceType;
        this.transport = transport;
    }

    /** Test seam: the image branches run against a given cache, never the real
     *  product folder. */
    RemoteCallHandler(Class<?> serviceType, RpcTransport transport, ImageCache imageCache) {
        this(serviceType, transport);
        this.imageCache = imageCache;
    }

    /**
     * The cache is created lazily and the field is not synchronised, so two threads making their
     * first picture call at the same time may each create an ImageCache for the same folder.
     */
    private ImageCache cache() {
        if (imageCache == null) {
            imageCache = ImageCache.atDefaultLocation();
        }
        return imageCache;
    }

    Object invoke(Method method, Object[] arguments) throws Throwable {
        // A proxy passes null arguments for a method with no parameters. Using an empty array here
        // lets the length checks and the loop in invokeRemote treat that call like any other.
        Object[] args = arguments == null ? new Object[0] : arguments;

        if (serviceType == UserService.class) {
            if (method.getName().equals("hasNoUsers") && args.length == 0) {
                // Never true on a Client computer, so first-run setup cannot
                // start from here.
                return Boolean.FALSE;
            }
            if (method.getName().equals("authenticate") && args.length == 2) {
                return authenticate((String) args[0], (String) args[1]);
            }
        }

        // The instanceof pattern fails on a null argument, so a null path skips the cache branches
        // and goes straight to the Server.
        if (serviceType == ImageStorageService.class && args.length == 1
                && args[0] instanceof String path
                && method.getParameterTypes()[0] == String.class) {
            switch (method.getName()) {
                case "readImage":
                    return readImage(path);
                case "exists":
                    return pictureExists(method, path);
                case "deleteImage": {
                    // Ask the Server first: if the delete fails, the local
                    // copy survives with it.
                    Object result = invokeRemote(method, args);
                    // When the Server call throws, this line is never reached and the cached copy
                    // is kept.
                    cache().remove(path);
                    return result;
                }
                default:
                    break;
            }
        }

        return invokeRemote(method, args);
    }

    /**
     * The declared parameter types are sent by class name next to the arguments, so two overloads
     * with the same method name produce different requests. A null argument becomes a JSON null,
     * because valueToTree is not given null.
     */
    private Object invokeRemote(Method method, Object[] args) throws Throwable {
        List<String> parameterTypes = new ArrayList<>();
        for (Class<?> type : method.getParameterTypes()) {
            parameterTypes.add(type.getName());
        }
        List<JsonNode> jsonArguments = new ArrayList<>();
        for (Object argument : args) {
            jsonArguments.add(argument == null ? mapper.nullNode() : mapper.valueToTree(argument));
        }

        RpcResponse response = transport.rpc(
                new RpcRequest(serviceType.getName(), method.getName(), parameterTypes, jsonArguments));
        if (!response.ok()) {
            // A failed reply is thrown, never returned, so callers see an exception and not a null
            // result.
            throw rebuildException(method, response);
        }
        return readResult(method, response.result());
    }

    /** Serves the bytes from the local cache when present; otherwise fetches
     *  the picture from the Server as a temp file, reads it, deletes the temp
     *  file and writes the bytes into the cache. */
    private Object readImage(String path) throws Throwable {
        if (path == null || path.isBlank()) {
            throw new IOException("Image path is null or empty");
        }
        ImageCache images = cache();
        Optional<byte[]> cached = images.get(path);
        if (cached.isPresent()) {
            return new ByteArrayInputStream(cached.get());
        }
        // getImageFile returns null rather than throwing when nothing is found.
        Method getImageFile = ImageStorageService.class.getMethod("getImageFile", String.class);
        // getImageFile is called through invokeRemote, so its reply goes through readResult and is
        // rebuilt as a File on this computer. A null reply becomes null, because File is not one
        // of the special empty values.
        File file = (File) invokeRemote(getImageFile, new Object[]{path});
        if (file == null) {
            throw new IOException("Image not found: " + path);
        }
        byte[] bytes;
        try {
            bytes = Files.readAllBytes(file.toPath());
        } finally {
            // The temp file was transport plumbing, never a result.
            try {
                Files.deleteIfExists(file.toPath());
            } catch (IOException ignored) {
                // nothing useful to do — a stray temp file is harmless
            }
        }
        // The bytes are cached only after the temp file has been read successfully. A read failure
        // throws before this line and caches nothing.
        images.put(path, bytes);
        return new ByteArrayInputStream(bytes);
    }

    /** A cached picture exists by definition; anything else is asked of the
     *  Server. A null or blank path does not exist. */
    private Object pictureExists(Method method, String path) throws Throwable {
        if (path == null || path.isBlank()) {
            return Boolean.FALSE;
        }
        if (cache().has(path)) {
            return Boolean.TRUE;
        }
        return invokeRemote(method, new Object[]{path});
    }

    /**
     * A login with no user in the reply gives an empty Optional, which callers read as a failed
     * sign-in. On success, the user's JSON is read into a local User object.
     */
    private Optional<User> authenticate(String username, String password) throws IOException {
        Optional<JsonNode> user = transport.login(username, password);
        if (user.isEmpty()) {
            return Optional.empty();
        }
        return Optional.of(mapper.readerFor(User.class).readValue(user.get()));
    }

    private Object readResult(Method method, JsonNode node) throws IOException {
        Class<?> returnType = method.getReturnType();
        // A void method returns null whatever the Server replied.
        if (returnType == void.class) {
            return null;
        }
        if (node == null || node.isNull()) {
            // A null reply becomes the empty value of the declared type.
            return emptyValueFor(returnType);
        }
        JavaType type = mapper.getTypeFactory()
                .constructType(WireTypes.returnType(method, serviceType));
        return mapper.readerFor(type).readValue(node);
    }

    /** The value a null reply stands for: empty Optional, a primitive zero,
     *  or null. */
    private static Object emptyValueFor(Class<?> type) {
        // For example, a null reply to a method returning int gives 0, and to one returning
        // Optional gives Optional.empty(). Boxed types and objects get null, and a primitive
        // return type never does.
        if (type == java.util.Optional.class) return java.util.Optional.empty();
        if (type == boolean.class) return false;
        if (type == int.class) return 0;
        if (type == long.class) return 0L;
        if (type == double.class) return 0d;
        if (type == float.class) return 0f;
        if (type == short.class) return (short) 0;
        if (type == byte.class) return (byte) 0;
        if (type == char.class) return (char) 0;
        return null;
    }

    /**
     * Rebuild the caller-visible throwable from the reply. An exception type
     * the method may throw is recreated with its message; anything else
     * becomes a {@code RemoteException}.
     */
    private Throwable rebuildException(Method method, RpcResponse response) {
        String type = response.errorType();
        String message = response.errorMessage();

        // The fixed error codes are checked before any class lookup, and a missing type is handled
        // here too, so Class.forName is only ever called on a class name.
        if ("UNAUTHENTICATED".equals(type)) {
            return new RemoteException(message == null ? "Sign in first." : message);
        }
        if ("NOT_ALLOWED".equals(type) || "NO_SUCH_METHOD".equals(type)) {
            return new RemoteException("This action is not available on a Client computer yet: "
                    + serviceName(method) + " (" + message + ")");
        }
        if ("BAD_REQUEST".equals(type) || "INTERNAL".equals(type) || "FORBIDDEN".equals(type)
                || type == null) {
            return new RemoteException(message == null
                    ? "The Server could not carry out the request." : message);
        }
        try {
            Class<?> thrown = Class.forName(type);
            // The rebuilt exception needs a public constructor taking a String. A type without one
            // throws NoSuchMethodException, which the catch turns into a RemoteException with the
            // same message.
            if (Throwable.class.isAssignableFrom(thrown) && isAllowedFor(method, thrown)) {
                Constructor<?> constructor = thrown.getConstructor(String.class);
                return (Throwable) constructor.newInstance(message);
            }
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            // fall through: the type cannot be rebuilt here
        }
        // With no message, the exception type name itself becomes the message.
        return new RemoteException(message == null ? type : message);
    }

    /** Only reconstruct checked exception types the method declares, or
     *  runtime exceptions; errors are never rebuilt. */
    private static boolean isAllowedFor(Method method, Class<?> thrown) {
        // An Error passes the first test but fails the second, so it is never rebuilt. Any
        // RuntimeException is always allowed.
        if (RuntimeException.class.isAssignableFrom(thrown) || Error.class.isAssignableFrom(thrown)) {
            return RuntimeException.class.isAssignableFrom(thrown);
        }
        for (Class<?> declared : method.getExceptionTypes()) {
            // A subtype of a declared exception also counts. For a method declaring IOException, a
            // FileNotFoundException from the Server is rebuilt as FileNotFoundException.
            if (declared.isAssignableFrom(thrown)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The simple name and method name, for example ImageStorageService.readImage, appear in the
     * "not available" message.
     */
    private String serviceName(Method method) {
        return serviceType.getSimpleName() + "." + method.getName();
    }
}
