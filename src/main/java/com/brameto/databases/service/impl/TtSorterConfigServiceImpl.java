package com.brameto.databases.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.brameto.databases.entity.TtSorterConfig;
import com.brameto.databases.mapper.TtSorterConfigMapper;
import com.brameto.databases.service.ITtSorterConfigService;

import org.springframework.stereotype.Service;

/**
 * <p>
 * 分拣设备信息 服务实现类
 * </p>
 *
 */
@Service
public class TtSorterConfigServiceImpl extends ServiceImpl<TtSorterConfigMapper, TtSorterConfig> implements ITtSorterConfigService {

}
