/*
 * Saves one row per sorted parcel from a SortInfo, marks or deletes stored rows, and builds
 * grouped report rows from them. Most report methods turn a map of named ParamDTO filters into a
 * MyBatis-Plus QueryWrapper through getQueryWrapperFromParams and pass it to a mapper query.
 * Several first call checkDefaultValueForMap, so a missing packetOffTime filter becomes today's
 * range. Some then reshape the returned maps in Java into per-hour efficiency, exception totals,
 * per-minute windows, read-rate percentages or shares of the total. Trash type rows supply
 * exception codes and descriptions, and execute runs a caller's SQL text only after text checks.
 */
package com.brameto.databases.service.impl;

import cn.hutool.core.util.StrUtil;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.toolkit.Wrappers;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.google.gson.reflect.TypeToken;
import com.brameto.common.data.DateDTO;
import com.brameto.common.data.ParamDTO;
import com.brameto.common.time.RecordTime;
import com.brameto.common.util.CommonUtil;
import com.brameto.common.util.TimeUtil;
import com.brameto.databases.entity.TtPacketOffInfoReport;
import com.brameto.databases.entity.TtTrashType;
import com.brameto.databases.mapper.TtPacketOffInfoReportMapper;
import com.brameto.databases.mapper.TtTrashTypeMapper;
import com.brameto.databases.service.ITtPacketOffInfoReportService;
import com.brameto.services.beans.SortInfo;
import com.brameto.services.params.SortConfig;

import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.springframework.stereotype.Service;

/**
 * <p>
 * 包裹分拣信息总表 服务实现类
 * </p>
 */
@Service
public class TtPacketOffInfoReportServiceImpl extends ServiceImpl<TtPacketOffInfoReportMapper, TtPacketOffInfoReport> implements ITtPacketOffInfoReportService {

    /**
     * Reads the exception code and description rows that formByPlat turns into extra count columns
     * and formByGeneralRate uses as labels.
     */
    private final TtTrashTypeMapper trashTypeMapper;
    /**
     * Supplies the area stored on each saved row, with "0" passed to doNullData as the default.
     */
    private final SortConfig sortConfig;

    public TtPacketOffInfoReportServiceImpl(final TtTrashTypeMapper trashTypeMapper, final SortConfig sortConfig) {
        this.trashTypeMapper = trashTypeMapper;
        this.sortConfig = sortConfig;
    }

    @Override
    public boolean deleteRecord(Timestamp recordTime) {
        // Deletes rows whose recordTime is at or before the given time, at most 10000 per call
        // because of the appended limit, so clearing a large backlog takes repeated calls.
        return remove(
                Wrappers.<TtPacketOffInfoReport>lambdaUpdate()
                        .le(TtPacketOffInfoReport::getRecordTime, recordTime)
                        .last("limit 10000")
        );
    }

    @RecordTime
    @Override
    public boolean saveBySortInfo(SortInfo sortInfo) {
        // Copies one SortInfo into a new row; string fields go through CommonUtil.doNullData with
        // the default "none". The slot list is joined with commas, so slots 3 and 7 become "3,7".
        // expiredFlag starts at 0 and recordTime is the moment of saving, which is the value
        // deleteRecord compares against.
        return save(TtPacketOffInfoReport.builder()
                .barcode(CommonUtil.doNullData(sortInfo.getBarcode(), "none"))
                .sorterId(CommonUtil.doNullData(sortInfo.getSorterId(), "none"))
                .serverSlots(CommonUtil.doNullData(StrUtil.join(",",sortInfo.getSlotsList()), "none"))
                .droppedSlot(sortInfo.getDroppedSlotId())
                .boxCode(CommonUtil.doNullData(sortInfo.getBoxCode(), "none"))
                .obrNo(sortInfo.getObr())
                .errorCodeSvr(sortInfo.getErrorCodeSVR())
                .errorCodePlc(sortInfo.getErrorCodePLC())
                .scannedTime(sortInfo.getPacketOnTime())
                .packetOffTime(sortInfo.getPacketOffTime())
                .roadSlot(CommonUtil.doNullData(sortInfo.getRoadSlot(), "none"))
                .roadSlotName(CommonUtil.doNullData(sortInfo.getRoadSlotName(), "none"))
                .expiredFlag(0)
                .recordTime(new Date())
                .area(CommonUtil.doNullData(sortConfig.getArea(), "0"))
                .imgUuid(sortInfo.getImgUuid())
                .build()
        );
    }

