/*
 * Result carrier for commands: success flag, integer code and optional payload. The ok factories
 * set success true with code 0 unless a code is given, the error factories set it false, and the
 * payload stays null when not passed.
 */
package com.brameto.common.command;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * @ClassName RC
 * @Description 消息响应实体
 */
@AllArgsConstructor
@Getter
@Setter
@ToString
@Builder(builderClassName = "RCBuilder")
@Accessors(chain = true)// 设为链式调用
public class RC implements Serializable {
    /**
     * 是否执行成功
     */
    public boolean success;
    /**
     * 状态码
     */
    public int code;
    /**
     * 内容
     */
    public Object result;

    public RC(Object result) {
        // Wrapping a payload this way counts as success with code 0, the same as ok(0, result).
        this(true, 0, result);
    }

    public static RC ok() {
        return RC.builder().success(true).code(0).build();
    }

    public static RC ok(int code) {
        return RC.builder().success(true).code(code).build();
    }

    public static RC ok(int code, Object data) {
        return RC.builder().success(true).code(code).result(data).build();
    }

    public static RC error(int code) {
        return RC.builder().success(false).code(code).build();
    }

    public static RC error(int code, Object data) {
        return RC.builder().success(false).code(code).result(data).build();
    }
}
