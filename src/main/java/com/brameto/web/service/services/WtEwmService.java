/*
 * Handles a WT telegram. It first checks that the content is a list of at least eight strings,
 * then cuts the eighth element into fixed-width fields. It updates the stored sort record for the
 * object's PIK number through setPlotInfo, then sends back a reply telegram built from the same
 * fields. The sort record is fetched from SortInfoService and changed in place. The reply goes out
 * on the same channel through ResponseTools whether or not that update succeeded.
 */
package com.brameto.web.service.services;

import com.brameto.common.socket.framework.annotation.NetJsonService;
import com.brameto.common.socket.framework.base.service.JsonService;
import com.brameto.common.socket.framework.tools.ResponseTools;
import com.brameto.services.ScreenService;
import com.brameto.services.SlotService;
import com.brameto.services.SortInfoService;
import com.brameto.services.beans.SortInfo;
import com.brameto.services.params.SortCommonDefines;
import com.brameto.web.service.config.EwmMsgTools;

import java.util.List;

import org.jboss.netty.channel.Channel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.RedisTemplate;

@NetJsonService(managerNames = "ewmJsonServiceManager")
public class WtEwmService implements JsonService {


    private static final Logger log = LoggerFactory.getLogger(WtEwmService.class);
    private final SortInfoService sortInfoService;
    private final SlotService slotService;
    private final ScreenService screenService;

    /**
     * Fixed key "WT" reported by this handler; the sibling handlers in this package report
     * ten-digit keys instead.
     */
    public String getName() {
        return "WT";
    }

    @Autowired
    private RedisTemplate<String, Object> redisTemplate;

    @Override
    public void handleRequest(Channel channel, Object content, String routeKey) {
        log.info("Wt Info {}", content);
        // Indices 0 to 7 are read below, so non-list content and lists shorter than eight are
        // dropped without any reply.
        if (!(content instanceof List)) {
            return;
        }
        List<String> list = (List<String>) content;
        if (list.size() < 8) {
            return;
        }
        StringBuilder builder = new StringBuilder();
        builder.append("发射机: ").append(list.get(0)).append(", ");
        builder.append("收件人: ").append(list.get(1)).append(", ");
        builder.append("通信点: ").append(list.get(2)).append(", ");
        builder.append("握手: ").append(list.get(3)).append(", ");
        String telegramNo = list.get(4);
        builder.append("电报号码: ").append(telegramNo).append(", ");
        builder.append("方案错误: ").append(list.get(5)).append(", ");
        builder.append("电报类型: ").append(list.get(6)).append(", ");
        String msg = list.get(7);

        // fixed-width fields: object number 20, source 18, appointment 18, PIK number 10
        int cursor = 0;
        // The cursor advances by each field's width, so the fields start at offsets 0, 20, 38 and
        // 56 and the data part spans 66 characters.
        String barcode = EwmMsgTools.parseItem(msg, cursor, cursor + 20);
        builder.append("对象编号: ").append(barcode).append(", ");

        cursor += 20;
        String source = EwmMsgTools.parseItem(msg, cursor, cursor + 18);
        builder.append("来源: ").append(source).append(", ");

        cursor += 18;
        String appointment = EwmMsgTools.parseItem(msg, cursor, cursor + 18);
        builder.append("任命: ").append(appointment).append(", ");


        cursor += 18;
        String objectPIKNumber = EwmMsgTools.parseItem(msg, cursor, cursor + 10);
        builder.append("对象PIK编号: ").append(objectPIKNumber).append(";");


        log.info("WT barcode{},objectPIKNumber{},appointment, Info {}", barcode, objectPIKNumber, appointment);
        // Runs before the reply is built and sent, so the sort record is updated first.
        setPlotInfo(appointment, objectPIKNumber, barcode);

        StringBuilder request = new StringBuilder();
        // Every caret in these literals becomes a space at the replaceAll step, so the carets only
        // set how many columns separate the values in the sent text.
        request.append("WCS_M_SSSAPEWM^^^^^^^^^^^^^^^^^^^^A^");
        request.append(telegramNo);      //电报号
        request.append("^^^^WT^^");
        // Each field is passed the same width it was parsed with (20, 18, 18, 10), keeping the
        // reply body in the request's column order.
        String barcodeStr = EwmMsgTools.fillItem(barcode, 20);
        request.append(barcodeStr);//对象编号
        String sourceStr = EwmMsgTools.fillItem(source, 18);
        request.append(sourceStr);//来源
        String appointmentStr = EwmMsgTools.fillItem(appointment, 18);
        request.append(appointmentStr);//任命
        String objectPIKNumberStr = EwmMsgTools.fillItem(objectPIKNumber, 10);
        request.append(objectPIKNumberStr);
        String contentNew = request.toString();
        // The caret is escaped because it is a regex anchor; every caret in the built text becomes
        // a space, including any that arrived inside the echoed fields.
        contentNew = contentNew.replaceAll("\\^", " ");
        log.info("start CLIENT_WT barcode {} {}",barcode,contentNew);
        ResponseTools.commitResponse(channel,contentNew,false);
        log.info("end CLIENT_WT barcode {} {}",barcode,contentNew);
    }

