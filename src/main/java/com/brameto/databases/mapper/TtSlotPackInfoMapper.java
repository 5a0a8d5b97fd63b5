package com.brameto.databases.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.brameto.databases.entity.TtSlotPackInfo;

/**
 * <p>
 * 集包信息 Mapper 接口
 * </p>
 */
public interface TtSlotPackInfoMapper extends BaseMapper<TtSlotPackInfo> {

}
