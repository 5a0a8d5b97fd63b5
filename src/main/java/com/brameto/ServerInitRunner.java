/*
 * Runs once after the Spring context starts, ahead of runners with a higher order value, loading
 * basic configuration and then initializing slots and the sorter in that sequence. If any step
 * throws, the later steps are skipped and only the message is logged; the exception is not
 * rethrown, so startup continues.
 */
package com.brameto;

import com.brameto.services.ConfigService;
import com.brameto.services.SlotService;
import com.brameto.services.SorterService;

import lombok.RequiredArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

@Component
@Order(1)
@RequiredArgsConstructor
public class ServerInitRunner implements ApplicationRunner {
    private static final Logger log = LoggerFactory.getLogger(ServerInitRunner.class);
    private final ConfigService     configService;
    private final SlotService       slotService;
    private final SorterService     sorterService;

    @Override
    public void run(ApplicationArguments args) {
        try{
            configService.loadBasicConfig();
            slotService.init();
            sorterService.init();
            String  startInfo = "[Init Runner] Init Components Successfully";
            log.info(startInfo);
        }catch (Exception ex){
            log.error("[Init Runner] catch error :" + ex.getMessage());
        }
    }
}
