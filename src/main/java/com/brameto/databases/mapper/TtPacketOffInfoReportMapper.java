package com.brameto.databases.mapper;

import com.baomidou.mybatisplus.core.conditions.Wrapper;
import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.baomidou.mybatisplus.core.toolkit.Constants;
import com.brameto.databases.entity.TtPacketOffInfoReport;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

/**
 * <p>
 * 包裹分拣数据报表信息 Mapper 接口
 * </p>
 * The report queries take the service's wrapper: its conditions (built from the request keys, as
 * column names of tt_packet_off_info_report) come in through ${ew.customSqlSegment}.
 */
public interface TtPacketOffInfoReportMapper extends BaseMapper<TtPacketOffInfoReport> {

    /**
     * Packets per hour of the packet off time, one column per hour of the day ("00" to "23"), and
     * the total; used by the reports that give one row per title (platform, error code, slot).
     */
    String HOUR_COLUMNS = "count(CASE WHEN hour(packet_off_time) = 0 THEN 1 END) AS `00`,"
            + " count(CASE WHEN hour(packet_off_time) = 1 THEN 1 END) AS `01`,"
            + " count(CASE WHEN hour(packet_off_time) = 2 THEN 1 END) AS `02`,"
            + " count(CASE WHEN hour(packet_off_time) = 3 THEN 1 END) AS `03`,"
            + " count(CASE WHEN hour(packet_off_time) = 4 THEN 1 END) AS `04`,"
            + " count(CASE WHEN hour(packet_off_time) = 5 THEN 1 END) AS `05`,"
            + " count(CASE WHEN hour(packet_off_time) = 6 THEN 1 END) AS `06`,"
            + " count(CASE WHEN hour(packet_off_time) = 7 THEN 1 END) AS `07`,"
            + " count(CASE WHEN hour(packet_off_time) = 8 THEN 1 END) AS `08`,"
            + " count(CASE WHEN hour(packet_off_time) = 9 THEN 1 END) AS `09`,"
            + " count(CASE WHEN hour(packet_off_time) = 10 THEN 1 END) AS `10`,"
            + " count(CASE WHEN hour(packet_off_time) = 11 THEN 1 END) AS `11`,"
            + " count(CASE WHEN hour(packet_off_time) = 12 THEN 1 END) AS `12`,"
            + " count(CASE WHEN hour(packet_off_time) = 13 THEN 1 END) AS `13`,"
            + " count(CASE WHEN hour(packet_off_time) = 14 THEN 1 END) AS `14`,"
            + " count(CASE WHEN hour(packet_off_time) = 15 THEN 1 END) AS `15`,"
            + " count(CASE WHEN hour(packet_off_time) = 16 THEN 1 END) AS `16`,"
            + " count(CASE WHEN hour(packet_off_time) = 17 THEN 1 END) AS `17`,"
            + " count(CASE WHEN hour(packet_off_time) = 18 THEN 1 END) AS `18`,"
            + " count(CASE WHEN hour(packet_off_time) = 19 THEN 1 END) AS `19`,"
            + " count(CASE WHEN hour(packet_off_time) = 20 THEN 1 END) AS `20`,"
            + " count(CASE WHEN hour(packet_off_time) = 21 THEN 1 END) AS `21`,"
            + " count(CASE WHEN hour(packet_off_time) = 22 THEN 1 END) AS `22`,"
            + " count(CASE WHEN hour(packet_off_time) = 23 THEN 1 END) AS `23`,"
            + " count(id) AS total";

    /**
     * 格口集包统计: per dropped slot, the number of boxes (packs) that received packets and the
     * number of packets.
     */
    @Select("SELECT dropped_slot AS slotId,"
            + " count(DISTINCT CASE WHEN box_code != 'none' THEN box_code END) AS packCount,"
            + " count(id) AS total"
            + " FROM tt_packet_off_info_report ${ew.customSqlSegment}"
            + " GROUP BY dropped_slot ORDER BY dropped_slot")
    List<Map<String, Object>> formBySlotPackCount(@Param(Constants.WRAPPER) Wrapper<TtPacketOffInfoReport> wrapper);

    /**
     * 格口落格统计: packets per dropped slot.
     */
    @Select("SELECT dropped_slot AS slotId, count(id) AS total"
            + " FROM tt_packet_off_info_report ${ew.customSqlSegment}"
            + " GROUP BY dropped_slot ORDER BY dropped_slot")
    List<Map<String, Object>> formBySlotCount(@Param(Constants.WRAPPER) Wrapper<TtPacketOffInfoReport> wrapper);

    /**
     * 供件台统计: the columns and the grouping (sorter_id WITH ROLLUP) come from the service.
     */
    @Select("SELECT ${ew.sqlSelect} FROM tt_packet_off_info_report ${ew.customSqlSegment}")
    List<Map<String, Object>> formByPlat(@Param(Constants.WRAPPER) Wrapper<TtPacketOffInfoReport> wrapper);

    /**
     * 线体格口落格统计: packets per line (sorter id) and dropped slot.
     */
    @Select("SELECT sorter_id AS lineId, dropped_slot AS slotId, count(id) AS total"
            + " FROM tt_packet_off_info_report ${ew.customSqlSegment}"
            + " GROUP BY sorter_id, dropped_slot ORDER BY sorter_id, dropped_slot")
    List<Map<String, Object>> formByLineSlotCount(@Param(Constants.WRAPPER) Wrapper<TtPacketOffInfoReport> wrapper);

