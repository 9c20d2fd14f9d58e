/*
 * Answers recursively whether a reflected parameter or return type may cross the wire. isSafe
 * dispatches on the kind of Type, sending plain classes to isSafeClass and recursing through
 * parameterized types, wildcards and generic arrays; any one unsafe part rejects the whole type.
 */
package com.ixrelio.remote.wire;

import java.io.File;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.WildcardType;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

/**
 * Decides whether a {@linkplain Type type} may be put on the wire: primitives,
 * common value types, {@code java.time}, files, pageables, enums and concrete
 * application classes outside the remote and {@code ui} packages, plus arrays,
 * bounded wildcards and the allowed generic containers whose arguments are all
 * safe.
 */
public final class WireSafety {

    private static final String EBOS_PACKAGE = "com.ixrelio.";
    private static final String REMOTE_PACKAGE = "com.ixrelio.remote.";

    private WireSafety() {}

    /** {@code true} if {@code type} is safe to put on the wire. */
    public static boolean isSafe(Type type) {
        if (type instanceof Class<?> c) {
            return isSafeClass(c);
        }
        if (type instanceof ParameterizedType p) {
            // Only parameterized types can use a container, so a raw List or Map reaches
            // isSafeClass instead and is rejected there. Example: List<Map<String, X>> passes only
            // if X is itself safe.
            if (!(p.getRawType() instanceof Class<?> raw) || !isSafeContainer(raw)) {
                return false;
            }
            for (Type argument : p.getActualTypeArguments()) {
                if (!isSafe(argument)) {
                    return false;
                }
            }
            return true;
        }
        if (type instanceof WildcardType w) {
            // A lower-bounded wildcard such as ? super X is rejected outright.
            if (w.getLowerBounds().length > 0) {
                return false;
            }
            for (Type bound : w.getUpperBounds()) {
                if (bound != Object.class && !isSafe(bound)) {
                    return false;
                }
            }
            // Object bounds are skipped in the loop, but the first upper bound must not be Object,
            // so a bare ? or ? extends Object fails while ? extends String passes.
            return w.getUpperBounds().length > 0 && w.getUpperBounds()[0] != Object.class;
        }
        if (type instanceof GenericArrayType g) {
            return isSafe(g.getGenericComponentType());
        }
        // Type variables and anything else are treated as unsafe.
        return false;
    }

    /** The generic containers allowed on the wire. */
    private static boolean isSafeContainer(Class<?> raw) {
        return raw == List.class
                || raw == Set.class
                || raw == Collection.class
                || raw == Map.class
                || raw == Optional.class
                || raw == Page.class;
    }

    private static boolean isSafeClass(Class<?> c) {
        if (c.isPrimitive()) return true;
        // Arrays recurse on their component, so int[][] reaches int and passes.
        if (c.isArray()) return isSafeClass(c.getComponentType());
        if (c == String.class || c == Boolean.class || c == Character.class
                || c == UUID.class || c == BigDecimal.class || c == BigInteger.class
                || c == Byte.class || c == Short.class || c == Integer.class
                || c == Long.class || c == Float.class || c == Double.class) {
            return true;
        }
        // The prefix also admits subpackages such as java.time.format.
        if (c.getName().startsWith("java.time.")) return true;
        // Files and pages have dedicated serialisers (FileModule/PageModule).
        if (c == File.class || c == Path.class || c == Pageable.class) return true;
        if (c.isEnum()) return true;
        String name = c.getName();
        // Remaining classes must sit under com.ixrelio., outside the remote package, with no
        // .ui. segment, and not be interfaces, so Object, Number or a raw Map end up false.
        return name.startsWith(EBOS_PACKAGE)
                && !name.startsWith(REMOTE_PACKAGE)
                && !name.contains(".ui.")
                && !c.isInterface();
    }
}
