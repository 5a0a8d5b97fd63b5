/*
 * Holds one slot's state together with the box bound to it and the slot's lock flag. alloc runs
 * under the slot's monitor: when needAllocBoxCode is set, it passes the slot's boxInfo to the
 * command registered as WebBoxInfoCmd.NAME. On success it clears the flag and unlocks. On failure
 * resetBoxInfo empties the box and sets the flag again, so the next alloc retries. cloneFrom
 * copies another slot's values into this slot's own boxInfo.
 */
package com.brameto.services.beans;

import cn.hutool.core.bean.BeanUtil;

import com.brameto.common.command.CommandExecutor;
import com.brameto.common.command.RC;
import com.brameto.databases.entity.TtPacketOffInfo;
import com.brameto.web.client.WebBoxInfoCmd;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.ToString;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 道口信息
 */
@Data
@Builder
@ToString
@AllArgsConstructor(access = AccessLevel.PACKAGE)
public class SlotInfo {
    private static final Logger log = LoggerFactory.getLogger(SlotInfo.class);

    @ToString
    @Data
    public static class BoxInfo {
        private int id;                                     // 容器ID
        private String boxCode;                             // 容器编码
        private String boxType;                             // 容器类型
        private String planId;                              // 计划勾包月台
        private String roadSlot;                            // 容器对应的道口信息
        private int uploadFlag;                             // 是否上传
        private int uploadNum;                              // 上传次数
        private String createTime;
        /**
         * Starts as an empty list so that setMails(null) has a list to clear; a non-null argument
         * is kept by reference, not copied.
         */
        private List<TtPacketOffInfo> mails = new ArrayList<>(); // 邮件
        private long duration;                              // 持续时间

        // null 时清空现有列表，而不是置空引用
        public void setMails(List<TtPacketOffInfo> mails) {
            if (mails == null) {
                this.mails.clear();
            } else {
                this.mails = mails;
            }
        }
    }

    private boolean needAllocBoxCode;                       // 是否需要重新分配绑定容器
    /**
     * Final, so the slot keeps this one object; resetBoxInfo, cloneFrom and the command in alloc
     * work on its fields in place.
     */
    private final BoxInfo boxInfo = new BoxInfo();          // 容器信息
    /**
     * lock() sets 0x01 and unlock() sets 0x00.
     */
    private byte lockStatus;                                // 道口锁状态
    private int slotDistrict;                               // 道口片区
    private String slotId;                                  // 道口ID
    private String slotType;                                // 道口类型
    @Builder.Default
    private String arriveCode = "未知";                      // 到达城市代码
    @Builder.Default
    private String arriveName = "未知";                      // 到达城市名称
    @Builder.Default
    private String slotName = "未知";                        // 道口名称
    private int currentMailCount;                           // 道口当前总量
    private int totalMailCount;                             // 道口最大容量
    private int slotWhetherUpload;                          // 容器是否上传
    private final AtomicBoolean isPacking = new AtomicBoolean(false); // 道口是否正在打包

    public void lock() {
        lockStatus = 0x01;
    }

    public void unlock() {
        lockStatus = 0x00;
    }

    /**
     * 重新绑定
     */
    public void alloc() {
        // Concurrent alloc calls on the same slot run one at a time, so each one sees the flag as
        // the previous call left it.
        synchronized (this) {
            // Nothing needs binding, so the slot is only unlocked.
            if (!needAllocBoxCode) {
                unlock();
                return;
            }
            RC ret = CommandExecutor.executorCommand(WebBoxInfoCmd.NAME, boxInfo, false);
            if (ret.success) {
                needAllocBoxCode = false;
                unlock();
                log.info("[alloc] Fetch box info successful, SlotId : [" + slotId + "], BoxCode: [" + boxInfo.boxCode + "]");
            } else {
                // unlock is not called here, so the lock status stays as it was.
                log.error("[alloc] Fetch box info failed, SlotId : [" + slotId + "]");
                resetBoxInfo();
            }
        }
    }

    public void cloneFrom(SlotInfo source) {
        // A final field has no setter, so copying cannot replace boxInfo or isPacking; the box's
        // values are copied into this slot's own boxInfo.
        BeanUtil.copyProperties(source, this);
        BeanUtil.copyProperties(source.getBoxInfo(), this.boxInfo);
        // The upload counters restart at 0 for the copied box, whatever the source had.
        this.boxInfo.setUploadFlag(0);
        this.boxInfo.setUploadNum(0);
    }

    public void resetBoxInfo() {
        this.needAllocBoxCode = true;
        this.boxInfo.setId(0);
        this.boxInfo.setBoxCode("");
        this.boxInfo.setBoxType("");
        // This clears the current list in place, so a list passed in earlier through setMails is
        // emptied too.
        this.boxInfo.setMails(null);
        this.boxInfo.setUploadFlag(0);
        this.boxInfo.setUploadNum(0);
        this.setCurrentMailCount(0);
    }
}
