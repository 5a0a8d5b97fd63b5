package com.brameto.databases.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.brameto.databases.entity.TtPacketOffInfo;
import com.brameto.services.beans.SortInfo;

import java.sql.Timestamp;
import java.util.List;

/**
 * <p>
 * 包裹分拣数据信息 服务类
 * </p>
 *
 */
public interface ITtPacketOffInfoService extends IService<TtPacketOffInfo> {

    /**
     * Removes sorting rows by record time.
     */
    boolean deleteRecord(Timestamp recordTime);

    boolean saveBySortInfo(SortInfo sortInfo);

    /**
     * A box code may map to many packets, hence a list.
     */
    List<TtPacketOffInfo> listPacketByBoxCode(String boxCode);

    /**
     * Counts packets recorded after the begin time and up to the end time.
     */
    long getPacketCount(String beginTime, String endTime);

    List<TtPacketOffInfo>  listPacketByBarcode(String barcode);

    boolean updateBarcodeInfoExpired(String barcode);

    /**
     * Sets the upload flag and upload count of one row, identified by id.
     */
    boolean updateUploadFlagById(int uploadFlag,int uploadNum,String id);

    /**
     * Rows whose upload flag marks them as not yet uploaded.
     */
    List<TtPacketOffInfo> listPacketByNoUpload();

    TtPacketOffInfo getLastBarcodeByPlcId(String plcId);

    TtPacketOffInfo getLastPlcIdByBarcode(String barcode);
}
