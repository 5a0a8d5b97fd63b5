/*
 * Builds the binary frames sent to the upper-layer device. Each public create method sizes a
 * payload array and writes its fields in a fixed order through the buildByteBuffer overloads.
 * Those overloads copy bytes at a running index and return the next index. buildFinalBuffer then
 * wraps the payload as header, one command byte, payload and end marker. Most payloads end with an
 * 8-byte millisecond timestamp from createSystemTimeToBuffer and a trailing byte of 1. The class
 * keeps no state; every method is static and builds a fresh array on each call.
 */
package com.brameto.services.msg;

import com.brameto.common.socket.common.utils.FrameUtil;
import com.brameto.services.beans.SortInfo;
import com.brameto.services.params.MachineParams;
import com.brameto.services.params.SortCommonDefines;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 与上层通讯报文准备
 */
public class FrameMsgService {
    private static final Logger log = LoggerFactory.getLogger(FrameMsgService.class);

    /**
     * 组装数据 填充数据
     *
     * @param buffer 发送的字节缓存
     * @param index  位置
     * @param len    长度
     * @param dat    数据（报文内容）
     * @return int
     */
    private static int buildByteBuffer(byte[] buffer, int index, int len, Object dat) {
        // Holds the encoded bytes for this field; its length decides how far the returned index
        // advances.
        byte[] temBuffer;
        switch (len) {
            case 1:
                //判断输入数据类型
                if (dat instanceof Integer) {
                    // An Integer is narrowed to its low 8 bits, so 300 is written as 44 and -1 as
                    // 0xFF.
                    temBuffer = new byte[]{(byte) ((int) dat)};
                } else {
                    // Any other value must unbox as a Byte for this cast to succeed; other boxed
                    // types throw ClassCastException to the caller.
                    temBuffer = new byte[]{(byte) dat};
                }
                break;
            case 2:
                byte[] buf = new byte[2];
                try {
                    // Writes the int through FrameUtil's big-endian short setter into positions 0
                    // and 1, so the value must be an Integer.
                    FrameUtil.setShortBigEndian(0, (int) dat, buf);
                } catch (Exception e) {
                    // A failure is only logged: the two bytes stay zero and the index still
                    // advances by 2, which keeps later fields at their offsets.
                    e.printStackTrace();
                    log.error("setShortBigEndian{}", e);
                }
                temBuffer = buf;
                break;
            case 4:
                byte[] bufI = new byte[4];
                FrameUtil.setIntBigEndian(0, (int) dat, bufI);
                temBuffer = bufI;
                break;
            case 8:
                byte[] bufL = new byte[8];
                // Requires a Long; createSystemTimeToBuffer passes the boxed result of
                // System.currentTimeMillis().
                FrameUtil.setLongBigEndian(0, (long) dat, bufL);
                temBuffer = bufL;
                break;
            default:
                // An unsupported length writes nothing and returns the index unchanged.
                temBuffer = new byte[0];
                break;
        }
        // The destination must have room at index for every byte, otherwise arraycopy throws
        // IndexOutOfBoundsException; each caller sizes its array to the exact sum of its field
        // widths.
        System.arraycopy(temBuffer, 0, buffer, index, temBuffer.length);
        index += temBuffer.length;
        return index;
    }

    /**
     * 设置字节数组内容
     *
     * @param buffer 字节缓存数组
     * @param index  当前索引位置
     * @param dat    数据
     * @return int
     */
    private static int buildByteBuffer(byte[] buffer, int index, String dat) {
        //字符串转字节数组
        byte[] temBuffer = dat.getBytes(StandardCharsets.UTF_8);
        // The UTF-8 byte count is what advances the index, and it equals String.length() only for
        // single-byte characters; the barcode builders size their arrays and length byte from
        // length().
        System.arraycopy(temBuffer, 0, buffer, index, temBuffer.length);
        index += temBuffer.length;
        return index;
    }

