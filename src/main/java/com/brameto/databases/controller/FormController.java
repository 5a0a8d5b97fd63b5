/*
 * REST endpoints under /form that return report data to the front end. Each report endpoint takes
 * a validated FormRp body, passes its parameter map to one query method of
 * ITtPacketOffInfoReportService, and wraps whatever comes back in R.ok. These endpoints do no
 * filtering, grouping or checking of the map themselves; that work is left to the service methods.
 */
package com.brameto.databases.controller;

import com.brameto.common.data.FormRp;
import com.brameto.common.data.ParamDTO;
import com.brameto.common.util.R;
import com.brameto.databases.service.ITtPacketOffInfoReportService;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/form")
public class FormController {
    private static final Logger log = LoggerFactory.getLogger(FormController.class);
    private final ITtPacketOffInfoReportService packetOffInfoReportService;

    @PostMapping("slot/pack")
    public R<?> pack(@RequestBody @Validated FormRp rp) {
        return R.ok(packetOffInfoReportService.formBySlotPackCount(rp.getMaps()));
    }

    @PostMapping("slot/off")
    public R<?> off(@RequestBody @Validated FormRp rp) {
        return R.ok(packetOffInfoReportService.formBySlotCount(rp.getMaps()));
    }

    @PostMapping("plat")
    public R<?> plat(@RequestBody @Validated FormRp rp) {
        return R.ok(packetOffInfoReportService.formByPlat(rp.getMaps()));
    }

    @PostMapping("slot/off/line")
    public R<?> line(@RequestBody @Validated FormRp rp) {
        return R.ok(packetOffInfoReportService.formByLineSlotCount(rp.getMaps()));
    }

    @PostMapping("rate/read")
    public R<?> read(@RequestBody @Validated FormRp rp) {
        return R.ok(packetOffInfoReportService.formByReadRate(rp.getMaps()));
    }

    @PostMapping("sort/general")
    public R<?> sortGeneral(@RequestBody @Validated FormRp rp) {
        return R.ok(packetOffInfoReportService.formBySortGeneral(rp.getMaps()));
    }

    @PostMapping("efficiency/plat")
    public R<?> efficiencyPlatTime(@RequestBody @Validated FormRp rp) {
        return R.ok(packetOffInfoReportService.formByEfficiencyPlat(rp.getMaps()));
    }

    @PostMapping("rate/general")
    public R<?> generalRate(@RequestBody @Validated FormRp rp) {
        return R.ok(packetOffInfoReportService.formByGeneralRate(rp.getMaps()));
    }

    @PostMapping("max/sort")
    public R<?> maxSortByTime(@RequestBody @Validated FormRp rp) {
        return R.ok(packetOffInfoReportService.formByMaxSortTime(rp.getMaps()));
    }

    @PostMapping("time/rate/read")
    public R<?> readRateTime(@RequestBody @Validated FormRp rp) {
        return R.ok(packetOffInfoReportService.formByReadRateTime(rp.getMaps()));
    }

    @PostMapping("des")
    public R<?> desCode(@RequestBody @Validated FormRp rp) {
        return R.ok(packetOffInfoReportService.formByDesCode(rp.getMaps()));
    }

    @PostMapping("time/error")
    public R<?> errorCodeTime(@RequestBody @Validated FormRp rp) {
        return R.ok(packetOffInfoReportService.formByErrorCode(rp.getMaps()));
    }

    @PostMapping("time/slot")
    public R<?> slotTime(@RequestBody @Validated FormRp rp) {
        return R.ok(packetOffInfoReportService.formBySlot(rp.getMaps()));
    }

    @PostMapping("execute")
    public R<?> execute(@RequestBody @Validated FormRp rp) {
        Map<String, ParamDTO> params = rp.getMaps();
        // A body without a "sql" key gets an error result and never reaches the service.
        if (!params.containsKey("sql")) {
            return R.error("无有效参数");
        }
        String sql = params.get("sql")
                .getValue()
                .toString();
        List<Map<String, Object>> result = packetOffInfoReportService.execute(sql);
        // Only a null result counts as an error; an empty list is still returned with R.ok.
        if (result == null) {
            return R.error("无数据");
        }
        return R.ok(result);
    }

    /**
     * The report service is the only collaborator of this controller and is set once here.
     */
    public FormController(final ITtPacketOffInfoReportService packetOffInfoReportService) {
        this.packetOffInfoReportService = packetOffInfoReportService;
    }
}
