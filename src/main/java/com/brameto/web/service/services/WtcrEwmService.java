/*
 * Parses a telegram keyed "0000000009" that uses the same 66-character field layout as the WT
 * handler, and logs the labelled fields. It then answers on the channel with a fixed reply that
 * does not depend on the request's values. No stored state is read or changed. Content that is not
 * a list of at least eight strings gets no reply.
 */
package com.brameto.web.service.services;

import com.brameto.common.socket.framework.annotation.NetJsonService;
import com.brameto.common.socket.framework.base.service.JsonService;
import com.brameto.common.socket.framework.tools.ResponseTools;
import com.brameto.web.service.config.EwmMsgTools;

import java.util.List;

import org.jboss.netty.channel.Channel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@NetJsonService(managerNames = "ewmJsonServiceManager")
public class WtcrEwmService implements JsonService {


    private static final Logger log = LoggerFactory.getLogger(WtcrEwmService.class);

    public String getName() {
        return "0000000009";
    }

    @Override
    public void handleRequest(Channel channel, Object content, String routeKey) {
        if (!(content instanceof List)) {
            return;
        }
        List<String> list = (List<String>) content;
        // Indices 0 to 7 are read below, so shorter lists are dropped without a reply.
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
        // Fields start at offsets 0, 20, 38 and 56. There is no telegram-error field here, so the
        // PIK number directly follows the assignment.
        String barcode = EwmMsgTools.parseItem(msg, cursor, cursor + 20);

        builder.append("对象编号: ").append(barcode).append(", ");

        cursor += 20;
        String source = EwmMsgTools.parseItem(msg, cursor, cursor + 18);

        builder.append("源: ").append(source).append(", ");

        cursor += 18;
        String assignment = EwmMsgTools.parseItem(msg, cursor, cursor + 18);

        builder.append("分配: ").append(assignment).append(", ");

        cursor += 18;
        String objectPIKNumber = EwmMsgTools.parseItem(msg, cursor, cursor + 10);
        builder.append("对象的峰值数: ").append(objectPIKNumber).append(";");


        log.info(builder.toString());
        System.out.println(builder);
        // fixed reply telegram
        String reply="WCS_M_SSSAPEWM^^^^^^^^^^^^^^^^^^^^A^0000000009^^^^WTCR^^^^^^^^^^^^^^^^^^^^INBA_SS_15^^^^^^^^A312^^^^^^^^^^^^^^1234567890";
        // The literal is sent with its carets as they are, whereas the WT handler turns carets
        // into spaces before sending.
        ResponseTools.commitResponse(channel, reply, false);
    }

    @Override
    public boolean isLog() {
        return true;
    }
}