    /**
     * Copies a ready-made byte array, such as the timestamp or a frame marker, at index and
     * returns the position just after it.
     */
    private static int buildByteBuffer(byte[] buffer, int index, byte[] dat) {
        System.arraycopy(dat, 0, buffer, index, dat.length);
        index += dat.length;
        return index;
    }

    /**
     * 构建最终的字节缓存数组
     *
     * @param command 指令
     * @param buffer  字节缓存
     * @return 最终字节数组
     */
    private static byte[] buildFinalBuffer(byte command, byte[] buffer) {
        // A null payload is treated as empty, giving a frame of only header, command and end
        // marker.
        if (buffer == null) {
            buffer = new byte[0];
        }
        //处理报文：帧头+动作指令+数据+帧尾
        byte[] realBuffer = new byte[buffer.length + 5];
        // The 5 bytes beyond the payload cover the header, the single command byte and the end
        // marker, so REPLY_HEADER and REPLY_END must total 4 bytes for the frame to be filled
        // exactly.
        int index = 0;
        index = buildByteBuffer(realBuffer, index, SortCommonDefines.REPLY_HEADER);
        index = buildByteBuffer(realBuffer, index, new byte[]{command});
        index = buildByteBuffer(realBuffer, index, buffer);
        // The returned index is not kept because the end marker fills the array through its last
        // byte.
        buildByteBuffer(realBuffer, index, SortCommonDefines.REPLY_END);
        return realBuffer;
    }

    /**
     * 获取时间戳
     *
     * @return 时间戳
     */
    public static byte[] createSystemTimeToBuffer() {
        byte[] systemTimeBuffer = new byte[8];
        // Encodes the current epoch milliseconds as 8 bytes through the length-8 branch.
        buildByteBuffer(systemTimeBuffer, 0, 8, System.currentTimeMillis());
        return systemTimeBuffer;
    }

    /**
     * 时间同步
     * 0x11
     *
     * @return 字节数组
     */
    public static byte[] createCheckTimeBuffer() {
        // 9 bytes: 8 for the timestamp plus the fixed byte, giving a 14-byte frame after wrapping.
        byte[] buffer = new byte[9];
        //校对时间  8-Byte
        int posIndex = 0;
        posIndex = buildByteBuffer(buffer, posIndex, createSystemTimeToBuffer());
        //固定值
        posIndex = buildByteBuffer(buffer, posIndex, 1, 1);
        return buildFinalBuffer(SortCommonDefines.COMMAND_0X11_ECHO_TIME_RESPONSE, buffer);
    }

    /**
     * 发送参数
     *
     * @return 字节数组
     */
    public static byte[] createMachineParamsBuffer(MachineParams machineParams) {
        try {
            // 21 bytes: ten one-byte fields, the 2-byte speed, the 8-byte timestamp and the fixed
            // byte (10 + 2 + 8 + 1).
            byte[] buffer = new byte[21];
            int posIndex = 0;
            //分拣循环次数
            posIndex = buildByteBuffer(buffer, posIndex, 1, machineParams.getMaxLoopCircles());
            //扫描次数
            posIndex = buildByteBuffer(buffer, posIndex, 1, machineParams.getMaxScanNumber());
            //清空模块
            posIndex = buildByteBuffer(buffer, posIndex, 1, machineParams.getClearMode());
            //分拣速度
            posIndex = buildByteBuffer(buffer, posIndex, 2, machineParams.getSorterSpeed());
            //起升运行预警时间
            posIndex = buildByteBuffer(buffer, posIndex, 1, machineParams.getStartWarnTime());
            //扫描不到物品循环次数
            posIndex = buildByteBuffer(buffer, posIndex, 1, machineParams.getClearStopTime());
            //碎片物品二次上升
            posIndex = buildByteBuffer(buffer, posIndex, 1, machineParams.getClearStopCircles());
            //无读取
            posIndex = buildByteBuffer(buffer, posIndex, 1, machineParams.getNoreadWarn());
            //存储启动时间
            posIndex = buildByteBuffer(buffer, posIndex, 1, machineParams.getSaveElecTime());
            //皮带运行脉冲周期
            posIndex = buildByteBuffer(buffer, posIndex, 1, machineParams.getPidaiInterval());
            //皮带丢包检测
            posIndex = buildByteBuffer(buffer, posIndex, 1, machineParams.getPidaiCheckTime());

            //时间
            posIndex = buildByteBuffer(buffer, posIndex, createSystemTimeToBuffer());
            //固定值
            posIndex = buildByteBuffer(buffer, posIndex, 1, 1);
            return buildFinalBuffer(SortCommonDefines.COMMAND_0X26_MACHINE_PARAMS_NOTIFY, buffer);
        } catch (Exception ex) {
            // Any exception, for example from a null machineParams or a getter value of a boxed
            // type the one-byte branch cannot cast, is logged and the method returns null, so
            // callers must check for null before sending.
            log.error("[SendMachineParams] Create machine params buffer error: " + ex);
        }
        return null;
    }

