/*
 * Logs a user out of a feeding platform. It reads UserName and platID, calls the external logout
 * API with the employee id, sort place and in-feed place, clears the user's Redis login entry, and
 * replies under the route key with "AckLogin" and a Result string. When isLoginOnSap() is false,
 * Result is forced to success even if the API call or the Redis step failed.
 */
package com.brameto.handle.plat;

import com.baomidou.mybatisplus.core.toolkit.StringUtils;
import com.brameto.common.socket.framework.annotation.NetJsonService;
import com.brameto.common.socket.framework.base.service.BaseJsonService;
import com.brameto.services.SorterService;
import com.brameto.services.params.SortConfig;
import com.brameto.wbapi.ApiClientExample;
import com.brameto.wbapi.RequestEntities;

import java.util.HashMap;
import java.util.Map;

import org.jboss.netty.channel.Channel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.redis.core.RedisTemplate;

@NetJsonService(managerNames = "platDefaultJsonServiceManager")
public class PlatLoginOutService extends BaseJsonService {
    private static final Logger log = LoggerFactory.getLogger(PlatLoginOutService.class);

    @Override
    public boolean isLog() {
        return true;
    }

    @Override
    public String getName() {
        return "Logout";
    }


    private final SorterService sorterService;
    private final SortConfig sortConfig;
    private final ApiClientExample apiClientExample;
    /**
     * Only used to overwrite the per-user login key after a logout call that did not throw.
     */
    private final RedisTemplate redisTemplate;

    public PlatLoginOutService(final SorterService sorterService,
                               final SortConfig sortConfig,
                               final ApiClientExample apiClientExample,
                               final RedisTemplate redisTemplate) {
        this.sorterService = sorterService;
        this.sortConfig = sortConfig;
        this.apiClientExample = apiClientExample;
        this.redisTemplate = redisTemplate;
    }

    @Override
    public void handleRequest(Channel channel, Object content, String routeKey) {
        final Map<String, Object> responseMap = new HashMap<>();
        responseMap.put(routeKey, "AckLogin");
        try {

            final Map<String, Object> request = (Map<String, Object>) content;
            // Missing UserName or platID keys throw here. The outer catch reports them as "error:"
            // plus the message.
            String username = request.get("UserName").toString();
            String platID = request.get("platID").toString();
            responseMap.put("username", username);
            // An empty username skips the API call and the Redis update. The isLoginOnSap override
            // below is not reached in that case.
            if (StringUtils.isEmpty(username)) {
                responseMap.put("Result", "username or password can't be null");
            } else {
                try {
                    final RequestEntities.LogoutRequest requestParams = new RequestEntities.LogoutRequest();
                    // Both ids must parse as integers, for example "1001" and "5". A value like
                    // "A12" throws NumberFormatException, which the inner catch turns into Result
                    // Error with an info-level log.
                    requestParams.setEmployee_id(Integer.parseInt(username));
                    requestParams.setSort_place_id(sortConfig.getSortPlaceId());
                    requestParams.setIn_feed_place_id(Integer.parseInt(platID));
                    apiClientExample.logout(requestParams);
                    // 清空该用户的登录信息
                    redisTemplate.opsForValue().set("platIdUser:" + username, null);
                    responseMap.put("Result", "success");
                } catch (Exception e) {
                    responseMap.put("Result", "Error");
                    log.info("logout error {}", e.getMessage());
                }
                // This check runs after the inner try, so it replaces an Error from a failed call.
                // When isLoginOnSap() is true, the inner outcome stands.
                if (!sortConfig.isLoginOnSap()) {
                    responseMap.put("Result", "success");
                }


            }
        } catch (final Exception ex) {
            responseMap.put("Result", "error:" + ex.getMessage());
            log.error("Login json service error " + ex.getMessage());
        }
        // A reply is rendered on every path, including the empty-username and error paths.
        renderJson(channel, responseMap);
    }
}
