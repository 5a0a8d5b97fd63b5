/*
 * Four process-wide mutable static Integer values, each starting at zero.
 */
package com.brameto.common.util;

import org.springframework.stereotype.Component;

@Component
public class CacheUtils {

    public static Integer LIFE = 0;

    public static Integer SP = 0;

    public static Integer WT = 0;

    public static Integer WTCO = 0;
}
