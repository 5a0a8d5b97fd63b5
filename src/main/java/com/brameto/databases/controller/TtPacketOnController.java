/*
 * REST endpoint under /data/packet/on that returns one page of packet on records. The page is
 * built from the request by DataUtil.pageParamConvert, and the query filter is built from its
 * parameter map by DataUtil.getQueryWrapperFromParams. The service result is wrapped in R.ok.
 */
package com.brameto.databases.controller;

import com.brameto.common.data.DataUtil;
import com.brameto.common.data.TablePageRp;
import com.brameto.common.util.R;
import com.brameto.databases.service.ITtPacketOnInfoService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * <p>
 * 包裹上车记录表 前端控制器
 * </p>
 */
@RestController
@RequestMapping("/data/packet/on")
public class TtPacketOnController {
    private static final Logger log = LoggerFactory.getLogger(TtPacketOnController.class);
    private final ITtPacketOnInfoService packetOnInfoService;

    @PostMapping("page")
    public R<?> page(@RequestBody @Validated TablePageRp rp) {
        return R.ok(packetOnInfoService.page(DataUtil.pageParamConvert(rp), DataUtil.getQueryWrapperFromParams(rp.getMaps())));
    }

    public TtPacketOnController(final ITtPacketOnInfoService packetOnInfoService) {
        this.packetOnInfoService = packetOnInfoService;
    }
}
