/*
 * Decodes and logs a measurement telegram registered under "0000000002". After the common header
 * fields, it slices the body into fixed-width fields: object number, type, error, weight, volume,
 * length, width, height, their EI fields, a recycle count, a PIK number and a 94-char SHK field.
 * No reply is sent; the output goes only to the log and to standard output.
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
public class SpEwmService implements JsonService {

    private static final Logger log = LoggerFactory.getLogger(SpEwmService.class);

    //*****************************************************************************************
    public String getName() {
        return "0000000002";
    }

    //*****************************************************************************************
    @Override
    public void handleRequest(Channel channel, Object content, String routeKey){
        if(!(content instanceof List)){
            return;
        }

        List<String> list = (List<String>) content;
        // Fewer than 8 entries means the manager never parsed a body, so the message is skipped.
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

        try{
            //----
            String msg = list.get(7);
            // Body offsets in chars: object number 0-19, type 20-23, error 24-27, weight 28-42, EI
            // weight 43-45, volume 46-60, EI volume 61-63, length 64-78, width 79-93, height
            // 94-108, EI size 109-111, recycle 112-113, PIK 114-123, SHK 124-217.
            int cursor = 0;
            // Each end is clamped to the body length, so a short body yields cut or empty trailing
            // fields until a start offset passes the end. For example, a 30-char body throws at EI
            // weight, whose start is 43.
            String objectNumber = EwmMsgTools.parseItem(msg,cursor,cursor+20);
            builder.append("对象编号: ").append(objectNumber).append(", ");

            cursor = cursor + 20;
            String objectType = EwmMsgTools.parseItem(msg,cursor,cursor+4);
            builder.append("对象类型: ").append(objectType).append(", ");

            cursor = cursor + 4;
            String telegramError = EwmMsgTools.parseItem(msg,cursor,cursor+4);
            builder.append("电报错误: ").append(telegramError).append(", ");

            cursor = cursor + 4;
            String weight = EwmMsgTools.parseItem(msg,cursor,cursor+15);
            builder.append("重量: ").append(weight).append(", ");

            cursor = cursor + 15;
            String eiWeight = EwmMsgTools.parseItem(msg,cursor,cursor+3);
            builder.append("EI重量: ").append(eiWeight).append(", ");

            cursor = cursor + 3;
            String volume = EwmMsgTools.parseItem(msg,cursor,cursor+15);
            builder.append("体积: ").append(volume).append(", ");

            cursor = cursor + 15;
            String eiVolume = EwmMsgTools.parseItem(msg,cursor,cursor+3);
            builder.append("EI体积: ").append(eiVolume).append(", ");

            cursor = cursor + 3;
            String length = EwmMsgTools.parseItem(msg,cursor,cursor+15);
            builder.append("长度: ").append(length).append(", ");

            cursor = cursor + 15;
            String width = EwmMsgTools.parseItem(msg,cursor,cursor+15);
            builder.append("宽度: ").append(width).append(", ");

            cursor = cursor + 15;
            String height = EwmMsgTools.parseItem(msg,cursor,cursor+15);
            builder.append("高度: ").append(height).append(", ");

            cursor = cursor + 15;
            String eiSize = EwmMsgTools.parseItem(msg,cursor,cursor+3);
            builder.append("EI尺寸: ").append(eiSize).append(", ");

            cursor = cursor + 3;
            String recycleCycle = EwmMsgTools.parseItem(msg,cursor,cursor+2);
            builder.append("再循环循环: ").append(recycleCycle).append(", ");

            cursor = cursor + 2;
            String objectPIKNumber = EwmMsgTools.parseItem(msg,cursor,cursor+10);
            builder.append("对象PIK编号: ").append(objectPIKNumber).append(", ");

            cursor = cursor + 10;
            String objectSHK = EwmMsgTools.parseItem(msg,cursor,cursor+94);
            builder.append("对象的SHK: ").append(objectSHK).append(";");

            log.info(builder.toString());
            System.out.println(builder);

        }catch (Exception e){
            e.printStackTrace();
            log.error("SpEwmService error:"+e.getMessage());
        }

    }

    @Override
    public boolean isLog() {
        return true;
    }

    //*****************************************************************************************

}
