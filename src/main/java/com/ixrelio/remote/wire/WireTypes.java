/*
 * Turns a method's reflected generic types into types bound by a concrete owner class, so type
 * variables inherited from a generic superinterface are replaced before the types are checked or
 * handed to Jackson.
 */
package com.ixrelio.remote.wire;

import java.lang.reflect.Method;
import java.lang.reflect.Type;

import org.springframework.core.GenericTypeResolver;

/**
 * Resolves a method's generic return and parameter types against a concrete
 * owner class, so type variables such as a repository's {@code T} become
 * concrete {@link Type}s for Jackson.
 */
public final class WireTypes {

    private WireTypes() {}

    /** The generic parameter type, resolved against {@code owner}. */
    public static Type parameterType(Method method, int index, Class<?> owner) {
        return resolve(method.getGenericParameterTypes()[index], owner);
    }

    /** The generic return type, resolved against {@code owner}. */
    public static Type returnType(Method method, Class<?> owner) {
        return resolve(method.getGenericReturnType(), owner);
    }

    static Type resolve(Type type, Class<?> owner) {
        try {
            // If resolution throws, the type comes back unchanged, and an unresolved type variable
            // is then treated as unsafe by WireSafety.isSafe.
            return GenericTypeResolver.resolveType(type, owner);
        } catch (RuntimeException e) {
            // Leave a type that cannot be resolved as it is.
            return type;
        }
    }
}
