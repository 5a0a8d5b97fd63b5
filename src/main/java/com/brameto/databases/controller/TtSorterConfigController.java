/*
 * REST endpoints under /data/sorter/config to page, delete and save sorter configuration rows.
 * Paging comes from DataUtil.pageParamConvert and filtering from
 * DataUtil.getQueryWrapperFromParams on the request's map. The two write endpoints each run in a
 * Spring transaction.
 */
package com.brameto.databases.controller;

import com.brameto.common.data.DataUtil;
import com.brameto.common.data.TableDeleteRp;
import com.brameto.common.data.TablePageRp;
import com.brameto.common.util.R;
import com.brameto.databases.entity.TtSorterConfig;
import com.brameto.databases.service.ITtSorterConfigService;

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
 * 分拣机配置表 前端控制器
 * </p>
 */
@RestController
@RequestMapping("/data/sorter/config")
public class TtSorterConfigController {
    private static final Logger log = LoggerFactory.getLogger(TtSorterConfigController.class);

    private final ITtSorterConfigService sorterConfigService;

    @PostMapping("page")
    public R<?> page(@RequestBody @Validated TablePageRp rp) {
        return R.ok(sorterConfigService.page(DataUtil.pageParamConvert(rp), DataUtil.getQueryWrapperFromParams(rp.getMaps())));
    }

    @Transactional
    @PostMapping("delete_by_id")
    public R deleteById(@RequestBody @Validated TableDeleteRp rp) {
        // Deletes by the id in the body alone. An unchecked exception inside removeById rolls the
        // transaction back, and the service's result is returned inside R.ok.
        return R.ok(sorterConfigService.removeById(rp.getId()));
    }

    @Transactional
    @PostMapping("save_or_update")
    public R add(@RequestBody @Validated TtSorterConfig bean) {
        // The validated entity from the body goes to saveOrUpdate as is, inside a transaction.
        return R.ok(sorterConfigService.saveOrUpdate(bean));
    }

    public TtSorterConfigController(final ITtSorterConfigService sorterConfigService) {
        this.sorterConfigService = sorterConfigService;
    }
}
