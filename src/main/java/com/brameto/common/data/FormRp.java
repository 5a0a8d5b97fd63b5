package com.brameto.common.data;

import java.util.HashMap;
import java.util.Map;

import lombok.Data;

/**
 * Keys are camelCase field names; they are converted to underscore column names when the query is
 * built.
 */
@Data
public class FormRp {
    /**
     * Note：
     * Key:标签tag，必须与数据库Bean对象对应
     * Value:参数值
     * <p/>
     * 以字符串类型STRING为例，其中
     * 只在开头或结尾有*，则为左/右模糊查询，匹配*后或前的内容。例如abc*匹配abc开头的内容
     * 开头和结尾都有*，则为模糊匹配查询中间的内容，例如*xyz*匹配包含xyz的语句
     * 中间有,，则为多选查询。例如a,bc,da匹配a或bc或da
     * 中间有空格，则为多选查询。例如a b c匹配a或b或c
     * 既无*也无,也无空格，则为精准查询
     */
    private Map<String, ParamDTO> maps = new HashMap<>();
}