    @Override
    public boolean updateBarcodeInfoExpired(String barcode) {
        // Sets expiredFlag to 1 on every row with this barcode, and formByGeneralRate then leaves
        // those rows out because it keeps only expired_flag = 0.
        return update(Wrappers.<TtPacketOffInfoReport>lambdaUpdate().set(TtPacketOffInfoReport::getExpiredFlag, 1).eq(TtPacketOffInfoReport::getBarcode, barcode));
    }

    @Override
    public List<Map<String, Object>> formBySlotPackCount(Map<String, ParamDTO> maps) {
        // Filters pass straight through, with no default time range added.
        return baseMapper.formBySlotPackCount(getQueryWrapperFromParams(maps));
    }

    @Override
    public List<Map<String, Object>> formBySlotCount(Map<String, ParamDTO> maps) {
        return baseMapper.formBySlotCount(getQueryWrapperFromParams(maps));
    }

    @Override
    public List<Map<String, Object>> formByPlat(Map<String, ParamDTO> maps) {
        // Builds the select list by hand. Per sorter, unusual counts rows whose PLC code is not
        // '0', readRate is the percent of rows whose code is not '3', and trashRate is the percent
        // whose code is not '0', both rounded to two decimals.
        QueryWrapper<TtPacketOffInfoReport> wrapper = getQueryWrapperFromParams(maps);
        StringBuilder columns = new StringBuilder();
        columns.append("(case sorter_id when sorter_id then sorter_id ELSE '合计' END ) AS platId,");
        columns.append("count( CASE WHEN error_code_plc !='0' THEN '-1' END ) as unusual,");
        columns.append("round( count( CASE WHEN error_code_plc !='3' THEN '-2' END ) * 100 / count( id ), 2) AS readRate,");
        columns.append("round( count( CASE WHEN error_code_plc !='0' THEN '-3' END ) * 100 / count( id ), 2) AS trashRate,");
        // Adds one count column per trash type, named by its description, so the result's columns
        // change with the contents of that table.
        List<TtTrashType> trashList = trashTypeMapper.selectList(null);
        if (trashList != null){
            trashList.forEach((trashType)->{
                columns.append("count( CASE error_code_plc WHEN '").append(trashType.getExceptionCode())
                        .append("' THEN '").append(trashType.getExceptionCode()).append("' END ) AS '")
                        .append(trashType.getExceptionDesc()).append("',");
            });
        }
        // total goes last because every earlier piece ends with a comma.
        columns.append("count( id ) AS total");
        wrapper.select(columns.toString());
        // WITH ROLLUP appends a summary row over all sorters; its sorter_id is null, and the case
        // expression above labels it with the literal instead.
        wrapper.groupBy(" sorter_id WITH ROLLUP");
        List<Map<String, Object>> result = baseMapper.formByPlat(wrapper);
        if (!result.isEmpty()){
            ParamDTO dto = maps.get("recordTime");
            // Efficiency needs a type 2 recordTime range; without one every row gets "0/h" and the
            // method returns early.
            if (dto == null || dto.getType() != 2 || dto.getValue() == null){
                result.forEach(item->{
                    item.put("efficiency","0/h");
                });
                return result;
            }
            // The value is serialized and parsed back with Gson, so either a JSON-style map or a
            // DateDTO ends up as a DateDTO.
            DateDTO dateBean = CommonUtil.getGson().fromJson(CommonUtil.getGson().toJson(dto.getValue()), new TypeToken<DateDTO>() {}.getType());
            if (dateBean == null || dateBean.getBeginDate() == null || dateBean.getEndDate() == null){
                result.forEach(item->{
                    item.put("efficiency","0/h");
                });
                return result;
            }
            int hours;

            try {
                SimpleDateFormat simpleFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Date fromDate = simpleFormat.parse(dateBean.getBeginDate());
                Date toDate = simpleFormat.parse(dateBean.getEndDate());
                long from = fromDate.getTime();
                long to = toDate.getTime();
                // Whole hours in the range, rounded half up: 2 h 30 min gives 2 with a remainder
                // of 1,800,000 ms, so 3, while 2 h 29 min stays 2.
                hours = (int) ((to - from)/(1000 * 60 * 60));
                int remainder=(int) ((to - from)%(1000 * 60 * 60 ));
                // round up when the remainder is at least half an hour
                if (remainder >= 30 * 60 * 1000){
                    hours++;
                }
                // A range under half an hour would give 0 and a division by zero below, so it
                // counts as one hour.
                if (hours == 0){
                    hours =1;
                }
            }catch (Exception e){
                // When the dates cannot be parsed, the huge divisor makes any nonzero total round
                // to 0, which the floor below then reports as 1.
                hours=1000000;
            }

            int finalHours = hours;
            result.forEach(item->{
                // Each row's total, the rollup row included, is divided by the hours and rounded;
                // for example, 250 parcels over 3 hours is 83.33, stored as "83/小时".
                double count = Double.parseDouble(item.get("total").toString());
                double speed = count / finalHours;
                int nspeed = (int)Math.round(speed);
                // A positive rate that rounds to 0 is reported as 1, so only a zero total shows 0.
                if (nspeed <= 0){
                    if (speed==0){
                        nspeed=0;
                    }else {
                        nspeed=1;
                    }
                }
                item.put("efficiency", String.valueOf( nspeed)+"/小时");

            });
        }
        return result;
    }

