package com.brameto.databases.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.brameto.databases.entity.TtTrashType;

/**
 * <p>
 * 异常类型 Mapper 接口
 * </p>
 */
public interface TtTrashTypeMapper extends BaseMapper<TtTrashType> {

}
