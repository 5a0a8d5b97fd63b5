/*
 * Declares shared beans: a Gson that writes null fields, a two-decimal number formatter, a Redis
 * template with string keys and JSON values, and a MyBatis-Plus interceptor that adds pagination
 * for MariaDB.
 */
package com.brameto.common.bean;

import com.baomidou.mybatisplus.annotation.DbType;
import com.baomidou.mybatisplus.extension.plugins.MybatisPlusInterceptor;
import com.baomidou.mybatisplus.extension.plugins.inner.PaginationInnerInterceptor;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.text.DecimalFormat;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.serializer.GenericJackson2JsonRedisSerializer;
import org.springframework.data.redis.serializer.StringRedisSerializer;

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
        // serializeNulls keeps null fields as explicit nulls in the output instead of dropping
        // them.
        return new GsonBuilder().serializeNulls().create();
    }

    /**
     * 数字控制
     *
     * @return 返回数字控制对象实例
     */
    @Bean
    public DecimalFormat decimalFormat() {
        // The pattern always prints two decimals and at least one integer digit, e.g. 3.14159
        // gives "3.14" and 0.5 gives "0.50".
        return new DecimalFormat("#0.00");
    }

    /**
     * Redis模板：键为字符串，值为JSON
     *
     * @return RedisTemplate
     */
    @Bean
    public RedisTemplate<String, Object> redisTemplate(RedisConnectionFactory connectionFactory) {
        RedisTemplate<String, Object> template = new RedisTemplate<>();
        template.setConnectionFactory(connectionFactory);
        template.setKeySerializer(new StringRedisSerializer());
        // Values are stored as JSON carrying type information, so readers get back the original
        // class, while keys stay readable strings.
        template.setValueSerializer(new GenericJackson2JsonRedisSerializer());
        return template;
    }

    /**
     * 分页插件
     *
     * @return MybatisPlusInterceptor
     */
    @Bean
    public MybatisPlusInterceptor mybatisPlusInterceptor() {
        MybatisPlusInterceptor interceptor = new MybatisPlusInterceptor();
        // The MariaDB dialect decides how the limit and offset clause is written for paged
        // queries.
        interceptor.addInnerInterceptor(new PaginationInnerInterceptor(DbType.MARIADB));
        return interceptor;
    }
}
