package com.brameto.databases.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.brameto.databases.entity.TtVersionInfo;

/**
 * <p>
 * 系统版本信息表 服务类
 * </p>
 *
 */
public interface ITtVersionInfoService extends IService<TtVersionInfo> {

}
