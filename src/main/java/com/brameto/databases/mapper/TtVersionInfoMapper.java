package com.brameto.databases.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.brameto.databases.entity.TtVersionInfo;

/**
 * <p>
 * 格口系统版本 Mapper 接口
 * </p>
 */
public interface TtVersionInfoMapper extends BaseMapper<TtVersionInfo> {

}