    /**
     * Looks up the record by PIK number and reads the appointment code. It sets the road slot name
     * to the code's first character and appends the rest, with "_SS" removed, to the slot list as
     * an integer. Example: "U003_SS" is first mapped to "B201_SS", giving name "B" and slot 201;
     * "A012_SS" gives name "A" and slot 12.
     */
    private void setPlotInfo(String appointment, String objectPIKNumber, String barcode) {

        SortInfo sortInfo = sortInfoService.getSortInfo(objectPIKNumber);
        try {
            //查询
            if (sortInfo == null) {
                // A missing record is only logged, and the caller still sends its reply.
                log.error("WT setPlotInfo error barcode{},objectPIKNumber{},appointment, Info {}", barcode, objectPIKNumber, appointment);
                return;
            }

            // Success is set first and is overwritten in the catch block if reading the
            // appointment fails.
            sortInfo.setErrorCodeSVR(SortCommonDefines.ERROR_CODE_0_SUCCESS);
            if (appointment.equals("U003_SS")) {
                appointment="B201_SS";
            }
            if (appointment.equals("U004_SS")) {
                appointment="B202_SS";
            }
            // An empty appointment makes substring throw, and a non-numeric remainder makes
            // Integer.valueOf throw; a null appointment fails on equals. All of these end in the
            // catch block.
            String plotType = appointment.substring(0, 1);
            log.info("WT setPlotInfo error barcode{},objectPIKNumber{},plotType, Info {}", barcode, objectPIKNumber, plotType);
            // replaceAll removes every "_SS" in the text, not only a trailing one.
            String plotPoint = appointment.substring(1).replaceAll("_SS", "");
            log.info("WT setPlotInfo error barcode{},objectPIKNumber{},plotType, Info {}", barcode, objectPIKNumber, plotPoint);
            sortInfo.getSlotsList().add(Integer.valueOf(plotPoint));
            sortInfo.setRoadSlotName(plotType);
            log.info("WT setPlotInfo success barcode{},objectPIKNumber{},appointment, Info {}", barcode, objectPIKNumber, appointment);
        } catch (Exception e) {
            e.printStackTrace();
            log.error("Sort info not found! Car Id:" + objectPIKNumber);
            // sortInfo cannot be null here, because the lookup sits outside the try and the null
            // case returns before anything that can throw. Clearing the list drops every slot it
            // held, including ones added before this call.
            sortInfo.setErrorCodeSVR(SortCommonDefines.ERROR_CODE_12_POST_UNKNOWN_ERROR);
            sortInfo.getSlotsList().clear();
        }
    }

    public static void main(String[] args) {
        // Prints 11: parsing is decimal, so leading zeros in slot numbers such as "012" are
        // dropped the same way.
        System.out.println(Integer.valueOf("011"));
    }


    @Override
    public boolean isLog() {
        return true;
    }

    /**
     * The services arrive through the constructor, while redisTemplate is set by field injection.
     */
    public WtEwmService(final SortInfoService sortInfoService, final SlotService slotService, final ScreenService screenService) {
        this.sortInfoService = sortInfoService;
        this.slotService = slotService;
        this.screenService = screenService;
    }
}
