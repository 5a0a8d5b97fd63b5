/*
 * Entry point that boots the Spring context over the com.brameto packages with transactions, async
 * methods and scheduling enabled, and registers the MyBatis mappers from the mapper package.
 */
package com.brameto;

import org.mybatis.spring.annotation.MapperScan;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.transaction.annotation.EnableTransactionManagement;

/**
 * @ClassName SimbaSorterApplication
 * @Description 分拣模块启动类
 */
@SpringBootApplication(scanBasePackages = {"com.brameto"})
@EnableTransactionManagement
@EnableAsync
@EnableScheduling
@MapperScan(basePackages = {"com.brameto.databases.mapper"})
public class SimbaSorterApplication {
    private static final Logger log = LoggerFactory.getLogger(SimbaSorterApplication.class);
    public static void main(String[] args) {
        SpringApplication.run(SimbaSorterApplication.class, args);
        // Reached only after run returns, which is after the context is refreshed and application
        // runners such as the init runner have finished.
        log.info("==================SimbaSorterApplication启动成功================");
    }
}
