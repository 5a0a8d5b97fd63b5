package com.brameto.databases.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.brameto.databases.entity.TtTrashType;

/**
 * <p>
 * 垃圾类型 服务类
 * </p>
 *
 */
public interface ITtTrashTypeService extends IService<TtTrashType> {

}
