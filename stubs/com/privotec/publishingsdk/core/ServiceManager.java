// Stand-in for the publishing SDK's services: with no validation server, no receipt is valid.
package com.privotec.publishingsdk.core;

import com.privotec.publishingsdk.services.PurchaseValidationDelegate;

public class ServiceManager {

	public static ServiceManager instance() {
		return new ServiceManager();
	}

	public PurchaseValidationService getPurchaseValidationService() {
		return new PurchaseValidationService();
	}

	public static class PurchaseValidationService {

		public void validateReceiptAndReport(PurchaseValidationDelegate delegate, String token, String price, String currency, String productId) {
			delegate.validationResponse(price, currency, productId, false);
		}
	}
}
