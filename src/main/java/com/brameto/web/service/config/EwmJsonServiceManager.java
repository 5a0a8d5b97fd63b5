/*
 * Turns raw fixed-width telegrams read from a Netty channel into a list of fields and dispatches
 * each one to a registered service chosen by one of those fields. onReceived wraps every message
 * in a new task for the inherited executor. The task prints, checks and parses the bytes, reads
 * the list entry at the index held in routeKey, and passes the list to the service registered
 * under that entry's value. The constructor passes the pool sizes to the base class, and
 * configuration sets routeKey afterwards.
 */
package com.brameto.web.service.config;

import cn.hutool.core.util.StrUtil;

import com.brameto.common.socket.framework.base.manager.handler.BaseJsonServiceManager;
import com.brameto.common.socket.framework.base.service.JsonService;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.jboss.netty.channel.Channel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EwmJsonServiceManager extends BaseJsonServiceManager {

    private static final Logger log = LoggerFactory.getLogger(EwmJsonServiceManager.class);

    //*****************************************************************************************
    /**
     * 名称
     */
    private final String name;

    /**
     * 路由关键字
     */
    private String routeKey = "0";

    /**
     * 构造
     */
    public EwmJsonServiceManager(int corePoolSize, int maxPoolSize){
        // The name comes from the runtime class, so EwmJsonServiceManager yields
        // "ewmJsonServiceManager", the same string as EWM_JSON_MANAGER and the services'
        // managerNames. It is assigned before init runs.
        this.name = StrUtil.lowerFirst(this.getClass().getSimpleName());
        super.init(corePoolSize,maxPoolSize);
    }

    @Override
    public List<String> parseRequestData(byte[] request) {
        List<String> requestContent = new ArrayList<String>();

        try{
            String msg = new String(request,StandardCharsets.UTF_8);
            // The cursor advances by each field width in turn (8, 8, 18, 2, 10, 4, 4), which puts
            // the telegram type at chars 50 to 53.
            int cursor = 0;
            // parseItem strips '^' and spaces, so a padded field such as "AB^^^^^^" is stored as
            // "AB".
            requestContent.add(EwmMsgTools.parseItem(msg,cursor,cursor+8));// sender
            cursor = cursor + 8;
            requestContent.add(EwmMsgTools.parseItem(msg,cursor,cursor+8));// receiver
            cursor = cursor + 8;
            requestContent.add(EwmMsgTools.parseItem(msg,cursor,cursor+18));// contact
            cursor = cursor + 18;
            requestContent.add(EwmMsgTools.parseItem(msg,cursor,cursor+2));// shake
            cursor = cursor + 2;
            requestContent.add(EwmMsgTools.parseItem(msg,cursor,cursor+10));// telegramNo
            cursor = cursor + 10;
            requestContent.add(EwmMsgTools.parseItem(msg,cursor,cursor+4));// planError
            cursor = cursor + 4;
            requestContent.add(EwmMsgTools.parseItem(msg,cursor,cursor+4));// telegramType
            cursor = cursor + 4;
            // The body runs from char 54 to the end, without the closing CR LF. With a 60-char
            // message the body is chars 54 to 57. A message shorter than 56 chars throws here, is
            // logged, and returns the fields gathered so far, so handlers that need 8 entries
            // ignore it.
            requestContent.add(msg.substring(cursor, msg.length()-2));// telegram body, CR LF dropped
        }catch (Exception e){
            log.error("[{}] parse data error -- {}", this.getName(),e.getMessage());
        }

        return requestContent;
    }

    @Override
    public String buildResponseData(List<String> response) {
        StringBuilder responseContent = new StringBuilder();
        try {
            // Each entry is followed by "^", so ["A","B"] becomes "A^B^". An empty list gives "".
            // A null list throws inside the try, is logged, and also gives "".
            for(String s: response){
                responseContent.append(s).append("^");
            }
        }catch (Exception e){
            log.error("[{}] build data error -- {}", this.getName(),e.getMessage());
        }

        return responseContent.toString();
    }

    @Override
    public void onReceived(Object sender, Channel channel, String message, Object content) {
        // The cast happens before the task is built, so content that is not a byte[] throws on the
        // calling thread rather than in the pool.
        byte[] request = (byte[])content;
        //每次都需要new出来,以保证线程安全
        Runnable serviceTask = () -> {
            String routeKey = this.bindRouteKey();//路由键从此绑定，只赋值一次
            String remoteAddress = channel.getRemoteAddress().toString();
            try{
                //调试印记
                if(this.printReceivedLog){
                    this.printReceivedInfo(channel,request);
                }
                //合规检测
                if(!this.examineReceivedInfo(channel,request)){
                    log.error("Channel-[{}] Examine data failure", remoteAddress);
                    return;
                }
                //数据解析
                List<String> requestContentList = this.parseRequestData(request);
                if(requestContentList == null){
                    log.error("Channel-[{}] Request data is empty", remoteAddress);
                    return;
                }
                //执行服务
                String serviceName = requestContentList.get(Integer.parseInt(routeKey));//注意这里的转换
                if(StrUtil.isBlank(serviceName)){
                    log.error("Channel-[{}] Request route is empty", remoteAddress);
                    return;
                }
                JsonService accessor = this.container.getJsonService(serviceName);
                if(accessor == null){
                    log.error("Channel-[{}] Request handle is empty", remoteAddress);
                    return;
                }

                if(!this.printReceivedLog){
                    // With manager-wide printing off, a service whose isLog is true still gets the
                    // raw message printed, but only after routing has succeeded.
                    if(accessor.isLog()){
                        this.printReceivedInfo(channel,request);
                    }
                }

                Class<?> clz = accessor.getClass();
                Method[] methods = clz.getDeclaredMethods();
                if(methods.length < 1){
                    accessor.handleRequest(channel,requestContentList,routeKey);
                }else{
                    accessor.handleRequest(channel,requestContentList, routeKey);
                }
            }catch (Exception ex){
                // Failures in key parsing, lookup or the service's own handleRequest all end here.
                // The failure is logged with the remote address, and the message gets no reply.
                log.error("[{}] when json server handlerRequest exception  [{}] -- {}",this.getName(),remoteAddress,ex.getMessage());
            }
        };

        //--添加进队列
        this.execute(serviceTask);
    }

    @Override
    protected void initServices(){
        //--加载所有带基础注解服务
        this.autoLoadServices();
    }

    @Override
    protected String bindRouteKey() {
        return this.routeKey;
    }

    @Override
    protected void printReceivedInfo(Channel channel, byte[] content){
        String info = new String(content,StandardCharsets.UTF_8);
        log.info("Channel-["+channel.getRemoteAddress()+"] Read json data-[" + info + "]" );
    }

    @Override
    protected boolean examineReceivedInfo(Channel channel, byte[] content) {
        return true;
    }

    @Override
    protected String getName() {
        return this.name;
    }

    //*****************************************************************************************
    //*****************************************************************************************
    public void setRouteKey(final String routeKey) {
        // Called by EwmSocketConfig right after construction. The value must be a decimal index
        // into the parsed field list.
        this.routeKey = routeKey;
    }
}