    @Override
    public List<Map<String, Object>> formByLineSlotCount(Map<String, ParamDTO> maps) {
        return baseMapper.formByLineSlotCount(getQueryWrapperFromParams(maps));
    }

    @Override
    public List<Map<String, Object>> formByReadRate(Map<String, ParamDTO> maps) {
        return baseMapper.formByReadRate(getQueryWrapperFromParams(maps));
    }

    @Override
    public List<Map<String, Object>> formBySortGeneral(Map<String, ParamDTO> maps) {
        return baseMapper.formBySortGeneral(getQueryWrapperFromParams(maps));
    }

    @Override
    public List<Map<String, Object>> formByEfficiencyPlat(Map<String, ParamDTO> maps) {
        // Fills in today's packetOffTime range when the caller gave none.
        maps = checkDefaultValueForMap(maps);
        return baseMapper.formByEfficiencyPlat(getQueryWrapperFromParams(maps));
    }

    @Override
    public List<Map<String, Object>> formByGeneralRate(Map<String, ParamDTO> maps) {
        QueryWrapper<TtPacketOffInfoReport> wrapper = getQueryWrapperFromParams(maps);
        // Expired rows are left out of this report only.
        wrapper.eq("expired_flag",0);
        List<Map<String, Object>> result = baseMapper.formByGeneralRate(wrapper);
        List<TtTrashType> trashList = trashTypeMapper.selectList(null);
        int count = 0,itemCount;
        double rate = 0.0,itemRate;
        Map<String, String> errorCodeList = new HashMap<>();
        // Lookup from code to description, keyed by the code's string form to match errorCodePLC
        // read as text.
        trashList.forEach((item)->{
            errorCodeList.put(item.getExceptionCode().toString(),item.getExceptionDesc());
        });
        for (Map<String, Object> item:result) {
            String errorCode = item.get("errorCodePLC").toString();
            item.put("exceptionDesc",errorCodeList.getOrDefault(errorCode,"none"));
            itemCount = Integer.parseInt(item.get("count").toString());
            itemRate = Double.parseDouble(item.get("percent").toString());
            // Code "0" is left out of the sums, so the appended row totals only the exception
            // codes. Rows 0:90, 3:6 and 7:4 with percents 90, 6 and 4 give count 10 and percent
            // "10.00". The percent is the sum of the row percents.
            if (!errorCode.equals("0")){
                count += itemCount;
                rate += itemRate;
            }
        }
        // Summary row added at the end, with the same literal label as both code and description.
        Map<String, Object> lastItem = new HashMap<>();
        lastItem.put("errorCodePLC", "异常总量");
        lastItem.put("exceptionDesc", "异常总量");
        lastItem.put("count", count);
        lastItem.put("percent", String.format("%.2f", rate));
        result.add(lastItem);
        return result;
    }

