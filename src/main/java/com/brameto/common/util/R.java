package com.brameto.common.util;

import lombok.Data;

/**
 * HTTP response envelope: code 200 with the data, or code 500 with the error message.
 */
@Data
public class R<T> {
    private int    code;
    private String msg;
    private T      data;

    public static <T> R<T> ok(T data) {
        R<T> r = new R<>();
        r.code = 200;
        r.msg = "success";
        r.data = data;
        return r;
    }

    public static <T> R<T> error(String msg) {
        R<T> r = new R<>();
        r.code = 500;
        r.msg = msg;
        return r;
    }
}