    /**
     * 药盘清零(整机)
     *
     * @return 字节数组
     */
    public static byte[] createResetPlatBuffer(int platId) {
        // 10 bytes: 1 for the plate number, 8 for the timestamp and the fixed byte.
        byte[] buffer = new byte[10];
        int posIndex = 0;
        //药盘
        posIndex = buildByteBuffer(buffer, posIndex, 1, platId);
        //时间
        posIndex = buildByteBuffer(buffer, posIndex, createSystemTimeToBuffer());
        //固定值
        posIndex = buildByteBuffer(buffer, posIndex, 1, 1);
        return buildFinalBuffer(SortCommonDefines.COMMAND_0X44_SVR_RESET_PLAT_NOTIFY, buffer);
    }

    /**
     * 格口软锁定
     *
     * @return 字节数组
     */
    public static byte[] createSlotSoftLockBuffer(int slotId) {
        // 12 bytes: 2-byte slot id, 1-byte lock flag, 8-byte timestamp and the fixed byte.
        byte[] buffer = new byte[12];
        int posIndex = 0;
        posIndex = buildByteBuffer(buffer, posIndex, 2, slotId);
        // The flag goes through the one-byte branch, so it must be an Integer or a Byte.
        posIndex = buildByteBuffer(buffer, posIndex, 1, SortCommonDefines.SLOT_SOFT_LOCK_FLAG);
        //时间
        posIndex = buildByteBuffer(buffer, posIndex, createSystemTimeToBuffer());
        //固定值
        posIndex = buildByteBuffer(buffer, posIndex, 1, 1);
        return buildFinalBuffer(SortCommonDefines.COMMAND_0X12_SLOT_SOFT_LOCK, buffer);
    }

    /**
     * 发送格口软锁状态
     *
     * @return 字节数组
     */
    public static byte[] createSlotSoftLockStatusBuffer(byte[] slotLockStatus) {
        // The status bytes are copied as given, followed by the 9-byte tail of timestamp and fixed
        // byte; with no try block, a null array throws NullPointerException to the caller.
        byte[] buffer = new byte[9 + slotLockStatus.length];
        int posIndex = 0;
        posIndex = buildByteBuffer(buffer, posIndex, slotLockStatus);
        //时间
        posIndex = buildByteBuffer(buffer, posIndex, createSystemTimeToBuffer());
        //固定值
        posIndex = buildByteBuffer(buffer, posIndex, 1, 1);
        return buildFinalBuffer(SortCommonDefines.COMMAND_0X14_SLOT_SOFT_LOCK_STATUS, buffer);
    }

    /**
     * 格口软解锁
     *
     * @return 字节数组
     */
    public static byte[] createSlotSoftUnLockBuffer(int slotId) {
        byte[] buffer = new byte[12];
        int posIndex = 0;
        posIndex = buildByteBuffer(buffer, posIndex, 2, slotId);
        // Differs from the soft-lock builder only in this flag and the command byte.
        posIndex = buildByteBuffer(buffer, posIndex, 1, SortCommonDefines.SLOT_SOFT_UNLOCK_FLAG);
        //时间
        posIndex = buildByteBuffer(buffer, posIndex, createSystemTimeToBuffer());
        //固定值
        posIndex = buildByteBuffer(buffer, posIndex, 1, 1);
        return buildFinalBuffer(SortCommonDefines.COMMAND_0X13_SLOT_SOFT_UNLOCK, buffer);
    }


