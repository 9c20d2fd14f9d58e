/*
 * Lets the Server vet each call by user, bean name and method name; a present message means the
 * call is refused, with no exception thrown by the policy.
 */
package com.ixrelio.remote.server;

import com.ixrelio.security.User;

/**
 * Decides whether an authenticated user may reach a method.
 * {@link #ALLOW_ALL} lets every call proceed.
 */
public interface PermissionPolicy {

    /** Returns the denial message, or empty when the call may proceed. */
    java.util.Optional<String> denial(User user, String beanName, String methodName);

    PermissionPolicy ALLOW_ALL = (user, bean, method) -> java.util.Optional.empty();
}
