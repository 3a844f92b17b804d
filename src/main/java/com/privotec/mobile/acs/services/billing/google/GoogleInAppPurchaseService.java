/*
 * Runs in-app billing through an IabHelper. The flow is: setup, then an inventory query, then
 * purchases, then results coming back from the activity. registerObservers builds the helper and
 * starts its asynchronous setup. On success, unless a restore request was already sent, setup
 * queries inventory for every SKU key in the non-consumable and consumable maps. The inventory
 * listener copies prices, currency codes and numeric prices into the base class maps and keeps the
 * Inventory. The purchase listener needs that saved Inventory for price details. purchaseImpl
 * launches the flow, and activityResult must forward the activity result so the helper can finish
 * it.
 */
package com.privotec.mobile.acs.services.billing.google;

import android.content.Intent;
import android.util.Log;

import com.privotec.mobile.acs.services.ActionUtilsWrapperJni;
import com.privotec.mobile.acs.services.AnalyticsService;
import com.privotec.mobile.acs.services.billing.InAppPurchaseServiceBase;
import com.privotec.mobile.acs.services.billing.google.v3.util.IabHelper;
import com.privotec.mobile.acs.services.billing.google.v3.util.IabResult;
import com.privotec.mobile.acs.services.billing.google.v3.util.Inventory;
import com.privotec.mobile.acs.services.billing.google.v3.util.Purchase;
import com.privotec.mobile.acs.services.billing.google.v3.util.SkuDetails;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.services.PurchaseValidationDelegate;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import junit.framework.Assert;

import org.apache.commons.collections.MapIterator;

public class GoogleInAppPurchaseService extends InAppPurchaseServiceBase {
	
	/**
	 * Divisor from store micros to whole units, so 1990000 micros becomes 1.99.
	 */
	public static final double UNIT_TO_MICROS = 1e6;
	
	IabHelper mHelper;
	Inventory mSavedInventory;
	/**
	 * Set to true only after setup succeeds, and before that activityResult ignores results. It is
	 * reset to false each time registerObservers runs.
	 */
	boolean mHelperSetupComplate = false;
	
	/**
	 * Shared by all instances. It turns the validation service's verdict into a valid or invalid
	 * notification to the native side.
	 */
	private static PurchaseValidationDelegate purchaseLogDelegate = new PurchaseValidationDelegate() {			
		@Override
		public void validationResponse(String price, String currency, String productID, Boolean isReceiptValid) {
			if (isReceiptValid) {
				new ActionUtilsWrapperJni().inAppPurchaseValid();
			} else {
				new ActionUtilsWrapperJni().inAppPurchaseInvalid();
			}
			Log.v("ReceiptValidation", "Validating receipt returned - is receipt valid: " + isReceiptValid);
		}
	};	
	

