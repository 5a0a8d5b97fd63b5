/*
 * Holds trash slots in memory three ways: by string key, by error type, and by error type then
 * sorter id. Both getOrAdd methods create an empty list on first access and return the stored
 * list, so callers fill it in place. clear empties all three maps together, so they are rebuilt as
 * one set.
 */
package com.brameto.services.beans;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.Getter;

/**
 * 垃圾道口信息：按错误类型、按错误类型与分拣机的道口列表，以及已登记的垃圾道口
 */
@Getter
public class TrashSlotsInfo {
    private final ConcurrentHashMap<String, SlotInfo> trashSlotList = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<Integer, List<Integer>> trashSlotListByType = new ConcurrentHashMap<>();
    private final Map<Integer, Map<String, List<Integer>>> trashSLotListByTypeSorter = new ConcurrentHashMap<>();

    public void clear() {
        trashSlotList.clear();
        trashSlotListByType.clear();
        trashSLotListByTypeSorter.clear();
    }

    /**
     * Returns the stored list for the type, creating and storing an empty one first; items added
     * to it are seen by later lookups.
     */
    public List<Integer> getOrAdd(int typeId) {
        return trashSlotListByType.computeIfAbsent(typeId, k -> new ArrayList<>());
    }

    public List<Integer> getOrAdd(int typeId, String sorterId) {
        // a HashMap, so a lookup without a sorter (null) finds no list instead of throwing
        return trashSLotListByTypeSorter.computeIfAbsent(typeId, k -> new HashMap<>())
                .computeIfAbsent(sorterId, k -> new ArrayList<>());
    }
}
