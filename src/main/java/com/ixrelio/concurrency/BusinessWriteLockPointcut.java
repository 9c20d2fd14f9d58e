/*
 * Decides, per method, whether the write lock applies. The class filter admits only target classes
 * whose exact name is in the given set. matches then keeps public methods not declared by Object
 * whose effective @Transactional is not read-only. It looks that annotation up first on the most
 * specific implementation and then on the target class.
 */
package com.ixrelio.concurrency;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Set;

import org.springframework.aop.support.AopUtils;
import org.springframework.aop.support.StaticMethodMatcherPointcut;
import org.springframework.core.annotation.AnnotatedElementUtils;
import org.springframework.transaction.annotation.Transactional;

/** Matches public, non-read-only transactional methods in the named EBOS services. */
final class BusinessWriteLockPointcut extends StaticMethodMatcherPointcut {

    BusinessWriteLockPointcut(Set<String> serviceClassNames) {
        // The filter sees the target class, so the names must be those of the concrete service
        // classes, not of their interfaces.
        setClassFilter(type -> serviceClassNames.contains(type.getName()));
    }

    @Override
    public boolean matches(Method method, Class<?> targetClass) {
        // This keeps methods such as toString and equals from ever waiting on the lock.
        if (!Modifier.isPublic(method.getModifiers()) || method.getDeclaringClass() == Object.class) {
            return false;
        }
        Method specific = AopUtils.getMostSpecificMethod(method, targetClass);
        Transactional tx = AnnotatedElementUtils.findMergedAnnotation(specific, Transactional.class);
        // A method-level annotation wins: readOnly=true on the method skips locking even if the
        // class is annotated for writes.
        if (tx == null) tx = AnnotatedElementUtils.findMergedAnnotation(targetClass, Transactional.class);
        return tx != null && !tx.readOnly();
    }
}
