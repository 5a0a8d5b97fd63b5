/*
 * Builds sorter messages and sends them through UdpCommunicator, and separately probes whether a
 * UDP endpoint answers. Both send methods set the sorter id to "layer" followed by the configured
 * area and stamp the current epoch milliseconds. They then hand the object on and log any
 * exception from the send at info level, so callers never learn of a failed send. The probe opens
 * its own channel and does not go through UdpCommunicator.
 */
package com.brameto.wbapi.udp;

import com.brameto.services.params.SortConfig;

import java.net.DatagramPacket;
import java.net.InetSocketAddress;
import java.net.PortUnreachableException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class SorterMonitorSystem {
    private static final Logger log = LoggerFactory.getLogger(SorterMonitorSystem.class);

    @Resource
    private SortConfig sortConfig;
    @Resource
    private UdpCommunicator udpCommunicator;

    // UDP检测固定超时时间（秒）
    private static final int TIMEOUT_SECONDS = 3;

    // 转换为毫秒（Socket超时需要毫秒）
    private static final int TIMEOUT_MILLIS = TIMEOUT_SECONDS * 1000;

    /**
     * 发送项目扫描数据
     *
     * @param barcode     箱码ID
     * @param placeId     货位编号
     * @param operation   操作标识
     */
    public void sendBarCodeToSap(String barcode, String placeId, Integer operation) {
        // 构建项目扫描数据
        SorterItem sorterItem = new SorterItem();
        // For an area of 2, the id becomes "layer2".
        sorterItem.setSorterId("layer" + sortConfig.getArea());
        sorterItem.setPlaceId(placeId);
        // The value passed as operation lands in the item's action ("i") key. The item's own
        // operation ("a") key keeps its default "itm".
        sorterItem.setAction(operation);
        sorterItem.setBarcode(barcode);
        sorterItem.setTimestamp(System.currentTimeMillis());

        try {
            // 发送UDP数据
            udpCommunicator.sendItemData(sorterItem);
            log.info("项目扫描数据发送成功{}", sorterItem);
        } catch (Exception e) {
            log.info("项目扫描数据发送失败{}", sorterItem);
            log.info("项目数据发送失败：" + e.getMessage());
        }
    }

    /**
     * 发送状态变更数据
     *
     * @param operation 状态
     */
    public void sendStatusToSap(Integer operation) {
        // 构建状态变更数据
        SorterStatus sorterStatus = new SorterStatus();
        sorterStatus.setSorterId("layer" + sortConfig.getArea());
        sorterStatus.setStatus(operation);
        sorterStatus.setTimestamp(System.currentTimeMillis());

        try {
            // 发送UDP数据
            udpCommunicator.sendStatusData(sorterStatus);
            log.info("状态变更数据发送成功");
        } catch (Exception e) {
            log.info("状态数据发送失败：" + e.getMessage());
        }
    }

    /**
     * 检测UDP端口是否可达
     * @param host UDP服务器IP
     * @param port UDP服务器端口
     * @return true=端口可达，false=端口不可达
     */
    public boolean checkUdpPortReachable(String host, int port) {
        return isUdpPortReachable(host, port, TIMEOUT_MILLIS);
    }

    /**
     * 核心UDP检测逻辑：发送探测包并等待响应
     */
    private boolean isUdpPortReachable(String host, int port, int timeoutMillis) {
        // Blocking mode is needed for the socket adaptor's receive, which honours the timeout. The
        // probe sends "UDP_PROBE" in the platform default charset. It then waits up to
        // timeoutMillis (3000 through the public method) for any datagram of up to 1024 bytes on
        // this channel, without checking who sent it.
        try (DatagramChannel channel = DatagramChannel.open()) {
            channel.configureBlocking(true);
            channel.socket().setSoTimeout(timeoutMillis);
            InetSocketAddress targetAddress = new InetSocketAddress(host, port);

            // 发送UDP探测包
            String probeMsg = "UDP_PROBE";
            byte[] sendData = probeMsg.getBytes();
            channel.send(ByteBuffer.wrap(sendData), targetAddress);

            // 等待响应（通过套接字适配器接收，超时设置才会生效）
            DatagramPacket receivePacket = new DatagramPacket(new byte[1024], 1024);
            channel.socket().receive(receivePacket);

            // 有响应=端口可达
            return receivePacket.getLength() > 0;

        } catch (SocketTimeoutException e) {
            log.info("端口检测超时");
            return false;
        } catch (PortUnreachableException e) {
            log.info("端口不可达");
            return false;
        } catch (Exception e) {
            log.info("检测异常：" + e.getMessage());
            return false;
        }
    }
}
