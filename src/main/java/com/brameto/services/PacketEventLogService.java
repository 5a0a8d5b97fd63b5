/*
 * Records each parcel event on the sorter path (scan, slot lookup, PLC reply, OBR scan, drop) in
 * two places: a structured log line and a TtPacketEventLog record placed on a bounded in-memory
 * queue. The six- and eight-argument logEvent overloads both lead into the seven-argument one.
 * That method enriches the extra info with the non-null arguments and with the outside caller's
 * class, method and line, then logs the event by type and offers the record to the queue. Whatever
 * consumes the records reaches the queue through getEventQueue. Failures are logged and swallowed,
 * so callers never see an exception.
 */
package com.brameto.services;

import com.alibaba.fastjson.JSON;
import com.brameto.databases.entity.TtPacketEventLog;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * 邮件事件日志记录服务
 * <p>
 * 使用异步队列记录邮件在各个关键节点的事件，用于追踪邮件事件链路
 * 所有字段和extraInfo信息都写入事件记录
 *
 */
@Service
public class PacketEventLogService {
    private static final Logger log = LoggerFactory.getLogger(PacketEventLogService.class);
    
    /** 事件类型：上件扫描 */
    public static final String EVENT_TYPE_SCAN_PLAT = "SCAN_PLAT";
    /** 事件类型：获取格口 */
    public static final String EVENT_TYPE_GET_SLOTS = "GET_SLOTS";
    /** 事件类型：PLC灰度仪回复 */
    public static final String EVENT_TYPE_PLC_PACKET_ON = "PLC_PACKET_ON";
    /** 事件类型：OBR扫描 */
    public static final String EVENT_TYPE_OBR_SCAN = "OBR_SCAN";
    /** 事件类型：落格 */
    public static final String EVENT_TYPE_PACKET_OFF = "PACKET_OFF";
    
    /** 事件队列 */
    private final BlockingQueue<TtPacketEventLog> eventQueue = new LinkedBlockingQueue<>(10000);
    
    public PacketEventLogService() {
    }
    
    /**
     * 记录事件到队列
     * <p>
     * 将事件放入队列，所有有效字段和extraInfo都写入事件记录
     * <p>
     * 自动从调用栈和方法参数中获取信息并添加到extraInfo中
     *
     * @param barcode  邮件条码
     * @param eventType 事件类型
     * @param eventDesc 事件描述
     * @param sorterId 分拣机ID（可选）
     * @param carId    车厢ID（可选）
     * @param plcId    灰度仪ID（可选）
     * @param extraInfo 额外信息（可选），包含所有需要记录的额外字段
     */
    public void logEvent(String barcode, String eventType, String eventDesc, 
                        String sorterId, Integer carId, String plcId, 
                        Map<String, Object> extraInfo) {
        // Building the extra info and writing the per-type log line both happen inside this try.
        // An exception from either step therefore ends in an error log, and the record is not
        // queued.
        try {
            // 构建完整的extraInfo（从调用栈和方法参数获取信息）
            Map<String, Object> fullExtraInfo = buildExtraInfo(barcode, eventType, sorterId, carId, plcId, extraInfo);
            
            // 记录关键事件的结构化日志
            logEventInfo(barcode, eventType, eventDesc, sorterId, carId, plcId, fullExtraInfo);
            
            // 构建事件记录对象，动态设置所有字段
            TtPacketEventLog eventLog = TtPacketEventLog.builder()
                    .barcode(barcode)  // 条码
                    .eventType(eventType)  // 事件类型
                    .eventDesc(eventDesc)  // 事件描述
                    .sorterId(sorterId)  // 分拣机ID
                    .carId(carId)  // 车厢ID
                    .plcId(plcId)  // 灰度仪ID
                    .eventTime(new Date())  // 事件发生时间
                    .recordTime(new Date())  // 记录时间
                    .extraInfo(fullExtraInfo != null ? JSON.toJSONString(fullExtraInfo) : null)  // 完整的额外信息（JSON格式）
                    .build();
            
            // 添加到队列，使用非阻塞方式
            boolean offered = eventQueue.offer(eventLog);
            // offer never blocks. When the queue already holds its 10000 records, the new one is
            // discarded here, so producers on the sorting path are not held up by a slow consumer.
            if (!offered) {
                log.warn("[PacketEventLogService] Event queue is full, dropping event: barcode={}, eventType={}", 
                        barcode, eventType);
            }
        } catch (Exception e) {
            // Only the message is logged, not the stack trace, and the exception does not reach
            // the caller.
            log.error("[PacketEventLogService] Failed to log event: barcode={}, eventType={}, error={}", 
                    barcode, eventType, e.getMessage());
        }
    }
    
