package com.brameto.databases.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.brameto.databases.entity.TtPacketOffInfoSync;

/**
 * <p>
 * 同步包裹下车扫描信息 Mapper 接口
 * </p>
 */
public interface TtPacketOffInfoSyncMapper extends BaseMapper<TtPacketOffInfoSync> {

}
