/*
 * Date helpers that format and reformat strings, build timestamps for now or a number of days
 * back, and compute minute differences. getFormat keeps one ThreadLocal per pattern, created
 * lazily under a lock, so each thread reuses its own SimpleDateFormat. SimpleDateFormat is not
 * thread-safe, so formatters are never shared across threads.
 */
package com.brameto.common.util;

import cn.hutool.core.util.StrUtil;

import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TimeUtil {

    private static final Object lock = new Object();

    /**
     * Written only under lock; a ConcurrentHashMap, so the first get without it is safe.
     */
    private static final Map<String, ThreadLocal<DateFormat>> formats = new ConcurrentHashMap<>();

    private static final String DEFAULT_PATTERN = "yyyy-MM-dd HH:mm:ss";

    public static Timestamp getDeleteTimestamp(int restoreDays) {
        // Example: 7 days gives 7*24*3600 = 604800, times 1000 = 604800000 ms subtracted from now.
        long restoreTime = (restoreDays * 24 * 3600 * 1000L);
        return new Timestamp(System.currentTimeMillis() - restoreTime);
    }

    /**
     * 获取本地对应格式格式的SimpleDateFormat
     *
     * @param pattern 格式 如 yyyy-MM-dd HH:mm:ss
     * @return SimpleDateFormat
     */
    private static DateFormat getFormat(final String pattern) {
        ThreadLocal<DateFormat> local = formats.get(pattern);
        // Check again inside the lock so two threads that both missed cannot each install a
        // different ThreadLocal for one pattern.
        if (local == null) {
            synchronized (lock) {
                local = formats.get(pattern);
                if (local == null) {
                    local = ThreadLocal.withInitial(() -> new SimpleDateFormat(pattern));
                    formats.put(pattern, local);
                }
            }
        }
        // withInitial builds this thread's formatter on its first get for the pattern.
        return local.get();
    }

    /**
     * 根据日期及时间输出对应格式的日期及时间
     *
     * @param format 日期及时间格式, null为默认
     * @param date   对应日期及时间
     */
    public static String getTimeDateString(String format, Date date) {
        // Null, empty or whitespace-only patterns all fall back to the default pattern.
        if (StrUtil.isBlank(format)) {
            format = DEFAULT_PATTERN;
        }
        return getFormat(format).format(date);
    }

    public static String getTimeDateString(String fromFormat, String toFormat, String date) {
        if (StrUtil.isBlank(fromFormat)) {
            fromFormat = DEFAULT_PATTERN;
        }
        if (StrUtil.isBlank(toFormat)) {
            toFormat = DEFAULT_PATTERN;
        }
        String toDate;
        try {
            // Parses with fromFormat, then formats the result with toFormat.
            toDate = getFormat(toFormat).format(getFormat(fromFormat).parse(date));
        } catch (Exception e) {
            // Any failure, such as a null or unparseable input, returns this fixed string instead
            // of throwing.
            toDate = "1980-00-00 00:00:00";
        }
        return toDate;
    }

    /**
     * 根据当前日期及时间返回Timestamp类型的日期及时间
     */
    public static Timestamp createCurrentTimeStamp() {
        return new Timestamp(System.currentTimeMillis());
    }

    public static long createCurrentTimeStampLong() {
        return System.currentTimeMillis();
    }

    private TimeUtil() {
    }

    /**
     * 计算时间差返回分钟数 time1 表示较小的时间 time2 表示较大的时间
     */
    public static long getTimeDifference(String time1, String time2) {
        try {
            // Uses a new formatter on each call with the default pattern, bypassing the per-thread
            // cache.
            SimpleDateFormat myFmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date beginTime = myFmt.parse(time1);
            Date endTime = myFmt.parse(time2);
            // Partial minutes round up: 90 s gives 1 minute with remainder 30, so the result is 2.
            long between = (endTime.getTime() - beginTime.getTime()) / 1000;// 除以1000是为了转换成秒
            long minute = between / 60;
            if (between % 60 != 0) {
                minute += 1;
            }
            return minute;
        } catch (Exception ex) {
            // A parse failure returns 0, the same value as two equal times.
            return 0;
        }
    }

}
