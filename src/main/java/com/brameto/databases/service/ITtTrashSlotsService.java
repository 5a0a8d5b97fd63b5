package com.brameto.databases.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.brameto.databases.entity.TtTrashSlots;

/**
 * <p>
 * 格口 服务类
 * </p>
 *
 */
public interface ITtTrashSlotsService extends IService<TtTrashSlots> {

}
