// Stand-in for Amazon In-App Purchasing (a billing service; not rebuilt, no network): called members only.
// The app asks for no purchase updates, so the stand-in never sends this answer.
package com.amazon.inapp.purchasing;

public class PurchaseUpdatesResponse {
	public enum PurchaseUpdatesRequestStatus {
		SUCCESSFUL, FAILED
	}

	private final String requestId;
	private final PurchaseUpdatesRequestStatus status;

	PurchaseUpdatesResponse(String requestId, PurchaseUpdatesRequestStatus status) {
		this.requestId = requestId;
		this.status = status;
	}

	public String getRequestId() {
		return requestId;
	}

	public PurchaseUpdatesRequestStatus getPurchaseUpdatesRequestStatus() {
		return status;
	}
}
