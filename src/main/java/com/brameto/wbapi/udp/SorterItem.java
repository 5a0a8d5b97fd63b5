/*
 * Holds one scanned-item message for the sorter feed. SorterMonitorSystem fills an instance with
 * new and the setters, and UdpCommunicator turns it into JSON with Jackson. Jackson takes each
 * property's key from the @JsonProperty names, so the keys on the wire are the short ones: "a",
 * "s", "p", "i", "b" and "ts". The operation key starts as "itm" on every new instance, and the
 * other five start null. equals, canEqual and hashCode all use the same six values, so items with
 * identical content are equal and hash alike.
 */
package com.brameto.wbapi.udp;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.springframework.stereotype.Service;

/**
 * 项目扫描数据实体
 */
@Service
class SorterItem {
    /**
     * 操作标识，默认为"itm"
     */
    @JsonProperty("a")
    private String operation = "itm";

    /**
     * 分拣机标识
     */
    @JsonProperty("s")
    private String sorterId;

    /**
     * 货位编号
     */
    @JsonProperty("p")
    private String placeId;

    /**
     * 操作标识
     */
    @JsonProperty("i")
    private Integer action;

    /**
     * 箱码ID
     */
    @JsonProperty("b")
    private String barcode;

    /**
     * 时间戳
     */
    @JsonProperty("ts")
    private Long timestamp;

    /**
     * Leaves every field except operation null, and lets Jackson and Spring create instances
     * without arguments.
     */
    public SorterItem() {
    }

    public String getOperation() {
        return this.operation;
    }

    public String getSorterId() {
        return this.sorterId;
    }

    public String getPlaceId() {
        return this.placeId;
    }

    public Integer getAction() {
        return this.action;
    }

    public String getBarcode() {
        return this.barcode;
    }

    public Long getTimestamp() {
        return this.timestamp;
    }

    /**
     * When JSON is read, an "a" key overwrites the default "itm", and an explicit null there
     * leaves operation null. An absent "a" key keeps "itm".
     */
    @JsonProperty("a")
    public void setOperation(final String operation) {
        this.operation = operation;
    }

    @JsonProperty("s")
    public void setSorterId(final String sorterId) {
        this.sorterId = sorterId;
    }

    @JsonProperty("p")
    public void setPlaceId(final String placeId) {
        this.placeId = placeId;
    }

    @JsonProperty("i")
    public void setAction(final Integer action) {
        this.action = action;
    }

    @JsonProperty("b")
    public void setBarcode(final String barcode) {
        this.barcode = barcode;
    }

    @JsonProperty("ts")
    public void setTimestamp(final Long timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * Fields are compared in the order action, timestamp, operation, sorterId, placeId, barcode,
     * and the first mismatch returns false. Two nulls count as equal, while a null against a value
     * does not.
     */
    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof SorterItem)) return false;
        SorterItem other = (SorterItem)o;
        // Checking canEqual on the other object keeps equality symmetric: a subclass whose
        // canEqual rejects plain SorterItem objects is never equal to one, from either side.
        if (!other.canEqual(this)) return false;
        // The labelled block is left early by break when both actions match, so only a mismatch
        // reaches the return false below.
        checkAction: {
            Object thisAction = this.getAction();
            Object otherAction = other.getAction();
            if (thisAction == null) {
                if (otherAction == null) break checkAction;
            } else if (thisAction.equals(otherAction)) break checkAction;
            return false;
        }
        Object thisTimestamp = this.getTimestamp();
        Object otherTimestamp = other.getTimestamp();
        if (thisTimestamp == null) {
            if (otherTimestamp != null) return false;
        } else if (!thisTimestamp.equals(otherTimestamp)) return false;
        Object thisOperation = this.getOperation();
        Object otherOperation = other.getOperation();
        if (thisOperation == null) {
            if (otherOperation != null) return false;
        } else if (!thisOperation.equals(otherOperation)) return false;
        checkSorterId: {
            Object thisSorterId = this.getSorterId();
            Object otherSorterId = other.getSorterId();
            if (thisSorterId == null) {
                if (otherSorterId == null) break checkSorterId;
            } else if (thisSorterId.equals(otherSorterId)) break checkSorterId;
            return false;
        }
        Object thisPlaceId = this.getPlaceId();
        Object otherPlaceId = other.getPlaceId();
        if (thisPlaceId == null) {
            if (otherPlaceId != null) return false;
        } else if (!thisPlaceId.equals(otherPlaceId)) return false;
        Object thisBarcode = this.getBarcode();
        Object otherBarcode = other.getBarcode();
        if (thisBarcode == null) {
            if (otherBarcode != null) return false;
        } else if (!thisBarcode.equals(otherBarcode)) return false;
        return true;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof SorterItem;
    }

    @Override
    public int hashCode() {
        // Folds the six values in the same order as equals, multiplying by 59 at each step and
        // using 43 for a null, and int overflow wraps silently. For a fresh item, action and
        // timestamp are both null, so the first two steps give 1*59+43 = 102 and then 102*59+43 =
        // 6061, before the hash of "itm" is mixed in.
        int PRIME = 59;
        int result = 1;
        Object action = this.getAction();
        result = result * PRIME + (action == null ? 43 : action.hashCode());
        Object timestamp = this.getTimestamp();
        result = result * PRIME + (timestamp == null ? 43 : timestamp.hashCode());
        Object operation = this.getOperation();
        result = result * PRIME + (operation == null ? 43 : operation.hashCode());
        Object sorterId = this.getSorterId();
        result = result * PRIME + (sorterId == null ? 43 : sorterId.hashCode());
        Object placeId = this.getPlaceId();
        result = result * PRIME + (placeId == null ? 43 : placeId.hashCode());
        Object barcode = this.getBarcode();
        result = result * PRIME + (barcode == null ? 43 : barcode.hashCode());
        return result;
    }

    @Override
    public String toString() {
        // Prints field names rather than JSON keys. SorterMonitorSystem puts this text into its
        // success and failure log lines.
        return "SorterItem(operation=" + this.getOperation() + ", sorterId=" + this.getSorterId() + ", placeId=" + this.getPlaceId() + ", action=" + this.getAction() + ", barcode=" + this.getBarcode() + ", timestamp=" + this.getTimestamp() + ")";
    }
}
