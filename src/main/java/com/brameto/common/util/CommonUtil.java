package com.brameto.common.util;

import cn.hutool.core.util.NumberUtil;
import cn.hutool.core.util.RandomUtil;
import cn.hutool.core.util.StrUtil;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class CommonUtil {
    /**
     * One shared instance. Gson is thread-safe, and serializeNulls keeps null fields in the
     * output.
     */
    private static final Gson GSON = new GsonBuilder().serializeNulls().create();

    private CommonUtil() {}

    public static Gson getGson() {
        return GSON;
    }

    /**
     * @return the default when the data is blank, else the data
     */
    public static String doNullData(String data, String defaultValue) {
        return isNull(data) ? defaultValue : data;
    }

    public static boolean isNull(String data) {
        // Blank means null, empty or whitespace only.
        return StrUtil.isBlank(data);
    }

    /**
     * @return true when the text holds no number, or zero
     */
    public static boolean isNumberNull(String data) {
        // isNumber is checked first, so parseDouble sees only numeric text. Examples: "0.00" and
        // "abc" give true, "1.5" gives false.
        return isNull(data) || !NumberUtil.isNumber(data) || NumberUtil.parseDouble(data) == 0;
    }

    /**
     * @return a random number from 0 (inclusive) to the bound (exclusive)
     */
    public static long getRandom(long bound) {
        return RandomUtil.randomLong(bound);
    }
}