    /**
     * 构建完整的extraInfo
     * <p>
     * 从调用栈和方法参数中获取信息并添加到extraInfo中
     *
     * @param barcode   邮件条码
     * @param eventType 事件类型
     * @param sorterId  分拣机ID
     * @param carId     车厢ID
     * @param plcId     灰度仪ID
     * @param extraInfo 原有的额外信息
     * @return 完整的extraInfo Map
     */
    private Map<String, Object> buildExtraInfo(String barcode, String eventType, String sorterId, 
                                                Integer carId, String plcId, Map<String, Object> extraInfo) {
        // A new map is built on each call, and the caller's map is only read. Keys are added in
        // three layers, and later layers overwrite earlier ones with the same name.
        Map<String, Object> fullExtraInfo = new HashMap<>();
        
        // 从方法参数中获取信息并添加到extraInfo
        if (barcode != null) {
            // The methodParam_ entries repeat the named arguments inside the JSON. Null arguments
            // are left out rather than stored as null.
            fullExtraInfo.put("methodParam_barcode", barcode);
        }
        if (eventType != null) {
            fullExtraInfo.put("methodParam_eventType", eventType);
        }
        if (sorterId != null) {
            fullExtraInfo.put("methodParam_sorterId", sorterId);
        }
        if (carId != null) {
            fullExtraInfo.put("methodParam_carId", carId);
        }
        if (plcId != null) {
            fullExtraInfo.put("methodParam_plcId", plcId);
        }
        
        // 从调用栈中获取信息
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        // 栈帧0是getStackTrace，栈帧1是buildExtraInfo，栈帧2是logEvent，栈帧3是logEvent的调用者
        if (stackTrace.length > 3) {
            // From index 3, frames of this class (the six- or eight-argument overload forwarding to
            // the seven-argument logEvent) are passed over to reach the outside caller.
            int callerIndex = 3;
            // The bound length - 1 keeps the index valid. If every remaining frame belonged to
            // this class, the last frame would be taken as the caller.
            while (callerIndex < stackTrace.length - 1 && stackTrace[callerIndex].getClassName().equals(PacketEventLogService.class.getName())) {
                callerIndex++;
            }
            // For a direct seven-argument call this is index 3. For the six- or eight-argument
            // overload it is index 4, because that overload's own frame sits at 3 and is skipped.
            StackTraceElement caller = stackTrace[callerIndex]; // 实际调用logEvent的地方
            if (caller != null) {
                String className = caller.getClassName();
                String methodName = caller.getMethodName();
                // getLineNumber returns a negative value when line information is unavailable, and
                // that value is stored as it is.
                int lineNumber = caller.getLineNumber();
                
                // 提取类名（去掉包名）
                if (className.contains(".")) {
                    // Keeps only the simple name; for example "com.brameto.x.Foo" becomes "Foo". A
                    // nested class keeps its "$", as in "Outer$Inner".
                    className = className.substring(className.lastIndexOf(".") + 1);
                }
                
                // The caller_ keys are written before the caller's extraInfo is merged, so a
                // caller key with the same name replaces them.
                fullExtraInfo.put("caller_class", className);
                fullExtraInfo.put("caller_method", methodName);
                fullExtraInfo.put("caller_line", lineNumber);
            }
        }
        
        // 合并原有的extraInfo
        if (extraInfo != null && !extraInfo.isEmpty()) {
            // Merged last. For example, passing extraInfo containing "methodParam_barcode" would
            // override the argument value stored under that key.
            fullExtraInfo.putAll(extraInfo);
        }
        
        // The map is never null. With no extraInfo it still carries the non-null arguments and the
        // caller_ keys.
        return fullExtraInfo;
    }
    
