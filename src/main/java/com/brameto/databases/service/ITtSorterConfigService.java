package com.brameto.databases.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.brameto.databases.entity.TtSorterConfig;

/**
 * <p>
 * 分拣线配置信息 服务类
 * </p>
 *
 */
public interface ITtSorterConfigService extends IService<TtSorterConfig> {

}
