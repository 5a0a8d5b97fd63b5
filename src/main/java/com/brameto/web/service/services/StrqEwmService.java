/*
 * Logs a telegram registered under "0000000003". It writes the common header fields and two
 * 18-char body fields, resource and PLC object. It sends no reply.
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
public class StrqEwmService implements JsonService {

    private static final Logger log = LoggerFactory.getLogger(StrqEwmService.class);

    //*****************************************************************************************
    public String getName() {
        return "0000000003";
    }

    //*****************************************************************************************
    @Override
    public void handleRequest(Channel channel, Object content, String routeKey){
        if(!(content instanceof List)){
            return;
        }

        List<String> list = (List<String>) content;
        // Skips lists that a failed parse in the manager left short.
        if(list.size()<8){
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

        //----
        String msg = list.get(7);
        // Resource is chars 0-17 and PLC object is chars 18-35. A body of exactly 18 chars gives
        // an empty PLC object, and a shorter body throws to the manager's catch.
        int cursor = 0;
        String resource = EwmMsgTools.parseItem(msg,cursor,cursor+18);
        builder.append("资源: ").append(resource).append(", ");

        cursor = cursor + 18;
        String plcObject = EwmMsgTools.parseItem(msg,cursor,cursor+18);
        builder.append("PLC对象: ").append(plcObject).append(";");

        // The text is logged through SLF4J and also printed to standard output.
        log.info(builder.toString());

        System.out.println(builder);
    }

    @Override
    public boolean isLog() {
        return true;
    }

    //*****************************************************************************************

}
