/*
 * One string id; Lombok @Data generates accessors, equals and toString.
 */
package com.brameto.common.data;

import lombok.Data;

@Data
public class TableDeleteRp {
    /**
     * 主键
     */
    private String id;
}
