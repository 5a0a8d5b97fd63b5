/*
 * Switches SortConfig's repeat-upload mode according to a flag in the request. It replies with a
 * Status boolean saying whether the switch was applied.
 */
package com.brameto.handle.plat;

import com.brameto.common.socket.framework.annotation.NetJsonService;
import com.brameto.common.socket.framework.base.service.BaseJsonService;
import com.brameto.services.params.SortConfig;

import java.util.HashMap;
import java.util.Map;

import org.jboss.netty.channel.Channel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@NetJsonService(managerNames = "platDefaultJsonServiceManager")
public class ChangeUploadJsonService extends BaseJsonService {

    private static final Logger log = LoggerFactory.getLogger(ChangeUploadJsonService.class);

    @Override
    public boolean isLog() {
        return true;
    }

    @Override
    public String getName() {
        return "RepeatUpload";
    }

    private final SortConfig sortConfig;

    @Override
    public void handleRequest(Channel channel, Object content, String routeKey) {
        final Map<String, Object> map = new HashMap<>();
        map.put(routeKey, getName());
        try {
            final Map<String, Object> request = (Map<String, Object>) content;
            // A missing flag key makes toString throw. That lands in the catch and reports Status
            // false without changing the mode.
            final String flag = request.get("flag").toString();
            // The comparison is exact and case-sensitive: only "true" enables the mode, and
            // "TRUE", "yes" or any other value disables it.
            sortConfig.setRepeatUpload(flag.equals("true"));
            log.info("Current repeat upload mode:" + sortConfig.isRepeatUpload());
            map.put("Status", true);
        } catch (final Exception ex) {
            map.put("Status", false);
            log.error("Change repeat upload mode error " + ex.getMessage());
        } finally {
            // Rendering in finally guarantees a reply on both the success and the failure path.
            renderJson(channel, map);
        }
    }

    public ChangeUploadJsonService(
            final SortConfig sortConfig) {
        this.sortConfig = sortConfig;
    }
}
