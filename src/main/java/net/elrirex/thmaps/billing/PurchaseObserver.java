/*
 * Base for billing listeners: subclasses implement the four callbacks, and ResponseHandler
 * delivers each one through post(), so they run on the looper of the Handler passed in.
 */
package net.elrirex.thmaps.billing;

import android.app.Activity;
import android.os.Handler;

/**
 * Receives the market's answers. ResponseHandler hands them on, and they run on the observer's
 * Handler.
 */
public abstract class PurchaseObserver {
	private final Handler mHandler;

	public PurchaseObserver(Activity activity, Handler handler) {
		mHandler = handler;
	}

	public abstract void onBillingSupported(boolean supported);

	public abstract void onPurchaseStateChange(Consts.PurchaseState purchaseState, String itemId, int quantity,
			long purchaseTime, String developerPayload);

	public abstract void onRequestPurchaseResponse(BillingService.RequestPurchase request, Consts.ResponseCode responseCode);

	public abstract void onRestoreTransactionsResponse(BillingService.RestoreTransactions request,
			Consts.ResponseCode responseCode);

	/**
	 * Queues the callback; it runs later on the handler's looper, not in the caller's stack.
	 */
	void post(Runnable callback) {
		mHandler.post(callback);
	}
}
