package com.brameto.wbapi.udp;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;

/**
 * 分拣机状态变更数据实体
 */
@Data
class SorterStatus {
    /**
     * 操作标识，默认为"sts"
     */
    @JsonProperty("a")
    private String operation = "sts";

    /**
     * 分拣机标识
     */
    @JsonProperty("s")
    private String sorterId;

    /**
     * 状态
     */
    @JsonProperty("st")
    private Integer status;

    /**
     * 时间戳
     */
    @JsonProperty("ts")
    private Long timestamp;
}
