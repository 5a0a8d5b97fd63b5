package com.brameto.databases.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.brameto.databases.entity.TtPacketScanInfo;

/**
 * <p>
 * 包裹扫描信息 Mapper 接口
 * </p>
 */
public interface TtPacketScanInfoMapper extends BaseMapper<TtPacketScanInfo> {

}
