/*
 * Gives views, dialogs and other code that Spring does not build a way to fetch beans. Spring
 * hands this bean the ApplicationContext when it starts, and the static getBean reads it from
 * there. On a Client computer there are no local services: every lookup goes to ClientBeans, which
 * returns the local session or a proxy that calls the Server.
 */
package com.ixrelio.core;

import com.ixrelio.mode.EbosMode;
import com.ixrelio.mode.ModeConfig;
import com.ixrelio.remote.client.ClientBeans;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

/**
 * Static access to the running application's beans.
 */
@Component
public class SpringContextHolder implements ApplicationContextAware {

    /** Set once by Spring while the context starts; read from the FX thread and workers. */
    private static volatile ApplicationContext context;

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        context = applicationContext;
    }

    /**
     * The bean of the given type. In Client mode the lookup is answered by ClientBeans; otherwise
     * by the Spring context, which must have started.
     *
     * @throws IllegalStateException when Spring has not started yet
     */
    public static <T> T getBean(Class<T> type) {
        if (ModeConfig.current() == EbosMode.CLIENT) {
            return ClientBeans.get(type);
        }
        ApplicationContext ctx = context;
        if (ctx == null) {
            throw new IllegalStateException("The application is still starting: "
                    + type.getSimpleName() + " is not available yet.");
        }
        return ctx.getBean(type);
    }
}
