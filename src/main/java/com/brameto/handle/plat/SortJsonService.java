/*
 * Answers the "MailSortInfo" request with a JSON map holding the route key mapped to the service
 * name, a boolean result and a response string. The request succeeds only when its content is a
 * map with a barcode entry; otherwise result is false and response carries the exception message.
 */
package com.brameto.handle.plat;

import com.brameto.common.socket.framework.annotation.NetJsonService;
import com.brameto.common.socket.framework.base.service.BaseJsonService;
import com.brameto.services.params.MachineParams;

import java.util.HashMap;
import java.util.Map;

import org.jboss.netty.channel.Channel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@NetJsonService(managerNames = "platDefaultJsonServiceManager")
public class SortJsonService extends BaseJsonService {

    private static final Logger log = LoggerFactory.getLogger(SortJsonService.class);

    private final MachineParams machineParams;

    @Override
    public String getName() {
        return "MailSortInfo";
    }

    @Override
    public void handleRequest(Channel channel, Object content, String routeKey) {
        Map<String, Object> sortInfoMap = new HashMap<>();
        sortInfoMap.put(routeKey, getName());
        try {
            @SuppressWarnings("unchecked")
            Map<String, Object> map = (Map<String, Object>) content;
            // a request without a barcode ends up in the error response
            map.get("barcode").toString();
            sortInfoMap.put("result", true);
            sortInfoMap.put("response", "");
        } catch (Exception ex) {
            sortInfoMap.put("result", false);
            sortInfoMap.put("response", "error:" + ex.getMessage());
            log.error("Sort Json Service Error " + ex.getMessage());
        }
        // Rendered outside the try, so every request gets a reply, whether it succeeded or not.
        renderJson(channel, sortInfoMap);
    }

    public SortJsonService(final MachineParams machineParams) {
        this.machineParams = machineParams;
    }
}