    /**
     * 读码率: per platform, packets, read packets (PLC error code not 3, "no read"), no-read
     * packets and the read rate in percent.
     */
    @Select("SELECT sorter_id AS platId, count(id) AS total,"
            + " count(CASE WHEN error_code_plc != 3 THEN 1 END) AS readNum,"
            + " count(CASE WHEN error_code_plc = 3 THEN 1 END) AS noReadNum,"
            + " round(count(CASE WHEN error_code_plc != 3 THEN 1 END) * 100 / count(id), 2) AS readRate"
            + " FROM tt_packet_off_info_report ${ew.customSqlSegment}"
            + " GROUP BY sorter_id ORDER BY sorter_id")
    List<Map<String, Object>> formByReadRate(@Param(Constants.WRAPPER) Wrapper<TtPacketOffInfoReport> wrapper);

    /**
     * 分拣总况: one row with the packets, the normally sorted ones (PLC error code 0), the unusual
     * ones and both rates in percent.
     */
    @Select("SELECT count(id) AS total,"
            + " count(CASE WHEN error_code_plc = 0 THEN 1 END) AS normal,"
            + " count(CASE WHEN error_code_plc != 0 THEN 1 END) AS unusual,"
            + " ifnull(round(count(CASE WHEN error_code_plc = 0 THEN 1 END) * 100 / count(id), 2), 0) AS normalRate,"
            + " ifnull(round(count(CASE WHEN error_code_plc != 0 THEN 1 END) * 100 / count(id), 2), 0) AS unusualRate"
            + " FROM tt_packet_off_info_report ${ew.customSqlSegment}")
    List<Map<String, Object>> formBySortGeneral(@Param(Constants.WRAPPER) Wrapper<TtPacketOffInfoReport> wrapper);

    /**
     * 供件台分时效率: per platform (title), packets in each hour of the day and the total.
     */
    @Select("SELECT sorter_id AS title, " + HOUR_COLUMNS
            + " FROM tt_packet_off_info_report ${ew.customSqlSegment}"
            + " GROUP BY sorter_id ORDER BY sorter_id")
    List<Map<String, Object>> formByEfficiencyPlat(@Param(Constants.WRAPPER) Wrapper<TtPacketOffInfoReport> wrapper);

    /**
     * 异常占比: per PLC error code (errorCodePLC), the packets (count) and their share of all
     * packets in percent.
     */
    @Select("SELECT error_code_plc AS errorCodePLC, count(id) AS `count`,"
            + " round(count(id) * 100 / sum(count(id)) OVER (), 2) AS percent"
            + " FROM tt_packet_off_info_report ${ew.customSqlSegment}"
            + " GROUP BY error_code_plc ORDER BY error_code_plc")
    List<Map<String, Object>> formByGeneralRate(@Param(Constants.WRAPPER) Wrapper<TtPacketOffInfoReport> wrapper);

    /**
     * 峰值分拣: packets (num) per second of the packet off time (secound, yyyy-MM-dd HH:mm:ss).
     */
    @Select("SELECT date_format(packet_off_time, '%Y-%m-%d %H:%i:%s') AS secound, count(id) AS num"
            + " FROM tt_packet_off_info_report ${ew.customSqlSegment}"
            + " GROUP BY date_format(packet_off_time, '%Y-%m-%d %H:%i:%s')"
            + " ORDER BY secound")
    List<Map<String, Object>> formByMaxSortTime(@Param(Constants.WRAPPER) Wrapper<TtPacketOffInfoReport> wrapper);

    /**
     * 分时读码率: per platform (title), packets in each hour of the day and the total; the
     * service adds a condition on errorCodePLC (the PLC error code, named so by the subquery) to
     * count the read ones.
     */
    @Select("SELECT sorter_id AS title, " + HOUR_COLUMNS
            + " FROM (SELECT r.*, r.error_code_plc AS errorCodePLC FROM tt_packet_off_info_report r) t"
            + " ${ew.customSqlSegment}"
            + " GROUP BY sorter_id ORDER BY sorter_id")
    List<Map<String, Object>> formByReadRateTime(@Param(Constants.WRAPPER) Wrapper<TtPacketOffInfoReport> wrapper);

    /**
     * 流向统计: packets (total) per destination (road slot and its name).
     */
    @Select("SELECT road_slot AS desCode, road_slot_name AS desName, count(id) AS total"
            + " FROM tt_packet_off_info_report ${ew.customSqlSegment}"
            + " GROUP BY road_slot, road_slot_name ORDER BY road_slot, road_slot_name")
    List<Map<String, Object>> formByDesCode(@Param(Constants.WRAPPER) Wrapper<TtPacketOffInfoReport> wrapper);

    /**
     * 分时异常统计: per PLC error code (title), packets in each hour of the day and the total.
     */
    @Select("SELECT error_code_plc AS title, " + HOUR_COLUMNS
            + " FROM tt_packet_off_info_report ${ew.customSqlSegment}"
            + " GROUP BY error_code_plc ORDER BY error_code_plc")
    List<Map<String, Object>> formByErrorCode(@Param(Constants.WRAPPER) Wrapper<TtPacketOffInfoReport> wrapper);

    /**
     * 分时格口统计: per dropped slot (title), packets in each hour of the day and the total.
     */
    @Select("SELECT dropped_slot AS title, " + HOUR_COLUMNS
            + " FROM tt_packet_off_info_report ${ew.customSqlSegment}"
            + " GROUP BY dropped_slot ORDER BY dropped_slot")
    List<Map<String, Object>> formBySlot(@Param(Constants.WRAPPER) Wrapper<TtPacketOffInfoReport> wrapper);

    /**
     * Runs the given statement as it is; the service lets only reading statements through.
     */
    @Select("${sql}")
    List<Map<String, Object>> execute(@Param("sql") String sql);
}
