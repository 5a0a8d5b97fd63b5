/*
 * Exposes the calls of ApiClientExample as HTTP endpoints under /api/test. Each endpoint unpacks
 * its JSON body or query parameters and passes the fields straight through. No state is kept
 * beyond the injected client, and IOException and InterruptedException are not handled here, so
 * they propagate to Spring's error handling. Responses take one of three shapes: R.ok around the
 * client result, a raw String, or an empty body for void methods.
 */
package com.brameto.wbapi;

import com.brameto.common.util.R;

import java.io.IOException;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * API客户端示例控制器
 * 提供RESTful接口调用外部API的功能
 */
@RestController
@RequestMapping("/api/test")
public class ApiClientController {
    
    /**
     * Field injection: the controller relies on Spring supplying this bean, so an instance
     * constructed by hand leaves it null.
     */
    @Autowired
    private ApiClientExample apiClientExample;
    
    @PostMapping("/login")
    public R<?> login(@RequestBody RequestEntities.LoginRequest request) throws IOException, InterruptedException {
        // login, logout, item lookup and item sorting result return the client result wrapped in
        // R.ok; a failed item sorting result save is thrown, like the notifications.
        return R.ok(apiClientExample.login(request));
    }

    @PostMapping("/logout")
    public R<?> logout(@RequestBody RequestEntities.LogoutRequest request) throws IOException, InterruptedException {
        return R.ok(apiClientExample.logout(request));
    }

    /**
     * 获取物品信息
     */
    @GetMapping("/item-sorting-info")
    public R<?> getItemSortingInfo(@RequestParam String wbBarcode) throws IOException, InterruptedException {
        // wbBarcode is a required query parameter; if it is absent, Spring answers 400 before this
        // method runs.
        return R.ok(apiClientExample.getItemSortingInfo(wbBarcode));
    }

    /**
     * 保存分拣结果
     */
    @PostMapping("/save-item-sorting-result")
    public R<?> saveItemSortingResult(@RequestBody RequestEntities.SaveItemSortingResultRequest request) throws IOException, InterruptedException {
        // Only four fields of the body are passed on, in the positional order the client method
        // takes them.
        return R.ok(apiClientExample.saveItemSortingResult(request.getWb_scanned_barcode(), request.getSorted_chute_number(), request.getSort_place_id(), request.getEmployee_id()));
    }

    /**
     * 通知周转箱分配
     */
    @PostMapping("/notify-tare-assign")
    public void notifyTareAssign(@RequestBody RequestEntities.NotifyTareAssignRequest request) throws IOException, InterruptedException {
        // Returns nothing, so a successful call answers with status 200 and an empty body.
        apiClientExample.notifyTareAssign(request.getTare_barcode(), request.getChute_number(), request.getSort_place_id(), request.getEmployee_id());
    }

    /**
     * 通知周转箱释放
     */
    @DeleteMapping("/notify-tare-release")
    public void notifyTareRelease(
            @RequestParam int tareBarcode,
            @RequestParam int chuteNumber,
            @RequestParam int sortPlaceId,
            @RequestParam int employeeId,
            @RequestParam List<String> sortedItemsBarcodes) throws IOException, InterruptedException {
        // Every parameter is required, and all but the barcode list are converted to int, so a
        // missing or non-numeric value fails with 400. Spring fills the list from repeated
        // sortedItemsBarcodes parameters or from one comma-separated value; for example, a,b gives
        // two entries.
        apiClientExample.notifyTareRelease(tareBarcode, chuteNumber, sortPlaceId, employeeId, sortedItemsBarcodes);
    }

    /**
     * 通知chute开启
     */
    @PostMapping("/notify-chute-open")
    public void notifyChuteOpen(@RequestBody RequestEntities.NotifyChuteOpenRequest request) throws IOException, InterruptedException {
        apiClientExample.notifyChuteOpen(request.getChute_number(), request.getSort_place_id(), request.getTare_barcode());
    }

    /**
     * 通知chute关闭
     */
    @DeleteMapping("/notify-chute-close")
    public void notifyChuteClose(@RequestParam int chuteNumber, @RequestParam int sortPlaceId, @RequestParam(required = false) Integer tareBarcode) throws IOException, InterruptedException {
        // tareBarcode is optional, so a request without it passes null to the client.
        apiClientExample.notifyChuteClose(chuteNumber, sortPlaceId, tareBarcode);
    }

    /**
     * 获取末端箱标签信息
     */
    @PostMapping("/get-last-mile-box-label-info")
    public String getLastMileBoxLabelInfo(@RequestBody RequestEntities.GetLastMileBoxLabelInfoRequest request) throws IOException, InterruptedException {
        // Unlike the item endpoints, the label info comes back as the raw string from the client,
        // not wrapped in R.
        return apiClientExample.getLastMileBoxLabelInfo(request.getQr_code(), request.getSort_place_id(), request.getSorted_items_barcodes());
    }

    /**
     * 通知临时箱创建
     */
    @PostMapping("/notify-temp-box-creation")
    public void notifyTempBoxCreation(@RequestBody RequestEntities.NotifyTempBoxCreationRequest request) throws IOException, InterruptedException {
        apiClientExample.notifyTempBoxCreation(request.getQr_code(), request.getSort_place_id());
    }

    /**
     * 获取箱事件
     */
    @GetMapping("/get-box-events")
    public String getBoxEvents() throws IOException, InterruptedException {
        // Takes no input; the raw string from the client is the response body.
        return apiClientExample.getBoxEvents();
    }

    /**
     * 保存箱分拣结果
     */
    @PostMapping("/save-box-sorting-result")
    public void saveBoxSortingResult(@RequestBody RequestEntities.SaveBoxSortingResultRequest request) throws IOException, InterruptedException {
        apiClientExample.saveBoxSortingResult(request.getQr_code(), request.getSorted_gate_number(), request.getSort_place_id());
    }
}
