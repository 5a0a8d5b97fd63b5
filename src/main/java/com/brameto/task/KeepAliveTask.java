/*
 * Every three seconds, starting five seconds after startup, asks ChannelsService to deal with
 * links that have gone over their time.
 */
package com.brameto.task;

import com.brameto.services.ChannelsService;

import lombok.RequiredArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.Scheduled;

@Configuration
@RequiredArgsConstructor
public class KeepAliveTask  {

    private final static Logger log= LoggerFactory.getLogger(KeepAliveTask.class);
    private final ChannelsService channelsService;

    @Scheduled(initialDelay = 5000, fixedDelay = 3000)
    public void run() {
        try {
            // Exceptions are caught and logged by message only, without the stack trace.
            this.channelsService.handlerOverTimeLink();
        } catch (Exception ex) {
            log.error("Catch an exception ["+ex.getMessage()+"]");
        }
    }
}
