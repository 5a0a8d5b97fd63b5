/*
 * REST endpoint under /data/slot/pack that returns one page of slot pack records. The page comes
 * from the request through DataUtil.pageParamConvert, and the filter is built from its parameter
 * map by DataUtil.getQueryWrapperFromParams. The service result is wrapped in R.ok.
 */
package com.brameto.databases.controller;

import com.brameto.common.data.DataUtil;
import com.brameto.common.data.TablePageRp;
import com.brameto.common.util.R;
import com.brameto.databases.service.ITtSlotPackInfoService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * <p>
 * 格口打包记录表 前端控制器
 * </p>
 */
@RestController
@RequestMapping("/data/slot/pack")
public class TtSlotPackController {
    private static final Logger log = LoggerFactory.getLogger(TtSlotPackController.class);
    private final ITtSlotPackInfoService slotPackInfoService;

    @PostMapping("page")
    public R<?> page(@RequestBody @Validated TablePageRp rp) {
        return R.ok(slotPackInfoService.page(DataUtil.pageParamConvert(rp), DataUtil.getQueryWrapperFromParams(rp.getMaps())));
    }

    public TtSlotPackController(final ITtSlotPackInfoService slotPackInfoService) {
        this.slotPackInfoService = slotPackInfoService;
    }
}
