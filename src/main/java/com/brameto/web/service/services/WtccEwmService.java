/*
 * Parses a telegram keyed "0000000010" into labelled fields and only logs them, both to the logger
 * and to standard output. It sends no reply and changes no stored state. Content that is not a
 * list of at least eight strings is ignored.
 */
package com.brameto.web.service.services;

import com.brameto.common.socket.framework.annotation.NetJsonService;
import com.brameto.common.socket.framework.base.service.JsonService;
import com.brameto.web.service.config.EwmMsgTools;

import java.util.List;

import org.jboss.netty.channel.Channel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@NetJsonService(managerNames = "ewmJsonServiceManager")
public class WtccEwmService implements JsonService {


    private static final Logger log = LoggerFactory.getLogger(WtccEwmService.class);

    public String getName() {
        return "0000000010";
    }

    @Override
    public void handleRequest(Channel channel, Object content, String routeKey) {
        if (!(content instanceof List)) {
            return;
        }
        List<String> list = (List<String>) content;
        // Indices 0 to 7 are read below, so shorter lists are dropped.
        if (list.size() < 8) {
            return;
        }
        StringBuilder builder = new StringBuilder();
        builder.append("发射机: ").append(list.get(0)).append(", ");
        builder.append("收件人: ").append(list.get(1)).append(", ");
        builder.append("通信点: ").append(list.get(2)).append(", ");
        builder.append("握手: ").append(list.get(3)).append(", ");
        builder.append("电报号码: ").append(list.get(4)).append(", ");
        builder.append("方案错误: ").append(list.get(5)).append(", ");
        builder.append("电报类型: ").append(list.get(6)).append(", ");
        String msg = list.get(7);

        int cursor = 0;
        // Field offsets: the object number starts at 0, the source at 20 and the assignment at 38.
        // A 4-character telegram error follows at 56 and the PIK number at 60, 70 characters in
        // all. Unlike the WT layout, the PIK number comes after the error field.
        String barcode = EwmMsgTools.parseItem(msg, cursor, cursor + 20);

        builder.append("对象编号: ").append(barcode).append(", ");

        cursor += 20;
        String source = EwmMsgTools.parseItem(msg, cursor, cursor + 18);

        builder.append("源: ").append(source).append(", ");

        cursor += 18;
        String assignment = EwmMsgTools.parseItem(msg, cursor, cursor + 18);

        builder.append("分配: ").append(assignment).append(", ");

        cursor += 18;
        String telegramError = EwmMsgTools.parseItem(msg, cursor, cursor + 4);
        builder.append("电报错误: ").append(telegramError).append(", ");

        cursor += 4;
        String objectPIKNumber = EwmMsgTools.parseItem(msg, cursor, cursor + 10);
        builder.append("对象的峰值数: ").append(objectPIKNumber).append(";");


        // The same text goes both to the logger and to standard output.
        log.info(builder.toString());
        System.out.println(builder);
    }

    @Override
    public boolean isLog() {
        return true;
    }
}