    /**
     * 发送自动分拣信息
     *
     * @param sortInfo 分拣信息
     * @return 分拣信息字节缓存
     */
    public static byte[] createSortCmdWithCarIdBuffer(SortInfo sortInfo) {
        try {
            // The car id must be a decimal integer string; a null sortInfo, a null slot list or an
            // unparsable id throws and is caught below, returning null.
            int slotsNum = sortInfo.getSlotsList().size();
            // 17 fixed bytes (car id 2, entry 1, slot position 2, count 1, mode 1, error 1,
            // timestamp 8, fixed 1) plus 2 per slot; with 3 slots the payload is 23 bytes and the
            // frame 28.
            byte[] sortCmdBuffer = new byte[17 + 2 * slotsNum];
            //id为整数字符串
            int posIndex = 0;
            log.info("上件后发送格口信息:carId:{},obr:{},roadSlotValue:{},slotsNum:{},sortInfo slotsList:{}",
                    sortInfo.getCarId(), sortInfo.getObr(), sortInfo.getRoadSlotValue(), slotsNum, sortInfo.getSlotsList());
            //dws编号
            posIndex = buildByteBuffer(sortCmdBuffer, posIndex, 2, Integer.parseInt(sortInfo.getCarId()));
            //obr上件口
            posIndex = buildByteBuffer(sortCmdBuffer, posIndex, 1, sortInfo.getObr());
            //格口位置
            posIndex = buildByteBuffer(sortCmdBuffer, posIndex, 2, sortInfo.getRoadSlotValue());
            // The count byte keeps only the low 8 bits of the slot count, while the loop below
            // still writes every slot.
            posIndex = buildByteBuffer(sortCmdBuffer, posIndex, 1, slotsNum);
            // Each slot takes 2 bytes, matching the 2 * slotsNum reserved in the size.
            for (int slot : sortInfo.getSlotsList()) {
                //格口值
                posIndex = buildByteBuffer(sortCmdBuffer, posIndex, 2, slot);
            }
            //作业处理方式
            posIndex = buildByteBuffer(sortCmdBuffer, posIndex, 1, sortInfo.getSortMode());
            //错误码
            posIndex = buildByteBuffer(sortCmdBuffer, posIndex, 1, sortInfo.getErrorCodeSVR());
            //时间
            posIndex = buildByteBuffer(sortCmdBuffer, posIndex, createSystemTimeToBuffer());
            //固定值
            posIndex = buildByteBuffer(sortCmdBuffer, posIndex, 1, 1);

            return buildFinalBuffer(SortCommonDefines.COMMAND_0X07_SVR_RESPONSE_SORT_INFO, sortCmdBuffer);
        } catch (Exception ex) {
            ex.printStackTrace();
            log.error("[CreateSortInfoBuffer] Create sort info buffer error: " + ex);
        }
        return null;
    }

