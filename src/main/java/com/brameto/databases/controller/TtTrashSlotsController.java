/*
 * REST endpoints under /data/trash/slots to page, delete and save trash slot rows. Paging comes
 * from DataUtil.pageParamConvert and filtering from DataUtil.getQueryWrapperFromParams on the
 * request's map. The delete and save endpoints each run in a Spring transaction and return the
 * service's result inside R.ok.
 */
package com.brameto.databases.controller;

import com.brameto.common.data.DataUtil;
import com.brameto.common.data.TableDeleteRp;
import com.brameto.common.data.TablePageRp;
import com.brameto.common.util.R;
import com.brameto.databases.entity.TtTrashSlots;
import com.brameto.databases.service.ITtTrashSlotsService;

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
 * 废口配置表 前端控制器
 * </p>
 */
@RestController
@RequestMapping("/data/trash/slots")
public class TtTrashSlotsController {
    private static final Logger log = LoggerFactory.getLogger(TtTrashSlotsController.class);

    private final ITtTrashSlotsService trashSlotsService;

    @PostMapping("page")
    public R<?> page(@RequestBody @Validated TablePageRp rp) {
        return R.ok(trashSlotsService.page(DataUtil.pageParamConvert(rp), DataUtil.getQueryWrapperFromParams(rp.getMaps())));
    }

    @Transactional
    @PostMapping("delete_by_id")
    public R deleteById(@RequestBody @Validated TableDeleteRp rp) {
        // The row is picked only by the id in the body, and an unchecked exception rolls the
        // delete back.
        return R.ok(trashSlotsService.removeById(rp.getId()));
    }

    @Transactional
    @PostMapping("save_or_update")
    public R add(@RequestBody @Validated TtTrashSlots bean) {
        // The validated entity from the body goes to saveOrUpdate unchanged, inside a transaction.
        return R.ok(trashSlotsService.saveOrUpdate(bean));
    }

    public TtTrashSlotsController(final ITtTrashSlotsService trashSlotsService) {
        this.trashSlotsService = trashSlotsService;
    }
}
