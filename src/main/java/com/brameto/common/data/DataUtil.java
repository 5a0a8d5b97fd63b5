/*
 * Turns request filter maps into MyBatis-Plus query conditions and page requests into Page
 * objects. Each map key is converted to underscore case, e.g. createTime becomes create_time, and
 * used as the column name only if it passes the character check; the entry's type then picks the
 * condition: 0 parses the string for lists or wildcards, 1 and 3 build an in list, 2 builds a date
 * range. Chained conditions are joined with AND.
 */
package com.brameto.common.data;

import cn.hutool.core.util.StrUtil;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.util.Collection;
import java.util.Map;

public class DataUtil {
    /**
     * 参数通用处理方法
     * String类型以逗号或空白间隔进行多值查询，以*进行模糊查询，否则精准查询
     *
     * @param maps 参数值集合
     * @return queryWrapper
     */
    public static <T> QueryWrapper<T> getQueryWrapperFromParams(Map<String, ParamDTO> maps) {
        QueryWrapper<T> wrapper = new QueryWrapper<>();
        Gson gson = new GsonBuilder().serializeNulls().create();
        if (maps != null) {
            maps.forEach((k, v) -> {
                // Entries with a null value are skipped, as are keys whose column form holds
                // anything other than letters, digits and underscores.
                if (v.getValue() != null && isColumnName(StrUtil.toUnderlineCase(k))) {
                    switch (v.getType()) {
                        case 0 -> {
                            if (StrUtil.isNotBlank(v.getValue().toString())) {
                                String value = v.getValue().toString();
                                // The checks run in order, so commas win over spaces: "a b,c"
                                // becomes in ("a b", "c").
                                if (value.contains(",")) {
                                    // 如果是逗号间隔需要in语句
                                    wrapper.in(StrUtil.toUnderlineCase(k), (Object[]) value.split(","));
                                } else if (value.trim().matches(".*\\s+.*")) {
                                    // 如果是空字符间隔，视为多选框，需要in语句
                                    wrapper.in(StrUtil.toUnderlineCase(k), (Object[]) value.trim().split("\\s+"));
                                } else if (value.contains("*")) {
                                    // 使用*视为模糊查询
                                    // A lone "*" goes to the likeLeft branch, on an empty string.
                                    if (value.length() > 1 && value.startsWith("*") && value.endsWith("*")) {
                                        // Example: "*ab*" strips both stars and matches rows
                                        // containing ab.
                                        wrapper.like(StrUtil.toUnderlineCase(k), value.substring(1, value.length() - 1));
                                    } else if (value.startsWith("*")) {
                                        wrapper.likeLeft(StrUtil.toUnderlineCase(k), value.substring(1));
                                    } else if (value.endsWith("*")) {
                                        wrapper.likeRight(StrUtil.toUnderlineCase(k), value.substring(0, value.length() - 1));
                                    } else {
                                        // A star only inside the text, e.g. "a*b", is passed to
                                        // like unchanged, star included.
                                        wrapper.like(StrUtil.toUnderlineCase(k), value);
                                    }
                                } else {
                                    // Plain values are compared with eq on the original object,
                                    // not its string form.
                                    wrapper.eq(StrUtil.toUnderlineCase(k), v.getValue());
                                }
                            }
                        }
                        // Types 1 and 3 give an in clause: a list's items, or the single value.
                        case 1, 3 -> wrapper.in(StrUtil.toUnderlineCase(k),
                                v.getValue() instanceof Collection<?> list ? list.toArray() : new Object[]{v.getValue()});
                        case 2 -> {
                            // Round-tripping through JSON turns whatever object the value holds,
                            // such as a map, into a DateDTO.
                            DateDTO dateBean = gson.fromJson(gson.toJson(v.getValue()), new TypeToken<DateDTO>() {}.getType());
                            if (dateBean != null) {
                                // The range is begin-inclusive and end-exclusive, and each bound
                                // is added only when present, so one bound alone gives an open
                                // range.
                                wrapper.ge(dateBean.getBeginDate() != null, StrUtil.toUnderlineCase(k), dateBean.getBeginDate())
                                        .lt(dateBean.getEndDate() != null, StrUtil.toUnderlineCase(k), dateBean.getEndDate());
                            }
                        }
                    }
                }
            });
        }
        return wrapper;
    }

    /**
     * 列名只允许由字母、数字和下划线组成
     *
     * @param name 列名
     * @return 是否为合法列名
     */
    private static boolean isColumnName(String name) {
        // Empty names are rejected; Character.isLetterOrDigit accepts Unicode letters and digits
        // too, not only ASCII.
        if (StrUtil.isEmpty(name)) {
            return false;
        }
        for (char c : name.toCharArray()) {
            if (!Character.isLetterOrDigit(c) && c != '_') {
                return false;
            }
        }
        return true;
    }

    /**
     * 分页请求参数转换
     *
     * @param param 分页请求参数
     * @return Page
     */
    public static <T> IPage<T> pageParamConvert(TablePageRp param) {
        // Page number and size pass through unchanged; the request defaults are page 1 and 10
        // rows.
        return new Page<>(param.getPageNo(), param.getPageSize());
    }
}