    /**
     * 3 液体计划信息处理
     * 携带盘号，条码
     *
     * @param sortInfo 分拣信息
     * @return 分拣信息字节缓存
     */
    public static byte[] createSortCmdWithPlatBuffer(SortInfo sortInfo) {
        // The sorter id must parse as a decimal integer; parse failures and null values are
        // caught, logged and turned into a null result.
        try {
            String barcode = sortInfo.getBarcode();
            // A missing barcode is replaced by an 8-character placeholder instead of failing.
            if (barcode == null) {
                barcode = "NoneCode";
            }
            int slotsNum = sortInfo.getSlotsList().size();
            int codeLength = barcode.length();
            // 17 fixed bytes plus the barcode length plus 2 per slot; with the 8-character
            // placeholder and 2 slots the payload is 17 + 8 + 4 = 29 bytes and the frame 34.
            byte[] sortCmdBuffer = new byte[17 + codeLength + 2 * slotsNum];
            //id为整数字符串
            int posIndex = 0;
            //药盘
            posIndex = buildByteBuffer(sortCmdBuffer, posIndex, 1, Integer.parseInt(sortInfo.getSorterId()));
            //处理格式: 容量 + 条码；(单件处理)
            posIndex = buildByteBuffer(sortCmdBuffer, posIndex, 1, 0x03);
            // The length byte is the character count narrowed to 8 bits, and it precedes the
            // barcode bytes.
            posIndex = buildByteBuffer(sortCmdBuffer, posIndex, 1, codeLength);
            posIndex = buildByteBuffer(sortCmdBuffer, posIndex, barcode);
            //格口位置
            posIndex = buildByteBuffer(sortCmdBuffer, posIndex, 2, sortInfo.getRoadSlotValue());
            posIndex = buildByteBuffer(sortCmdBuffer, posIndex, 1, slotsNum);
            for (int slot : sortInfo.getSlotsList()) {
                //格口值
                posIndex = buildByteBuffer(sortCmdBuffer, posIndex, 2, slot);
            }
            //作业处理方式
            posIndex = buildByteBuffer(sortCmdBuffer, posIndex, 1, sortInfo.getSortMode());
            //错误码
            posIndex = buildByteBuffer(sortCmdBuffer, posIndex, 1, sortInfo.getErrorCodeSVR());
            //时间
            posIndex = buildByteBuffer(sortCmdBuffer, posIndex, createSystemTimeToBuffer());
            //固定值
            posIndex = buildByteBuffer(sortCmdBuffer, posIndex, 1, 1);

            return buildFinalBuffer(SortCommonDefines.COMMAND_0X04_SVR_SCANNED_BARCODE, sortCmdBuffer);
        } catch (Exception ex) {
            log.error("[CreateSortInfoWithPlat] Create sort info buffer error: " + ex);
        }
        return null;
    }

    /**
     * 液体计划信息处理
     * 携带盘号，条码
     *
     * @param sortInfo 分拣信息
     * @return 分拣信息字节缓存
     */
    public static byte[] createSortCmdWithPlatBuffer1(SortInfo sortInfo) {
        try {
            // This format byte, 0x0a, is the only difference from createSortCmdWithPlatBuffer,
            // which writes 0x03; the layout, the size and the command byte are the same.
            int dataType = 0x0a;
            String barcode = sortInfo.getBarcode();
            if (barcode == null) {
                barcode = "NoneCode";
            }
            int slotsNum = sortInfo.getSlotsList().size();
            int codeLength = barcode.length();
            byte[] sortCmdBuffer = new byte[17 + codeLength + 2 * slotsNum];
            //id为整数字符串
            int posIndex = 0;
            //药盘
            posIndex = buildByteBuffer(sortCmdBuffer, posIndex, 1, Integer.parseInt(sortInfo.getSorterId()));
            //处理格式: 容量 + 条码；(单件处理)
            posIndex = buildByteBuffer(sortCmdBuffer, posIndex, 1, dataType);
            posIndex = buildByteBuffer(sortCmdBuffer, posIndex, 1, codeLength);
            posIndex = buildByteBuffer(sortCmdBuffer, posIndex, barcode);
            //格口位置
            posIndex = buildByteBuffer(sortCmdBuffer, posIndex, 2, sortInfo.getRoadSlotValue());
            posIndex = buildByteBuffer(sortCmdBuffer, posIndex, 1, slotsNum);
            for (int slot : sortInfo.getSlotsList()) {
                //格口值
                posIndex = buildByteBuffer(sortCmdBuffer, posIndex, 2, slot);
            }
            //作业处理方式
            posIndex = buildByteBuffer(sortCmdBuffer, posIndex, 1, sortInfo.getSortMode());
            //错误码
            posIndex = buildByteBuffer(sortCmdBuffer, posIndex, 1, sortInfo.getErrorCodeSVR());
            //时间
            posIndex = buildByteBuffer(sortCmdBuffer, posIndex, createSystemTimeToBuffer());
            //固定值
            posIndex = buildByteBuffer(sortCmdBuffer, posIndex, 1, 1);

            return buildFinalBuffer(SortCommonDefines.COMMAND_0X04_SVR_SCANNED_BARCODE, sortCmdBuffer);
        } catch (Exception ex) {
            log.error("[CreateSortInfoWithPlat] Create sort info buffer error: " + ex);
        }
        return null;
    }

