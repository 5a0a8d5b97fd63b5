package com.brameto.databases.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.brameto.databases.entity.TtSlotConfig;
import com.brameto.databases.mapper.TtSlotConfigMapper;
import com.brameto.databases.service.ITtSlotConfigService;

import org.springframework.stereotype.Service;

/**
 * <p>
 * 格口配置表 服务实现类
 * </p>
 *
 */
@Service
public class TtSlotConfigServiceImpl extends ServiceImpl<TtSlotConfigMapper, TtSlotConfig> implements ITtSlotConfigService {

}
