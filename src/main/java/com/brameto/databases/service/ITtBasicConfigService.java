/*
 * Declares the key-value configuration service; its implementation reads every row into one map
 * and rewrites values by key.
 */
package com.brameto.databases.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.brameto.databases.entity.TtBasicConfig;

import java.util.Map;

/**
 * <p>
 *  服务类
 * </p>
 *
 */
public interface ITtBasicConfigService extends IService<TtBasicConfig> {

    Map<String,String> getConfig();

    boolean updateConfig(String key, String value);
}
