/*
 * Groups response payloads as static nested data classes, each a plain field holder whose
 * accessors, equals, hashCode and toString come from Lombok's @Data. The outer class declares no
 * fields, so its own @Data adds no accessors. None of the classes holds logic or shared state:
 * callers fill instances through setters and read them back through getters.
 */
package com.brameto.wbapi;

import java.util.List;

import lombok.Data;

@Data
public class ResponseEntities {
	@Data
	public static class ErrorResponse {
		private String errorMessage;
	}
	@Data
	public static class LoginResponse {
		private Integer employee_id;
		private String employee_full_name;
	}
	@Data
	public static class LogoutResponse {
		private String message;
	}
	/**
	 * Lombok skips any method that already exists, so these hand-written getters and setters stand
	 * in for the generated ones, while equals, hashCode and toString are still generated.
	 */
	@Data
	public static class ItemSortingSearchError {
		public String getWb_scanned_barcode() {
			return wb_scanned_barcode;
		}
		public String getError_code() {
			return error_code;
		}
		public void setWb_scanned_barcode(String wb_scanned_barcode) {
			this.wb_scanned_barcode = wb_scanned_barcode;
		}
		public void setError_code(String error_code) {
			this.error_code = error_code;
		}
		private String wb_scanned_barcode;
		private String error_code;
	}
	@Data
	public static class ItemSortingInfo {
		public String getWb_scanned_barcode() {
			return wb_scanned_barcode;
		}
		/**
		 * Returns the stored list itself, so a caller's changes to it show in this object.
		 */
		public List<Integer> getOutbound_chutes() {
			return outbound_chutes;
		}
		public void setWb_scanned_barcode(String wb_scanned_barcode) {
			this.wb_scanned_barcode = wb_scanned_barcode;
		}
		public void setOutbound_chutes(List<Integer> outbound_chutes) {
			this.outbound_chutes = outbound_chutes;
		}
		private String wb_scanned_barcode;
		private List<Integer> outbound_chutes;
	}
	@Data
	public static class LastMileBoxLabelInformation {
		public String getQr_code() {
			return qr_code;
		}
		public String getLabel_information() {
			return label_information;
		}
		public Integer getGate_chute_number() {
			return gate_chute_number;
		}
		public void setQr_code(String qr_code) {
			this.qr_code = qr_code;
		}
		public void setLabel_information(String label_information) {
			this.label_information = label_information;
		}
		public void setGate_chute_number(Integer gate_chute_number) {
			this.gate_chute_number = gate_chute_number;
		}
		
		private String qr_code;
		private String label_information;
		/**
		 * Boxed Integer, so an unset chute number stays null rather than zero.
		 */
		private Integer gate_chute_number;
	}
	@Data
	public static class BoxEventStreamResponse {
		public String getEventStream() {
			return eventStream;
		}
		public void setEventStream(String eventStream) {
			this.eventStream = eventStream;
		}
		private String eventStream;
	}
}
