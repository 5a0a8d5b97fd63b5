package com.brameto.common.socket.common.utils;

import java.lang.annotation.Annotation;
import java.util.Collections;
import java.util.Map;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

/**
 * Static access to the running application context, for code that is not itself a bean.
 */
@Component
public class SpringBeanUtils implements ApplicationContextAware {

    /**
     * Static and volatile so non-bean code on any thread sees the context once Spring sets it;
     * null until then.
     */
    private static volatile ApplicationContext context;

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        SpringBeanUtils.context = applicationContext;
    }

    /**
     * The bean of that name and type, or null when there is no context, no such bean, or it has
     * another type.
     */
    public static <T> T getBeanOrNull(String name, Class<T> type) {
        ApplicationContext ctx = context;
        // Checked first so a missing bean returns null instead of throwing.
        if (ctx == null || name == null || !ctx.containsBean(name)) {
            return null;
        }
        try {
            // A bean of another type throws a BeansException, which is turned into null below.
            return ctx.getBean(name, type);
        } catch (BeansException e) {
            return null;
        }
    }

    /**
     * All beans whose class carries the annotation, by bean name; empty when there is no context.
     */
    public static Map<String, Object> getBeansWithAnnotation(Class<? extends Annotation> annotationType) {
        ApplicationContext ctx = context;
        if (ctx == null) {
            return Collections.emptyMap();
        }
        // Includes beans whose class carries the annotation through a meta-annotation, as
        // @NetDecoder carries @Component.
        return ctx.getBeansWithAnnotation(annotationType);
    }
}
