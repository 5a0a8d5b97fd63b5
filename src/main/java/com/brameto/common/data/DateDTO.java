package com.brameto.common.data;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A date range, "yyyy-MM-dd HH:mm:ss" texts.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class DateDTO {
    /**
     * Both ends are plain texts; nothing here checks their format or that begin comes before end.
     */
    private String beginDate;
    private String endDate;
}