    /**
     * 记录事件到队列（附带调用方法的参数）
     * <p>
     * 将调用方法的参数值加上callerParam_前缀合并到extraInfo中
     *
     * @param barcode      邮件条码
     * @param eventType    事件类型
     * @param eventDesc    事件描述
     * @param sorterId     分拣机ID（可选）
     * @param carId        车厢ID（可选）
     * @param plcId        灰度仪ID（可选）
     * @param extraInfo    额外信息（可选）
     * @param callerMethodParams 调用方法的参数值Map（可选），key为参数名，value为参数值
     */
    public void logEvent(String barcode, String eventType, String eventDesc, 
                        String sorterId, Integer carId, String plcId, 
                        Map<String, Object> extraInfo, 
                        Map<String, Object> callerMethodParams) {
        // Only the merge happens here; the seven-argument logEvent then builds the final map, so
        // the callerParam_ entries end up alongside the methodParam_ and caller_ keys.
        try {
            // 合并extraInfo和callerMethodParams
            Map<String, Object> mergedExtraInfo = new HashMap<>();
            
            // 先添加原有的extraInfo
            if (extraInfo != null && !extraInfo.isEmpty()) {
                // extraInfo is copied first, so the prefixed caller parameters win. For example,
                // extraInfo {"callerParam_id":1} together with callerMethodParams {"id":2} stores
                // 2.
                mergedExtraInfo.putAll(extraInfo);
            }
            
            // 添加调用方法的参数值
            if (callerMethodParams != null && !callerMethodParams.isEmpty()) {
                for (Map.Entry<String, Object> entry : callerMethodParams.entrySet()) {
                    // Because of the prefix, a caller parameter named turnNumber is stored as
                    // callerParam_turnNumber. It is not the turnNumber key that logEventInfo
                    // reads.
                    mergedExtraInfo.put("callerParam_" + entry.getKey(), entry.getValue());
                }
            }
            
            // 调用主方法
            logEvent(barcode, eventType, eventDesc, sorterId, carId, plcId, mergedExtraInfo);
        } catch (Exception e) {
            // The inner logEvent catches its own failures, so this catch covers the merge step in
            // this method.
            log.error("[PacketEventLogService] Failed to log event with caller params: barcode={}, eventType={}, error={}", 
                    barcode, eventType, e.getMessage());
        }
    }
    
