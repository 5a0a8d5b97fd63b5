/*
 * REST endpoint under /data/packet/off that returns one page of packet off records to the front
 * end. The page comes from the request through DataUtil.pageParamConvert, and the filter is built
 * from its parameter map by DataUtil.getQueryWrapperFromParams. The service result is wrapped in
 * R.ok without change.
 */
package com.brameto.databases.controller;

import com.brameto.common.data.DataUtil;
import com.brameto.common.data.TablePageRp;
import com.brameto.common.util.R;
import com.brameto.databases.service.ITtPacketOffInfoService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * <p>
 * 包裹下件记录表 前端控制器
 * </p>
 */
@RestController
@RequestMapping("/data/packet/off")
public class TtPacketOffController {
    private static final Logger log = LoggerFactory.getLogger(TtPacketOffController.class);
    private final ITtPacketOffInfoService packetOffInfoService;

    @PostMapping("page")
    public R<?> page(@RequestBody @Validated TablePageRp rp) {
        return R.ok(packetOffInfoService.page(DataUtil.pageParamConvert(rp), DataUtil.getQueryWrapperFromParams(rp.getMaps())));
    }

    public TtPacketOffController(final ITtPacketOffInfoService packetOffInfoService) {
        this.packetOffInfoService = packetOffInfoService;
    }
}
