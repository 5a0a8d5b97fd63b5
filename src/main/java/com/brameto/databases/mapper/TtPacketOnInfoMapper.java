package com.brameto.databases.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.brameto.databases.entity.TtPacketOnInfo;

/**
 * <p>
 * 包裹上车信息 Mapper 接口
 * </p>
 */
public interface TtPacketOnInfoMapper extends BaseMapper<TtPacketOnInfo> {

}
