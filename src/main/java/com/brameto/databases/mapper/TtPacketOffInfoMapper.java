package com.brameto.databases.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.brameto.databases.entity.TtPacketOffInfo;

/**
 * <p>
 * 包裹分拣信息 Mapper 接口
 * </p>
 */
public interface TtPacketOffInfoMapper extends BaseMapper<TtPacketOffInfo> {

}
