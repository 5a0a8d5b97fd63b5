/*
 * Binds properties under the udp prefix into two fields through the setters. It exposes them as a
 * String bean, udpTargetHost, and an Integer bean, udpTargetPort. The bean methods return the
 * fields as they stand when called, so an unbound host gives null and an unbound port gives 0.
 * equals and hashCode cover both fields.
 */
package com.brameto.wbapi.udp;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@EnableConfigurationProperties
@ConfigurationProperties(prefix = "udp")
public class UdpConfig {
    /**
     * UDP目标主机地址
     */
    private String targetHost;

    /**
     * UDP目标端口
     */
    private int targetPort;

    // 提供Bean供依赖注入使用
    @Bean
    public String udpTargetHost() {
        return targetHost;
    }

    // 提供Bean供依赖注入使用
    @Bean
    public Integer udpTargetPort() {
        return targetPort;
    }

    public String getTargetHost() {
        return this.targetHost;
    }

    public int getTargetPort() {
        return this.targetPort;
    }

    public void setTargetHost(final String targetHost) {
        this.targetHost = targetHost;
    }

    public void setTargetPort(final int targetPort) {
        this.targetPort = targetPort;
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof UdpConfig)) return false;
        UdpConfig other = (UdpConfig)o;
        if (!other.canEqual(this)) return false;
        // The port is compared first as a primitive, then the host is compared null-safely.
        if (this.getTargetPort() != other.getTargetPort()) return false;
        Object thisTargetHost = this.getTargetHost();
        Object otherTargetHost = other.getTargetHost();
        if (thisTargetHost == null) {
            if (otherTargetHost != null) return false;
        } else if (!thisTargetHost.equals(otherTargetHost)) return false;
        return true;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof UdpConfig;
    }

    @Override
    public int hashCode() {
        // With port 9000 and a null host, the result is (1*59+9000)*59+43 = 534524.
        int PRIME = 59;
        int result = 1;
        result = result * PRIME + this.getTargetPort();
        Object targetHost = this.getTargetHost();
        result = result * PRIME + (targetHost == null ? 43 : targetHost.hashCode());
        return result;
    }

    @Override
    public String toString() {
        return "UdpConfig(targetHost=" + this.getTargetHost() + ", targetPort=" + this.getTargetPort() + ")";
    }
}