    @Override
    public List<Map<String, Object>> formByMaxSortTime(Map<String, ParamDTO> maps) {
        if (maps == null){
            maps = new HashMap<>();
        }
        // Window length in minutes, 15 by default; the "period" key is removed so it never becomes
        // a column filter.
        int period = 15;
        String columnPeriod = "period";
        if (maps.containsKey(columnPeriod)){
            period = Integer.parseInt(maps.get(columnPeriod).getValue().toString());
            maps.remove(columnPeriod);
        }
        String columnSearchTime = "packetOffTime";//分拣时间

        // A missing or null packetOffTime becomes today's 00:00:00 to 23:59:59. Otherwise the
        // value is converted in place to a DateDTO, so the later cast to DateDTO holds in both
        // branches.
        if (!maps.containsKey(columnSearchTime) || maps.get(columnSearchTime).getValue() == null){
            DateFormat formatB = new SimpleDateFormat("yyyy-MM-dd 00:00:00");
            DateFormat formatE = new SimpleDateFormat("yyyy-MM-dd 23:59:59");
            maps.put(columnSearchTime, new ParamDTO(2,new DateDTO(formatB.format(new Date()),formatE.format(new Date()))));
        }else {
            ParamDTO paramBean = maps.get(columnSearchTime);
            if (paramBean.getValue() != null){
                DateDTO dateBean = CommonUtil.getGson().
                        fromJson(CommonUtil.getGson().toJson(paramBean.getValue()), new TypeToken<DateDTO>() {
                        }.getType());
                paramBean.setValue(dateBean);
            }
        }
        List<Map<String, Object>> result = baseMapper.formByMaxSortTime(getQueryWrapperFromParams(maps));
        // A null result is returned as is; an empty list still produces every window with a count
        // of 0.
        if (result == null){
            return result;
        }
        DateDTO bean = (DateDTO) maps.get(columnSearchTime).getValue();

        // Used as a minute count: ranges above 1440 return null, and the loop makes one window per
        // minute, about 1439 for the default day.
        long totalMinutes = TimeUtil.getTimeDifference(bean.getBeginDate(),bean.getEndDate());
        if (totalMinutes > 60*24){
            return null;
        }
        try {
            List<Map<String, Object>> data = new ArrayList<>();
            DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date beginTime = format.parse(bean.getBeginDate());
            Calendar calendar = Calendar.getInstance();
            // Window i starts i minutes after the begin time and lasts period minutes, so windows
            // overlap: with period 15, 08:00–08:15 then 08:01–08:16. Each result row whose
            // "secound" time is in [start, end) adds its num.
            for(int i=0;i < totalMinutes;i++){
                calendar.setTime(beginTime);
                calendar.add(Calendar.MINUTE,i);
                Date dateBegin = calendar.getTime();
                calendar.add(Calendar.MINUTE,period);
                Date dateEnd = calendar.getTime();
                int num = 0;
                for (Map<String, Object> rowData : result) {
                    Date nowDate = format.parse(rowData.get("secound").toString());
                    if ((nowDate.after(dateBegin) || nowDate.equals(dateBegin)) && nowDate.before(dateEnd)){
                        num += Integer.parseInt(rowData.get("num").toString());
                    }
                }
                Map<String, Object> dataRow = new HashMap<>();
                dataRow.put("timeBegin",format.format(dateBegin));
                dataRow.put("timeEnd",format.format(dateEnd));
                dataRow.put("barcodeNum",String.valueOf(num));
                data.add(dataRow);
            }
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public List<Map<String, Object>> formByReadRateTime(Map<String, ParamDTO> maps) {
        maps = checkDefaultValueForMap(maps);
        QueryWrapper<TtPacketOffInfoReport> wrapper = getQueryWrapperFromParams(maps);
        List<Map<String, Object>> allData = baseMapper.formByReadRateTime(wrapper);
        if (allData != null && !allData.isEmpty()){
            // The same wrapper is queried again with one more condition, so readData holds counts
            // without code 3, keyed by title to match the rows of allData.
            wrapper.ne("errorCodePLC",3);
            List<Map<String, Object>> readData = baseMapper.formByReadRateTime(wrapper);
            Map<String,Map<String, Object>> readMap = new HashMap<>();
            if (readData != null && !readData.isEmpty()) {
                for (Map<String, Object> map : readData) {
                    readMap.put(map.get("title").toString(), map);
                }
            }
            DecimalFormat decimalFormat = new DecimalFormat("#0.00");
            double all,read;
            String rate;
            // Every cell except title is replaced in place by read/all as a percentage with two
            // decimals, so 45 of 50 gives "90.00%". A zero total gives "-", and a title missing
            // from readMap counts as 0 read.
            for (Map<String, Object> row : allData){
                String platId = row.get("title").toString();
                for (String column : row.keySet()) {
                    if (column.equals("title")) continue;
                    all = Double.parseDouble(row.get(column).toString());
                    if (readMap.get(platId) != null){
                        read = Double.parseDouble(readMap.get(platId).get(column).toString());
                    }else {
                        read = 0;
                    }
                    if (all == 0){
                        rate = "-";
                    }else {
                        rate = decimalFormat.format(read / all * 100) + "%";
                    }
                    row.replace(column, rate);
                }
            }
        }
        return allData;
    }

    @Override
    public List<Map<String, Object>> formByDesCode(Map<String, ParamDTO> maps) {
        List<Map<String, Object>> result = baseMapper.formByDesCode(getQueryWrapperFromParams(maps));
        if (result == null || result.isEmpty()){
            return  result;
        }
        try {
            // The first pass sums all totals and the second writes each row's share, so totals 30
            // and 70 give "30.00%" and "70.00%". If a parse fails, rows already handled keep their
            // rate and the rest have none.
            int total = 0;
            for (Map<String, Object> data: result){
                total += Integer.parseInt(data.get("total").toString());
            }
            for (Map<String, Object> data: result){
                String strSum = data.get("total").toString();
                double dRate = 0;
                if (total > 0){
                    dRate = Double.parseDouble(strSum) / total;
                }
                data.put("rate", String.format("%.2f", dRate*100) + "%");
            }

        } catch (Exception ignored) {
        }
        return result;
    }

    @Override
    public List<Map<String, Object>> formByErrorCode(Map<String, ParamDTO> maps) {
        maps = checkDefaultValueForMap(maps);
        return  baseMapper.formByErrorCode(getQueryWrapperFromParams(maps));
    }

    @Override
    public List<Map<String, Object>> formBySlot(Map<String, ParamDTO> maps) {
        // Defaults to today's range like formByErrorCode.
        maps = checkDefaultValueForMap(maps);
        return baseMapper.formBySlot(getQueryWrapperFromParams(maps));
    }

    /**
     * Adds today's range only when the key is absent. A key present with a null value is kept, and
     * getQueryWrapperFromParams skips it, so that request has no time filter. The caller's map is
     * changed in place unless it was null.
     */
    protected Map<String, ParamDTO> checkDefaultValueForMap(Map<String, ParamDTO> maps){
        if (maps == null){
            maps = new HashMap<>();
        }
        String time = "packetOffTime";
        if (!maps.containsKey(time)){
            DateFormat formatB = new SimpleDateFormat("yyyy-MM-dd 00:00:00");
            DateFormat formatE = new SimpleDateFormat("yyyy-MM-dd 23:59:59");
            maps.put(time, new ParamDTO(2,new DateDTO(formatB.format(new Date()),formatE.format(new Date()))));
        }
        return maps;
    }

    /**
     * Each entry becomes an AND condition on the key in snake case, so packetOffTime filters
     * packet_off_time. Type 0 gives equality, or IN when the text has commas ("A,B" gives
     * in('A','B')), and blank text is skipped. Types 1 and 3 give IN over a collection's elements
     * or the single value. Type 2 gives a range with an inclusive begin and an exclusive end, each
     * bound optional. Null values and other types add nothing.
     */
    protected QueryWrapper<TtPacketOffInfoReport> getQueryWrapperFromParams(Map<String, ParamDTO> maps){
        QueryWrapper<TtPacketOffInfoReport> wrapper = new QueryWrapper<>();
        if (maps != null){
            maps.forEach((key,paramDTO)->{
                if (paramDTO.getValue() != null){
                    switch (paramDTO.getType()){
                        case 0 : {
                            if (StrUtil.isNotBlank(paramDTO.getValue().toString())){
                                String value = paramDTO.getValue().toString();
                                if (value.contains(",")){
                                    wrapper.in(StrUtil.toUnderlineCase(key),value.split(","));
                                }else {
                                    wrapper.eq(StrUtil.toUnderlineCase(key), paramDTO.getValue());
                                }
                            }
                            break;
                        }
                        case 1:
                        case 3:{
                            wrapper.in(StrUtil.toUnderlineCase(key),
                                    paramDTO.getValue() instanceof Collection<?> list ? list.toArray() : new Object[]{paramDTO.getValue()});
                            break;
                        }
                        case 2:{
                            DateDTO dateBean = CommonUtil.getGson().fromJson(CommonUtil.getGson().toJson(paramDTO.getValue()), new TypeToken<DateDTO>(){}.getType());
                            if (dateBean != null){
                                wrapper.ge(dateBean.getBeginDate() != null,StrUtil.toUnderlineCase(key),dateBean.getBeginDate())
                                        .lt(dateBean.getEndDate() != null,StrUtil.toUnderlineCase(key),dateBean.getEndDate());
                            }
                            break;
                        }
                    }
                }
            });
        }

        return wrapper;
    }

    @Override
    public List<Map<String, Object>> execute(String sql) {
        // After the prefix check, the statement is also refused if its lowercased text contains
        // any of these words anywhere, even inside a name. A column such as updated_at contains
        // "update", for example. Refusal is a null return.
        String[] keywords = {"master","truncate","insert","delete","update","declare","alter","drop"};
        // Locale.ROOT keeps the lowercasing the same whatever the default locale is.
        String lowerSql = sql.toLowerCase(Locale.ROOT);
        // Only a statement that reads runs here; any other, such as create, grant or rename, is refused.
        if (!lowerSql.trim().matches("(?s)(select|show|desc|describe|explain|with)\\b.*")) {
            return null;
        }
        for (String keyword:keywords) {
            if (lowerSql.contains(keyword)){
                return null;
            }
        }
        return baseMapper.execute(sql);
    }
}
