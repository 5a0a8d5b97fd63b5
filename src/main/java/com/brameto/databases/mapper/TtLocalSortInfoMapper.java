package com.brameto.databases.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.brameto.databases.entity.TtLocalSortInfo;

/**
 * <p>
 * 本地分拣信息 Mapper 接口
 * </p>
 */
public interface TtLocalSortInfoMapper extends BaseMapper<TtLocalSortInfo> {

}