    /**
     * TSH发送可用格口给PLC
     *
     * @return 字节数组
     */
    public static byte[] createTshSlotsToPlcBuffer(List<Integer> slots, int errorCode) {
        try {
            // A null list returns null without logging, unlike the exception path below.
            if (slots == null) {
                return null;
            }
            int slotNum = slots.size();
            // 11 fixed bytes (error 1, count 1, timestamp 8, fixed 1) plus 2 per slot.
            byte[] slotBuffer = new byte[11 + 2 * slotNum];
            // errorCode is narrowed to one byte, so -1 is sent as 0xFF and 0 to 3 as themselves.
            int posIndex = 0;
            //错误码-1、正常0、温度异常1、湿度异常2、用户稍后放入3
            posIndex = buildByteBuffer(slotBuffer, posIndex, 1, errorCode);
            // As in the other builders, the count byte keeps only the low 8 bits of the list size.
            posIndex = buildByteBuffer(slotBuffer, posIndex, 1, slots.size());
            for (int slot : slots) {
                posIndex = buildByteBuffer(slotBuffer, posIndex, 2, slot);
            }
            //时间
            posIndex = buildByteBuffer(slotBuffer, posIndex, createSystemTimeToBuffer());
            //固定值
            posIndex = buildByteBuffer(slotBuffer, posIndex, 1, 1);
            return buildFinalBuffer(SortCommonDefines.COMMAND_0XF0_TSH_SLOTS_NOTIFY, slotBuffer);
        } catch (Exception ex) {
            log.error("[CreateTshSlotsToPLC] Send sort plan items error:" + ex);
        }
        return null;
    }

    /**
     * 清零格口
     *
     * @return 字节数组
     */
    public static byte[] createResetSlotsToPlcBuffer(SortInfo sortInfo) {
        try {
            List<Integer> slots = sortInfo.getSlotsList();
            // Unlike the TSH builder, a null list is logged before returning null.
            if (slots == null) {
                log.error("[ResetSlotsToPLC] Reset sort slot error: slots is null");
                return null;
            }
            int slotSize = slots.size();
            // 6 bytes (car id 2, slot position 2, count 1, error 1) plus 2 per slot; this frame
            // has no timestamp or trailing fixed byte, so 2 slots give a 10-byte payload and a
            // 15-byte frame.
            byte[] slotBuffer = new byte[6 + 2 * slotSize];
            int posIndex = 0;
            //清零车编号
            posIndex = buildByteBuffer(slotBuffer, posIndex, 2, Integer.parseInt(sortInfo.getCarId()));
            //格口位置
            posIndex = buildByteBuffer(slotBuffer, posIndex, 2, sortInfo.getRoadSlotValue());
            posIndex = buildByteBuffer(slotBuffer, posIndex, 1, slotSize);
            //格口List
            for (int slot : slots) {
                posIndex = buildByteBuffer(slotBuffer, posIndex, 2, slot);
            }
            //错误码
            posIndex = buildByteBuffer(slotBuffer, posIndex, 1, sortInfo.getErrorCodeSVR());
            return buildFinalBuffer(SortCommonDefines.COMMAND_0xF3_RESET_SLOTS, slotBuffer);
        } catch (Exception ex) {
            // Only the exception message is logged, and the caller receives null.
            log.error("[ResetSlotsToPLC] Send sort slot error:" + ex.getMessage());
        }
        return null;
    }

    /**
     * Private, so the class is used only through its static builders.
     */
    private FrameMsgService() {
    }


}
