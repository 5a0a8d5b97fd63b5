/*
 * Around advice for methods annotated with RecordTime. It measures the wall-clock time of each
 * call and logs the method name only when the call took more than 3000 ms.
 */
package com.brameto.common.time;

import java.lang.reflect.Method;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.aspectj.lang.reflect.MethodSignature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Aspect
@Component
public class SysTimeAspect {
    private static final Logger log = LoggerFactory.getLogger(SysTimeAspect.class);

    @Pointcut(value = "@annotation(com.brameto.common.time.RecordTime)")
    public void pointCut() {
    }

    @Around(value = "pointCut()")
    public Object around(ProceedingJoinPoint point) throws Throwable {
        long beginTime = System.currentTimeMillis();
        // If the target throws, the exception propagates and nothing is logged.
        Object result = point.proceed();
        long endTime = System.currentTimeMillis();
        long diff = endTime - beginTime;
        MethodSignature signature = (MethodSignature) point.getSignature();
        Method method = signature.getMethod();
        RecordTime recordTime = method.getAnnotation(RecordTime.class);
        // The bound is strict: a call of 3000 ms is silent, one of 3001 ms is logged.
        if (recordTime != null && diff > 3000) {
            log.info("[" + signature.getName() + "] 方法执行！ 耗时：" + diff + " ms");
        }
        return result;
    }

}
