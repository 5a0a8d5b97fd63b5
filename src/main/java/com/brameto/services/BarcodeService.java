/*
 * Decides whether the barcodes read for a parcel are acceptable, using switches from SorterParams
 * and the barcode mode from SortConfig, both injected by Spring.
 */
package com.brameto.services;

import com.brameto.services.beans.SortInfo;
import com.brameto.services.params.SortConfig;
import com.brameto.services.params.SorterParams;

import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class BarcodeService {
    private static final Logger log = LoggerFactory.getLogger(BarcodeService.class);

    @Resource
    private SorterParams sorterParams;

    @Resource
    private SortConfig sortConfig;

    private BarcodeService() {

    }

    /**
     * Checks run in order. With multi-code checking off, every list passes, even an empty one.
     * Otherwise an empty list fails and a single code passes. Barcode mode 1 rejects any list of
     * two or more. In any other mode, a list passes only when all its codes are equal: for
     * example, [A, A] passes and [A, B] fails.
     */
    public boolean checkBarcodeListValid(SortInfo info) {

        List<String> barcodeList = info.getBarcodeList();
        if (!sorterParams.isMultiCodeCheck()) {
            return true;
        }

        if (barcodeList.isEmpty()) {
            return false;
        }

        if (barcodeList.size() == 1) {
            return true;
        }

        if (sortConfig.getBarcodeMode() == 1) {
            return false;
        }

        List<String> list = barcodeList.stream().distinct().collect(Collectors.toList());
        if (list.size() <= 1) {
            return true;
        }else {
            return false;
        }
    }

    public boolean checkBarcodeValid(String barcode) {

        if (!sorterParams.isCheckBarcode()) {
            return true;
        }

        boolean ret = false;
        try {
            ret = true;
        } catch (Exception e) {
            ret = false;
        }
        return ret;
    }


}
