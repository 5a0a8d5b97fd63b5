package com.brameto.databases.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.brameto.databases.entity.TtPacketEventLog;

/**
 * <p>
 * 包裹事件日志 Mapper 接口
 * </p>
 */
public interface TtPacketEventLogMapper extends BaseMapper<TtPacketEventLog> {

}
