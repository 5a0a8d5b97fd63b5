/*
 * Declares the service over the packet sort report table, which combines deletes by record time,
 * inserts built from a SortInfo, expiry marking by barcode, and many report queries. Each report
 * query takes its parameters as a map of named ParamDTO values and returns rows as column-to-value
 * maps, so callers read the results by column name rather than through an entity type.
 */
package com.brameto.databases.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.brameto.common.data.ParamDTO;
import com.brameto.databases.entity.TtPacketOffInfoReport;
import com.brameto.services.beans.SortInfo;

import java.sql.Timestamp;
import java.util.List;
import java.util.Map;

/**
 * <p>
 * 包裹分拣数据报表信息 服务类
 * </p>
 *
 */
public interface ITtPacketOffInfoReportService extends IService<TtPacketOffInfoReport> {

    /**
     * Deletes report rows by record time, using the Timestamp the caller passes as the cutoff.
     */
    boolean deleteRecord(Timestamp recordTime);

    boolean saveBySortInfo(SortInfo sortInfo);

    boolean updateBarcodeInfoExpired(String barcode);

    /**
     * The form methods below share this shape, so a new report query can follow the same
     * signature.
     */
    List<Map<String,Object>> formBySlotPackCount(Map<String, ParamDTO> map);

    List<Map<String, Object>> formBySlotCount(Map<String, ParamDTO> map);

    List<Map<String,Object>> formByPlat(Map<String,ParamDTO> map);

    List<Map<String,Object>> formByLineSlotCount(Map<String,ParamDTO> map);

    List<Map<String,Object>> formByReadRate(Map<String,ParamDTO> map);

    List<Map<String,Object>> formBySortGeneral(Map<String,ParamDTO> map);

    List<Map<String,Object>> formByEfficiencyPlat(Map<String,ParamDTO> map);

    List<Map<String,Object>> formByGeneralRate(Map<String,ParamDTO> map);

    List<Map<String,Object>> formByMaxSortTime(Map<String,ParamDTO> map);

    List<Map<String,Object>> formByReadRateTime(Map<String,ParamDTO> map);

    List<Map<String, Object>> formByDesCode(Map<String, ParamDTO> map);

    List<Map<String, Object>> formByErrorCode(Map<String, ParamDTO> map);

    List<Map<String, Object>> formBySlot(Map<String, ParamDTO> map);

    /**
     * 执行SQL语句并返回结果
     * @param sql SQL语句
     * @return 查询结果列表
     */
    List<Map<String, Object>> execute(String sql);
}
