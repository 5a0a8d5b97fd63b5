/*
 * Declares the service over TtPacketOffInfoSync rows, adding one operation that saves a row built
 * from a SortInfo.
 */
package com.brameto.databases.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.brameto.databases.entity.TtPacketOffInfoSync;
import com.brameto.services.beans.SortInfo;

/**
 * <p>
 * 包裹分拣数据信息（同步保存） 服务类
 * </p>
 *
 */
public interface ITtPacketOffInfoSyncService extends IService<TtPacketOffInfoSync> {

    boolean saveBySortInfo(SortInfo sortInfo);
}
