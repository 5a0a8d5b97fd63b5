/*
 * Handles a plat login request that arrives as a JSON map on a Netty channel, and replies with a
 * single map rendered back to that channel. It reads UserName, PassWord and platID. When both
 * credentials are non-empty, it first logs the employee out through apiClientExample and clears
 * the Redis key platIdUser:<UserName>. It then logs in again and stores platID under that same
 * key, which PlatScanJsonService reads to check that a scanning worker is on the right plat. Last,
 * it applies the request's WeightPercent to the matching SorterInfo, whatever the login outcome
 * was.
 */
package com.brameto.handle.plat;

import com.baomidou.mybatisplus.core.toolkit.StringUtils;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.brameto.common.socket.framework.annotation.NetJsonService;
import com.brameto.common.socket.framework.base.service.BaseJsonService;
import com.brameto.databases.service.ITtVersionInfoService;
import com.brameto.services.SorterService;
import com.brameto.services.beans.SorterInfo;
import com.brameto.services.params.SortConfig;
import com.brameto.wbapi.ApiClientExample;
import com.brameto.wbapi.RequestEntities;

import java.util.HashMap;
import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.jboss.netty.channel.Channel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.redis.core.RedisTemplate;

/**
 * Registered with platDefaultJsonServiceManager, the manager that every service in this package
 * names.
 */
@NetJsonService(managerNames = "platDefaultJsonServiceManager")
@RequiredArgsConstructor
public class PlatLoginService extends BaseJsonService {

    private static final Logger log = LoggerFactory.getLogger(PlatLoginService.class);

    /**
     * 版本信息服务接口
     */
    private final ITtVersionInfoService versionInfoService;
    private final SorterService sorterService;
    private final SortConfig sortConfig;
    private final ApiClientExample apiClientExample;

    /**
     * Raw template used only for the platIdUser:<UserName> key, which is written on logout and on
     * login.
     */
    private final RedisTemplate redisTemplate;

    @Override
    public boolean isLog() {
        return true;
    }

    @Override
    public String getName() {
        return "Login";
    }

    @Override
    public void handleRequest(Channel channel, Object content, String routeKey) {
        Map<String, Object> map = new HashMap<>();
        //设置路由命令的响应服务
        map.put(routeKey, "AckLogin");
        try {
            Map<String, Object> contentMap = (Map<String, Object>) content;
            // isUseVC and currentModel are fixed values, sent whatever the result is.
            map.put("isUseVC", 0);
            map.put("currentModel", "departure");
            //获取请求中的用户名、密码和平台ID
            String userName = contentMap.get("UserName").toString();
            String passWord = contentMap.get("PassWord").toString();
            String platID = contentMap.get("platID").toString();
            map.put("username", userName);

            if (!StringUtils.isEmpty(userName) && !StringUtils.isEmpty(passWord)) {
                // 处理登录逻辑
                // WB系统退出登录
                try {
                    RequestEntities.LogoutRequest logoutRequest = new RequestEntities.LogoutRequest();
                    // UserName and platID must parse as integers. Otherwise the inner catch runs
                    // before the Redis key is cleared.
                    logoutRequest.setEmployee_id(Integer.parseInt(userName));
                    logoutRequest.setSort_place_id(sortConfig.getSortPlaceId());
                    logoutRequest.setIn_feed_place_id(Integer.parseInt(platID));
                    apiClientExample.logout(logoutRequest);
                    //清除redis中的登录平台
                    redisTemplate.opsForValue().set("platIdUser:" + userName, null);
                } catch (Exception e) {
                    // This Error is always overwritten, because the login block below sets Result
                    // on both its success and its failure path.
                    map.put("Result", "Error");
                    log.info("logout error {}", e.getMessage());
                }

                //  调用 WB系统 登录
                try {
                    RequestEntities.LoginRequest loginRequest = new RequestEntities.LoginRequest();
                    loginRequest.setEmployee_id(Integer.parseInt(userName));
                    loginRequest.setSort_place_id(sortConfig.getSortPlaceId());
                    loginRequest.setIn_feed_place_id(Integer.parseInt(platID));
                    String result = apiClientExample.login(loginRequest);
                    ObjectMapper objectMapper = new ObjectMapper();
                    // 解析JSON字符串
                    JsonNode rootNode = objectMapper.readTree(result);
                    // 检查 data 字段是否存在
                    JsonNode dataNode = rootNode.get("data");
                    // A data node without employee_id throws here, and that is reported as a login
                    // Error. When present, the returned id replaces the echoed username.
                    if (dataNode != null) {
                        // 获取 employee_id 字段的值
                        String employeeId = dataNode.get("employee_id").asText();
                        // 将employee_id 放入 map
                        map.put("username", employeeId);
                    }
                    //存入redis
                    redisTemplate.opsForValue().set("platIdUser:" + userName, platID);
                    // Reached only after login, parsing and the Redis write have all succeeded.
                    // The key uses the request's UserName, not the returned employee_id.
                    map.put("Result", "success");
                } catch (Exception e) {
                    map.put("Result", "Error");
                }
                // With loginOnSap off, a failed login still reports success, so the API outcome
                // only reaches the client when that flag is set.
                if(!sortConfig.isLoginOnSap()){
                    map.put("Result","success");
                }
            } else {
                // Empty credentials skip both API calls, but the weight ratio below is still
                // applied.
                map.put("Result", "username or password can't be null");
            }
            //获取平台ID对应的Sorter信息
            String platId = contentMap.get("platID").toString();
            // WeightPercent defaults to 1. For example, "0.8" sets 0.8, "0" stays 0, "-2" becomes
            // 1, and a non-numeric value throws into the outer catch.
            String weightPercent = contentMap.getOrDefault("WeightPercent", "1").toString();
            // An unknown platID is ignored and leaves no trace in the reply.
            SorterInfo sorterInfo = sorterService.getSorterById(platId);
            if (sorterInfo != null) {
                double ratio = Double.parseDouble(weightPercent);
                if (ratio < 0) {
                    ratio = 1;
                }
                sorterInfo.setWeightRatio(ratio);
            }
        } catch (Exception e){
            // Replaces any Result set earlier.
            map.put("Result", "error:" + e.getMessage());
            log.error("Login json service error " + e.getMessage());
        }
        renderJson(channel, map);
    }
}
