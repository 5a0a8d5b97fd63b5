package com.brameto.common.data;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One query parameter: type 0 a string filter, 1 and 3 a list for an in clause, 2 a date range
 * ({@link DateDTO}).
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ParamDTO {
    private int    type;
    /**
     * Untyped: whoever reads it casts it according to type.
     */
    private Object value;
}
