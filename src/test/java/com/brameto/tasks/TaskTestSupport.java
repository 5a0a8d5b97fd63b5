package com.brameto.tasks;


import cn.hutool.core.bean.BeanUtil;

import com.brameto.services.SorterService;
import com.brameto.services.beans.SorterInfo;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.test.util.ReflectionTestUtils;

/**
 * Helpers of the tasks tests: waiting for the program's pools and schedules, keeping the config
 * beans as they were, and taking this sorter lines out of memory again (SorterService.init
 * only adds lines).
 */
final class TaskTestSupport {

    private TaskTestSupport() {
    }


    /** The values of a params bean (MachineParams, SorterParams), to put back with restore. */
    static Map<String, Object> snapshot(Object params) {
        return BeanUtil.beanToMap(params);
    }

    static void restore(Map<String, Object> values, Object params) {
        BeanUtil.fillBeanWithMap(values, params, false);
    }

    @SuppressWarnings("unchecked")
    static void forgetSorters(SorterService sorterService, String... sorterIds) {
        Map<String, SorterInfo> clients = (ConcurrentHashMap<String, SorterInfo>) ReflectionTestUtils.getField(
                sorterService, "sortersClients");
        for (String sorterId : sorterIds) {
            sorterService.getSorters().remove(sorterId);
            clients.values().removeIf(info -> sorterId.equals(info.getSorterId()));
        }
    }
}
