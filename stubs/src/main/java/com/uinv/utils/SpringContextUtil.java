/* Stand-in for the host platform's Spring lookup: not the platform's code. A Spring bean that keeps its context. */
package com.uinv.utils;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

public class SpringContextUtil implements ApplicationContextAware {
    private static ApplicationContext context;

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) {
        context = applicationContext;
    }

    public static Object getBean(String name) {
        return context.getBean(name);
    }

    public static Object getBean(String name, Class cls) {
        return context.getBean(name, cls);
    }
}
