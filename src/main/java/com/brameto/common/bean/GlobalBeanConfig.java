package com.brameto.common.bean;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.text.DecimalFormat;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * @ClassName GlobalBeanConfig
 */
@Configuration
public class GlobalBeanConfig {
    /**
     * Gson实例
     *
     * @return Gson
     */
    @Bean
    public Gson gson() {
        // serializeNulls keeps null fields in the JSON output instead of dropping them.
        return new GsonBuilder().serializeNulls().create();
    }

    /**
     * 数字控制
     *
     * @return 返回数字控制对象实例
     */
    @Bean
    public DecimalFormat decimalFormat() {
        // Always two decimals with at least one integer digit, for example 0.5 formats as 0.50.
        return new DecimalFormat("#0.00");
    }
}