    /**
     * 记录关键事件信息（结构化日志）
     *
     * @param barcode   邮件条码
     * @param eventType 事件类型
     * @param eventDesc 事件描述
     * @param sorterId  分拣机ID
     * @param carId     车厢ID
     * @param plcId     灰度仪ID
     * @param extraInfo 额外信息
     */
    private void logEventInfo(String barcode, String eventType, String eventDesc, 
                              String sorterId, Integer carId, String plcId, 
                              Map<String, Object> extraInfo) {
        // A switch on a String calls hashCode on it, so a null eventType throws here and
        // logEvent's catch handles it. Any type not listed falls through to the default line.
        switch (eventType) {
            case EVENT_TYPE_SCAN_PLAT:
                // 上件扫描 - 记录邮件ID和工号
                log.info("[关键节点] 上件扫描, barcode={}, sorterId={}, workerNo={}", 
                        barcode, sorterId, extraInfo != null ? extraInfo.get("workerNo") : null);
                break;
                
            case EVENT_TYPE_GET_SLOTS:
                // 获取格口 - 记录条码、车厢、格口结果
                Object slots = extraInfo != null ? extraInfo.get("slots") : null;
                // These Integer casts throw ClassCastException if a caller stored a Long or a
                // String under slotsCount or errorCode. The event is then neither logged here nor
                // queued.
                Integer slotsCount = extraInfo != null ? (Integer) extraInfo.get("slotsCount") : null;
                Integer errorCode = extraInfo != null ? (Integer) extraInfo.get("errorCode") : null;
                log.info("[关键节点] 获取格口, barcode={}, carId={}, sorterId={}, slots={}, slotsCount={}, errorCode={}", 
                        barcode, carId, sorterId, slots, slotsCount, errorCode);
                break;
                
            // This branch uses only the arguments; it reads nothing from extraInfo.
            case EVENT_TYPE_PLC_PACKET_ON:
                // PLC灰度仪回复(01 02 03) - 记录邮件信息和灰度仪号
                log.info("[关键节点] PLC灰度仪回复(01 02 03), barcode={}, carId={}, sorterId={}, plcId={}", 
                        barcode, carId, sorterId, plcId);
                break;
                
            case EVENT_TYPE_OBR_SCAN:
                // OBR扫描(01 02 06) - 记录邮件信息、灰度仪号和圈号
                Integer turnNumber = extraInfo != null ? (Integer) extraInfo.get("turnNumber") : null;
                // turnNumber is taken from extraInfo, not from an argument.
                log.info("[关键节点] OBR扫描(01 02 06), barcode={}, carId={}, sorterId={}, plcId={}, turnNumber={}", 
                        barcode, carId, sorterId, plcId, turnNumber);
                break;
                
            case EVENT_TYPE_PACKET_OFF:
                // 落格(01 02 08) - 记录邮件信息、灰度仪号、格口号和errorCode
                Integer droppedSlotId = extraInfo != null ? (Integer) extraInfo.get("droppedSlotId") : null;
                // PACKET_OFF reads droppedErrorCode, not errorCode, and shares the turnNumber key
                // with OBR_SCAN. The errorCode label in the log line shows the droppedErrorCode
                // value.
                Integer droppedErrorCode = extraInfo != null ? (Integer) extraInfo.get("droppedErrorCode") : null;
                Integer offTurnNumber = extraInfo != null ? (Integer) extraInfo.get("turnNumber") : null;
                log.info("[关键节点] 落格(01 02 08), barcode={}, carId={}, sorterId={}, plcId={}, droppedSlotId={}, errorCode={}, turnNumber={}", 
                        barcode, carId, sorterId, plcId, droppedSlotId, droppedErrorCode, offTurnNumber);
                break;
                
            // Only the default branch prints eventDesc; each named type prints its own fixed label
            // instead.
            default:
                // 其他事件使用原始格式
                log.info("[关键节点] {}, barcode={}, carId={}, sorterId={}, plcId={}", 
                        eventDesc, barcode, carId, sorterId, plcId);
                break;
        }
    }
    
    /**
     * 记录事件到队列（简化版本，无额外信息）
     *
     * @param barcode  邮件条码
     * @param eventType 事件类型
     * @param eventDesc 事件描述
     * @param sorterId 分拣机ID（可选）
     * @param carId    车厢ID（可选）
     * @param plcId    灰度仪ID（可选）
     */
    public void logEvent(String barcode, String eventType, String eventDesc, 
                        String sorterId, Integer carId, String plcId) {
        // Passes null extraInfo. buildExtraInfo still adds the methodParam_ and caller_ entries,
        // and this frame is skipped when the caller is located.
        logEvent(barcode, eventType, eventDesc, sorterId, carId, plcId, null);
    }
    
    /**
     * 获取事件队列
     *
     * @return 事件队列
     */
    public BlockingQueue<TtPacketEventLog> getEventQueue() {
        // Returns the live queue, so whoever takes from it removes records for every other reader.
        return eventQueue;
    }
    
    /**
     * 获取队列大小
     *
     * @return 队列大小
     */
    public int getQueueSize() {
        // The size is a point-in-time count that producers and consumers may change immediately
        // after it is read.
        return eventQueue.size();
    }
}
