/*
 * REST endpoints under /data/basic/config that list basic configuration rows a page at a time and
 * save one row sent in the request body. The page size and number come from
 * DataUtil.pageParamConvert on the request, and the filter comes from
 * DataUtil.getQueryWrapperFromParams on its parameter map.
 */
package com.brameto.databases.controller;

import com.brameto.common.data.DataUtil;
import com.brameto.common.data.TablePageRp;
import com.brameto.common.util.R;
import com.brameto.databases.entity.TtBasicConfig;
import com.brameto.databases.service.ITtBasicConfigService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * <p>
 * 基础配置表 前端控制器
 * </p>
 */
@RestController
@RequestMapping("/data/basic/config")
public class TtBasicConfigController {
    private static final Logger log = LoggerFactory.getLogger(TtBasicConfigController.class);
    private final ITtBasicConfigService basicConfigService;

    @PostMapping("page")
    public R<?> page(@RequestBody @Validated TablePageRp rp) {
        return R.ok(basicConfigService.page(DataUtil.pageParamConvert(rp), DataUtil.getQueryWrapperFromParams(rp.getMaps())));
    }

    /**
     * Runs inside a Spring transaction, so an unchecked exception from saveOrUpdate rolls the
     * write back. The service's result is returned inside R.ok.
     */
    @Transactional
    @PostMapping("save_or_update")
    public R add(@RequestBody @Validated TtBasicConfig bean) {
        return R.ok(basicConfigService.saveOrUpdate(bean));
    }

    public TtBasicConfigController(final ITtBasicConfigService basicConfigService) {
        this.basicConfigService = basicConfigService;
    }
}
