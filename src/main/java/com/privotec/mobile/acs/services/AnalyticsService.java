/*
 * Holds a single constant value string for purchase analytics events.
 */
package com.privotec.mobile.acs.services;

public class AnalyticsService {

	public static final String FLURRY_VALUE_PURCHASE_COMPLETED_AFTER_PURCHASE = "Completed after purchase";
}
