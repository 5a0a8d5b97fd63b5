/*
 * Gathers protocol constants: one-byte command codes, numeric error codes, reply framing bytes,
 * scan-mode and complement-type strings, and flags for slot soft locks and upload results. The
 * class holds only static final values and has no behavior.
 */
package com.brameto.services.params;

public class SortCommonDefines {
    /**
     * Each command code is a single byte, and values up to 0x7F fit in a byte without a cast.
     */
    public static final byte COMMAND_0X01_MACHINE_STATUS_NOTIFY = 0x01;
    public static final byte COMMAND_0X02_MACHINE_ERROR_NOTIFY = 0x02;
    public static final byte COMMAND_0X03_PLC_PACKET_ON = 0x03;
    public static final byte COMMAND_0X04_SVR_SCANNED_BARCODE = 0x04;
    public static final byte COMMAND_0X05_PLC_SCANNED_BARCODE = 0x05;
    public static final byte COMMAND_0X06_PLC_REQUEST_SORT_INFO = 0x06;
    public static final byte COMMAND_0X07_SVR_RESPONSE_SORT_INFO = 0x07;
    public static final byte COMMAND_0X08_PLC_PACKET_OFF = 0x08;
    public static final byte COMMAND_0X09_PLC_SLOT_PACK = 0x09;
    public static final byte COMMAND_0X0A_PLC_SLOT_UNLOCK = 0x0A;
    public static final byte COMMAND_0X0B_PLC_ERROR_PACKET_OFF = 0x0B;
    public static final byte COMMAND_0X44_SVR_RESET_PLAT_NOTIFY = 0x44;
    public static final byte COMMAND_0X11_ECHO_TIME_RESPONSE = 0x11;
    public static final byte COMMAND_0X12_SLOT_SOFT_LOCK = 0x12;
    public static final byte COMMAND_0X13_SLOT_SOFT_UNLOCK = 0x13;
    public static final byte COMMAND_0X14_SLOT_SOFT_LOCK_STATUS = 0x14;
    public static final byte COMMAND_0X15_PLAT_STATUS = 0x15;
    public static final byte COMMAND_0X26_MACHINE_PARAMS_NOTIFY = 0x26;
    /**
     * The cast is needed because 0xF0 is the int 240, which is outside byte range, so it is stored
     * as the byte -16 and must be compared with other bytes, not with the int 240.
     */
    public static final byte COMMAND_0XF0_TSH_SLOTS_NOTIFY = (byte) 0xF0;

    /**
     * The same cast applies here: 0xF3, which is 243, is held as the byte -13.
     */
    public static final byte COMMAND_0xF3_RESET_SLOTS = (byte) 0xF3;

    /**
     * The decimal number in each error name equals its hex value, for example 0x0A is 10 and 0x11
     * is 17, and the codes are listed by name rather than in numeric order.
     */
    public static final int ERROR_CODE_0_SUCCESS = 0;
    public static final int ERROR_CODE_1_NO_SORT_INFO = 0x01;
    public static final int ERROR_CODE_10_POST_OTHER_ERROR = 0x0A;
    public static final int ERROR_CODE_11_POST_FAIL_SLOT_ERROR = 0x0B;
    public static final int ERROR_CODE_12_POST_UNKNOWN_ERROR = 0x0C;
    public static final int ERROR_CODE_13_POST_PARAMS_ERROR = 0x0D;
    public static final int ERROR_CODE_2_NO_SORT_PLAN = 0x02;
    public static final int ERROR_CODE_3_NO_READ_BARCODE = 0x03;
    public static final int ERROR_CODE_4_MULTI_BARCODE = 0x04;
    public static final int ERROR_CODE_5_MAX_CIRCLE = 0x05;
    public static final int ERROR_CODE_6_LOST_PACKET = 0x06;
    public static final int ERROR_CODE_7_INVALID_BARCODE = 0x07;
    public static final int ERROR_CODE_8_IBB_ERROR = 0x08;
    public static final int ERROR_CODE_9_POST_INTER_ERROR = 0x09;
    public static final int ERROR_CODE_17_IMAGE_INTERCEPT = 0x11;
    public static final int ERROR_CODE_15_IMAGE_ERROR = 0x0F;
    public static final int ERROR_CODE_16_POST_NO_DELIVERY_INFO_ERROR = 0x10;

    // 送货失败
    public static final int ERROR_CODE_18_POST_DELIVERY_FAILED_ERROR = 0x12;


    /**
     * Its five bytes are the two bytes of REPLY_HEADER, one 0xFF byte, then the two bytes of
     * REPLY_END, so it has the same framing as those reply constants.
     */
    public static final byte[] ERROR_MESSAGE = {0x02, 0x01, (byte) 0xFF, 0x0D, 0x0A};
    public static final int OP_CODE_NORMAL_SORT = 21;
    public static final int PLAT_MODE_SCANNED_BARCODE = 3;
    public static final int PLAT_MODE_SEMI_AUTO_OBR = 1;
    public static final int PLAT_MODE_TOTAL_AUTO_OBR = 2;
    public static final byte[] REPLY_END = {0x0D, 0x0A};
    public static final byte[] REPLY_HEADER = {0x02, 0x01};

    public static final String BARCODE_DEF_NO_READ = "NoRead";
    public static final String SCANNED_MODE_OBR = "OBR";
    public static final String SCANNED_MODE_MES = "MES";
    public static final String SCANNED_MODE_PLAT = "PLAT";
    public static final String SCANNED_MODE_PLC = "PLC";
    public static final String SCANNED_PLAT_TYPE_MANUAL = "MANUAL";
    public static final String SCANNED_PLAT_TYPE_AUTO = "AUTO";

    public static final String COMPLEMENT_TYPE_AUTO = "autoScan";
    public static final String COMPLEMENT_TYPE_MANUAL = "manual";

    public static final int SLOT_SOFT_LOCK_FLAG = 1;
    public static final int SLOT_SOFT_UNLOCK_FLAG = 0;

    /**
     * Only UPLOAD_SUCCESS_FLAG is positive, error is 0, and the other three states are negative
     * (-1 default, -2 no upload, -3 only pack), so the sign alone separates success, error and the
     * rest.
     */
    public static final int UPLOAD_ERROR_FLAG = 0;
    public static final int UPLOAD_SUCCESS_FLAG = 1;
    public static final int UPLOAD_DEFAULT_FLAG = -1;
    public static final int UPLOAD_NO_UPLOAD_FLAG = -2;
    public static final int UPLOAD_ONLY_PACK_FLAG = -3;

    public static final int POSITION_BEGIN = 3;
}
