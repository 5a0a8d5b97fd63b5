/*
 * Serializes sorter messages to JSON and sends each one as a single UDP datagram to the host and
 * port fixed at construction. The two public send methods skip a null argument with a warning.
 * Otherwise they serialize with one shared ObjectMapper and pass the text to sendUdpPacket, which
 * resolves the host, opens a fresh socket for each datagram and closes it after sending. Failures
 * during serialization or sending surface as UdpCommunicationException, the unchecked type nested
 * at the end.
 */
package com.brameto.wbapi.udp;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.PortUnreachableException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class UdpCommunicator {
    private static final Logger log = LoggerFactory.getLogger(UdpCommunicator.class);

    // 从配置文件读取UDP目标IP
    private final String targetHost;
    // 从配置文件读取UDP目标端口
    private final int targetPort;
    // JSON序列化工具
    private final ObjectMapper objectMapper;

    /**
     * 构造函数注入UDP目标IP和端口
     */
    public UdpCommunicator(
            @Value("${udp.target.host}") String udpTargetHost,
            @Value("${udp.target.port}") Integer udpTargetPort) {

        // 验证IP配置
        if (udpTargetHost == null || udpTargetHost.trim().isEmpty()) {
            throw new IllegalArgumentException("UDP目标主机配置不能为空，请检查udp.target.host");
        }

        // 验证端口配置
        if (udpTargetPort == null || udpTargetPort < 1 || udpTargetPort > 65535) {
            throw new IllegalArgumentException("UDP目标端口配置无效（必须为1-65535），请检查udp.target.port，当前值：" + udpTargetPort);
        }

        this.targetHost = udpTargetHost.trim();
        this.targetPort = udpTargetPort;
        this.objectMapper = new ObjectMapper();
    }

    /**
     * 发送项目扫描数据
     * @param sorterItem 项目扫描数据实体
     */
    public void sendItemData(SorterItem sorterItem) {
        if (sorterItem == null) {
            log.warn("发送项目扫描数据失败：数据对象为null");
            return;
        }

        // Serialization errors get their own message. Anything else, including a
        // UdpCommunicationException thrown by sendUdpPacket, is wrapped again, so the caller sees
        // an outer exception whose cause holds the specific reason.
        try {
            // 序列化为JSON字符串
            String jsonData = objectMapper.writeValueAsString(sorterItem);
            log.info("准备发送项目扫描数据：{}", jsonData);
            // 发送UDP数据
            sendUdpPacket(jsonData);
        } catch (JsonProcessingException e) {
            throw new UdpCommunicationException("项目扫描数据序列化失败", e);
        } catch (Exception e) {
            throw new UdpCommunicationException("项目扫描数据发送失败", e);
        }
    }

    /**
     * 发送状态变更数据
     * @param sorterStatus 状态变更数据实体
     */
    public void sendStatusData(SorterStatus sorterStatus) {
        if (sorterStatus == null) {
            log.warn("发送状态变更数据失败：状态对象为null");
            return;
        }

        // Follows the same path as sendItemData, with the status object as the payload.
        try {
            // 序列化为JSON字符串
            String jsonData = objectMapper.writeValueAsString(sorterStatus);
            log.info("准备发送状态变更数据：{}", jsonData);
            // 发送UDP数据
            sendUdpPacket(jsonData);
        } catch (JsonProcessingException e) {
            throw new UdpCommunicationException("状态变更数据序列化失败", e);
        } catch (Exception e) {
            throw new UdpCommunicationException("状态变更数据发送失败", e);
        }
    }

    /**
     * 核心UDP数据包发送逻辑
     * @param data 要发送的JSON字符串
     */
    private void sendUdpPacket(String data) {
        // Nothing is sent for null or empty text. The payload is encoded as UTF-8, so the length
        // in the success log is the byte count, not the character count.
        if (data == null || data.isEmpty()) {
            log.warn("UDP发送数据为空，忽略发送");
            return;
        }

        // 转换数据为字节数组（UTF-8编码）
        byte[] sendData = data.getBytes(StandardCharsets.UTF_8);

        // 解析目标IP
        InetAddress ipAddress;
        try {
            // The host is resolved on every send, so a name that stops resolving fails each call
            // here rather than at startup.
            ipAddress = InetAddress.getByName(targetHost);
        } catch (UnknownHostException e) {
            throw new UdpCommunicationException("解析目标主机地址失败：" + targetHost, e);
        }

        // 构建UDP数据包
        DatagramPacket sendPacket = new DatagramPacket(
                sendData,
                sendData.length,
                ipAddress,
                targetPort
        );

        // 发送UDP数据包
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setSoTimeout(3000);
            socket.send(sendPacket);
            log.info("UDP数据发送成功 | 目标: {}:{} | 数据长度: {}字节",
                    ipAddress.getHostAddress(), targetPort, sendData.length);
        } catch (SocketTimeoutException e) {
            throw new UdpCommunicationException("UDP发送超时（目标：" + targetHost + ":" + targetPort + "）", e);
        } catch (PortUnreachableException e) {
            throw new UdpCommunicationException("目标端口不可达（" + targetHost + ":" + targetPort + "）", e);
        } catch (SocketException e) {
            throw new UdpCommunicationException("UDP套接字创建失败", e);
        } catch (Exception e) {
            throw new UdpCommunicationException("UDP数据发送失败", e);
        }
    }

    /**
     * UDP通信异常封装
     */
    public static class UdpCommunicationException extends RuntimeException {
        /**
         * Unchecked, so callers need no throws clause. The message names the stage that failed,
         * and the cause keeps the underlying exception.
         */
        public UdpCommunicationException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