	protected void registerObservers() {		
		// This default string is replaced whenever the main activity supplies its own key.
		String base64EncodedPublicKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAiy6zzwqvR";
		base64EncodedPublicKey += "9";
		base64EncodedPublicKey += "pHQ0IPwKB2qVceJJ2NwPuB50YMT0UYOCJ+DnlLnkxqCMys9D6SIxX6FgPY8dmGUH0kfAswmH9P4VxRcam";
		base64EncodedPublicKey += "f6SQGv4bzRcp2Y1RZADV+seEakjqr79rLmWsrGbxxUGCaU29WrHY/8clXtCnuHAdx9uHsOKVbXlmOdkH7Qx6";
		base64EncodedPublicKey += "S7hiWXCTL2aH+jmDrZN1QGchuX0zyDUVgtSJmxPa4a1LM3Wia1MwcfgK6ypVx33sleWukUhXmDlw3l6TnrW+6DY";
		base64EncodedPublicKey += "qZFMYDjfm2KPHOj3bk1zUmCE2Uu26O3oGhXsCUTE5mqhSDQql/T9MThlcRhLF8adBOHE1zOBpRfFraOwIDAQA";
		base64EncodedPublicKey += "B";
		
		if (mMainActivity.getInAppKey() != null){
			base64EncodedPublicKey = mMainActivity.getInAppKey();
		}
		
		mHelperSetupComplate = false;
			
		// Create the helper, passing it our context and the public key to verify signatures with
		mHelper = new IabHelper(mMainActivity.getApplicationContext(),base64EncodedPublicKey);
		
		// Enable debug logging (for a production application, you should set this to false).
		mHelper.enableDebugLogging(mMainActivity.isLogEnable());		

		// Start setup. This is asynchronous and the specified listener
		// will be called once setup complete.
		logMessage("Starting setup.");
		try{
			// The listener runs later, so code after this call cannot assume setup has finished.
			mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
				public void onIabSetupFinished(IabResult result) {
					try {
						logMessage("Setup finished.");

						if (!result.isSuccess()) {
							// Oh noes, there was a problem.
							logMessage("Problem setting up in-app billing: " + result);
							return;
						}

						// Hooray, IAB is fully set up. Now, let's get an inventory of stuff we own.
						logMessage("Setup successful. Querying inventory.");
						// When a restore request was already sent, the inventory query is skipped,
						// but the setup flag is still set to true below. In that case
						// mSavedInventory stays unset until some other query fills it.
						if ( !mRestoreRequestSent ){  
							boolean queryDetails = true;
							List<String> inAppList = new ArrayList<String>();
							// Only the keys of the bidirectional maps are used here; these are the
							// store SKU IDs to look up.
							MapIterator it = mStoreToUserDataBidiMap.mapIterator();
							while(it.hasNext()) {
								it.next();
								String  skuID = (String)it.getKey();
								inAppList.add(skuID);
							}					
							
							it = mConsumablesStoreToUserDataBidiMap.mapIterator();
							while(it.hasNext()) {
								it.next();
								String  skuID = (String)it.getKey();
								inAppList.add(skuID);
							}	
							
							mHelper.queryInventoryAsync(queryDetails, inAppList, mGotInventoryListener);	 
						} 					
						mHelperSetupComplate = true;
					} catch (NullPointerException e) {
						
					}
				}
			});
		}catch (NullPointerException e) {
			
		}
	}	

	
	// Listener that's called when we finish querying the items and subscriptions we own
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		// Only a successful result updates anything, and only that result sets
		// mIsBillingSupported. A failed query returns early and leaves all price maps and the
		// saved inventory unchanged.
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			logMessage("Query inventory finished.");

			// Is it a failure?
			if (result.isFailure()) {
				logMessage("Failed to query inventory: " + result);
				return;
			}

			logMessage("Query inventory was successful");
			// Kept so that the purchase listener can look up the price and currency of the SKU
			// just bought.
			mSavedInventory = inventory;

			for (Map.Entry<String, String> entry : mStorePricesMap.entrySet()) {
				String skuID = entry.getKey();
				SkuDetails inventorySkuDetails = inventory.getSkuDetails(skuID);
				
				// nul pointer exception in case that mStorePricesMap contents (skuIDs)  not match the real store content
				if ( inventorySkuDetails == null ){
					System.out.println("Item " + skuID + " does not exist");
					continue;
				}
				
				String itemPrice = inventorySkuDetails.getPrice();
				// The map value is replaced in place with the store's formatted price string,
				// while the key stays the same.
				entry.setValue(itemPrice); 
				
				// Ownership is settled again for every non-consumable in the price map. Owned
				// items are marked purchased, and unowned ones go through the refund path.
				if (inventory.hasPurchase(skuID)){
					logMessage("skuID " + skuID + " purchased resored. Price: " + itemPrice );
					onItemPurchased(skuID);
				}
				else{
					logMessage("skuID " + skuID + " refund resored. Price: " + itemPrice );
					onItemPurchaseRefund(skuID);
				}
			}	
			// Runs once, after all non-consumable states have been applied.
			updateParams();
			
			for (Map.Entry<String, String> entry : mConsumablesStorePricesMap.entrySet()) {
				String skuID = entry.getKey();
				SkuDetails inventorySkuDetails = inventory.getSkuDetails(skuID);
				
				// nul pointer exception in case that mStorePricesMap contents (skuIDs)  not match the real store content
				if ( inventorySkuDetails == null ){
					System.out.println("Item " + skuID + " does not exist");
					continue;
				}
				
				String itemPrice = inventorySkuDetails.getPrice();
				entry.setValue(itemPrice);				
			}

			for (Map.Entry<String, String> entry : mStoreCurrencyCodes.entrySet()) {
				String skuID = entry.getKey();
				SkuDetails inventorySkuDetails = inventory.getSkuDetails(skuID);
				
				if ( inventorySkuDetails == null ){
					System.out.println("Item " + skuID + " does not exist");
					continue;
				}
				String itemCurrencyCode = inventorySkuDetails.getPriceCurrencyCode();
				entry.setValue(itemCurrencyCode);					
			}
			
			
			for (Map.Entry<String, Float> entry : mStorePriceValues.entrySet()) {
				String skuID = entry.getKey();
				SkuDetails inventorySkuDetails = inventory.getSkuDetails(skuID);
				
				if ( inventorySkuDetails == null ){
					System.out.println("Item " + skuID + " does not exist");
					continue;
				}
				
				long amount = inventorySkuDetails.getPriceAmountMicros();
				// The value is stored as a float in whole units, for example 4990000 micros gives
				// 4.99.
				entry.setValue(amount / (float) UNIT_TO_MICROS);				
			}			
			
			mIsBillingSupported = true;
		}
	};	
	
	/**
	 * The request code handed to launchPurchaseFlow for the purchase activity.
	 */
	static final int RC_REQUEST = 10001;
	
	// Listener that's called when we finish a purchase
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

			if (result.isFailure()) {
				logMessage("Error purchasing: " + result);
				// Any failed result, including one the user cancelled, is reported to the native
				// side as a refund.
				new ActionUtilsWrapperJni().inAppPurchaseRefund(); 
				return;
			}

			String itemID = purchase.getSku();
			logMessage("Purchase successful: " + itemID);
			// This line needs mSavedInventory from an earlier successful inventory query that held
			// this SKU.
			SkuDetails inventorySkuDetails = mSavedInventory.getSkuDetails(itemID);
			long  amount = inventorySkuDetails.getPriceAmountMicros();
			String priceString = Double.toString((amount / UNIT_TO_MICROS));
			String currencyCode = inventorySkuDetails.getPriceCurrencyCode();
			
			// The receipt joins the purchase JSON and its signature with a "$" separator.
			purchaseReceipt = purchase.getOriginalJson() + "$" + purchase.getSignature();
			Log.d(TAG, "OnIabPurchaseFinishedListener purchaseReceipt="+purchaseReceipt); 		
			// Receipt validation and purchase analytics run only for items with a price above
			// zero.
			if ((amount / UNIT_TO_MICROS) > 0) {
				ServiceManager sm = ServiceManager.instance();
				if (sm != null)   {
					Log.v("ReceiptValidation", "Validating receipt with currency code: " + currencyCode + ", Price: " + priceString + "and item ID:" + itemID);
					sm.getPurchaseValidationService().validateReceiptAndReport(purchaseLogDelegate, purchase.getToken(), priceString, currencyCode, itemID);
				}
				GoogleInAppPurchaseService.this.logAnalyticsForPurchase(itemID, AnalyticsService.FLURRY_VALUE_PURCHASE_COMPLETED_AFTER_PURCHASE);
			}
			
			String userItemID = itemID;
			
			//Test - check if mTestInAppFlag is not null
			if (mTestInAppFlag != null) {
				// In test mode a test SKU was bought, so the user's requested SKU mSku decides
				// which item to grant.
				userItemID = mSku;
			}
			
			// Find in users purchase
			boolean skuFound = false;
			if ( mStoreToUserDataBidiMap.get(userItemID) != null )
			{
				skuFound = true;
				onItemPurchased(userItemID);
				updateParams();
			} else  if ( mConsumablesStoreToUserDataBidiMap.get(userItemID) != null ) {
				skuFound = true;
				// The real store ID is saved and logged here, while the lookup above used
				// userItemID.
				saveConsumablePurchaseInformation(itemID);
				logAnalyticsForPurchaseConsumableItem(itemID);
				// Consuming the purchase lets the same consumable be bought again. No completion
				// listener is passed.
				mHelper.consumeAsync(purchase, null);
				// Only the last underscore-separated part goes to the native side, for example
				// "coins_pack_100" sends "100".
				String parts[] = userItemID.split("_");
				new ActionUtilsWrapperJni().newPurchase(parts[parts.length-1]); 
			}
			
			// When the SKU is in neither map, assertTrue(false) throws an AssertionFailedError.
			if (skuFound ==false){
				Assert.assertTrue( false );
			}
		}
	};
	
 
	/**
	 * Returns false when setup has not completed or when the helper does not claim the result. A
	 * NullPointerException thrown inside, for example after destroy has cleared mHelper, is
	 * swallowed and still returns true.
	 */
	public boolean activityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
		boolean ret_val = false;
		if ( mHelperSetupComplate ){
			try{
			    // Pass on the activity result to the helper for handling
			    if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
			        // not handled by the helper
			    		return ret_val;
			    }
			    else {
			        Log.d(TAG, "onActivityResult handled by IABUtil.");
			    }
			 } catch (NullPointerException e) {
				 
			 }
			ret_val = true;
		}
		return ret_val;
	}	
	

	/**
	 * Any exception is caught and printed, so the caller gets no signal that the launch failed.
	 */
	public void purchaseImpl() {
		try {
			String itemID = mSku;
			// Test
			if (mTestInAppFlag != null) {
				itemID = mTestInAppFlag;
				// The test item is consumed before launching, so it can be bought again in every
				// test run.
				mHelper.consumeTestItem(itemID);		
			}
	
			// Logs mSku even when the flow is launched for the test ID.
			logMessage("Launching purchase for " + mSku);
			mHelper.launchPurchaseFlow(mMainActivity, itemID, RC_REQUEST, mPurchaseFinishedListener);
		} catch (Exception ex){
			System.out.println("in app purchase: purchaseImpl() Exception");
			if ( ex != null && ex.getMessage() != null ){
				System.out.println("purchaseImpl() Exception: " + ex.getMessage());
			}
		}
	}	
	
	public void stop() {
	}

	/**
	 * The helper is cleared, but mHelperSetupComplate keeps its value.
	 */
	public void destroy() {
		// Dispose of the billing service, unbinding all communications
		if (mHelper != null) {
			mHelper.dispose();
		}
		mHelper = null;
	}

}
