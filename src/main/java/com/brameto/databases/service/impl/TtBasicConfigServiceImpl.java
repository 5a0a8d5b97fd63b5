/*
 * Serves configuration stored as key-value rows through MyBatis-Plus: getConfig loads the whole
 * table into a map, and updateConfig rewrites the value of matching rows.
 */
package com.brameto.databases.service.impl;

import com.baomidou.mybatisplus.core.toolkit.Wrappers;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.brameto.databases.entity.TtBasicConfig;
import com.brameto.databases.mapper.TtBasicConfigMapper;
import com.brameto.databases.service.ITtBasicConfigService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Service;

/**
 * <p>
 *  服务实现类
 * </p>
 *
 */
@Service
public class TtBasicConfigServiceImpl extends ServiceImpl<TtBasicConfigMapper, TtBasicConfig> implements ITtBasicConfigService {

    @Override
    public Map<String, String> getConfig() {
        // Loads every row with no filter. If two rows share a key, the later one in list order
        // wins in the map, and an empty table gives an empty map.
        List<TtBasicConfig> configs = list();
        Map<String,String> map = new HashMap<>();
        for(TtBasicConfig config : configs) {
            String key = config.getBasicKey();
            String value = config.getBasicValue();
            map.put(key,value);
        }
        return map;
    }

    @Override
    public boolean updateConfig(String key, String value) {
        // Sets the basic value on every row whose basic key equals key. The call returns true only
        // if at least one row changed, so an unknown key gives false and no row is inserted.
        return update(Wrappers.<TtBasicConfig>lambdaUpdate().set(TtBasicConfig::getBasicValue,value).eq(TtBasicConfig::getBasicKey,key));
    }
}
