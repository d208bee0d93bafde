package net.elrirex.thmaps.billing;

import android.content.Context;

import java.util.function.Consumer;

/**
 * Hands the market's answers on to the registered observer. A purchase is recorded in the
 * PurchaseDatabase before the observer hears of it.
 */
public class ResponseHandler {
	private static PurchaseObserver sPurchaseObserver;

	public static synchronized void register(PurchaseObserver observer) {
		sPurchaseObserver = observer;
	}

	public static synchronized void unregister(PurchaseObserver observer) {
		if (sPurchaseObserver == observer)
			sPurchaseObserver = null;
	}

	/* Runs the answer on the registered observer's Handler; with no observer it is dropped. */
	private static synchronized void tell(final Consumer<PurchaseObserver> answer) {
		final PurchaseObserver observer = sPurchaseObserver;
		if (observer != null)
			observer.post(new Runnable() {
				public void run() {
					answer.accept(observer);
				}
			});
	}

	static void checkBillingSupportedResponse(final boolean supported) {
		tell(observer -> observer.onBillingSupported(supported));
	}

	static void responseCodeReceived(final BillingService.RequestPurchase request, final Consts.ResponseCode responseCode) {
		tell(observer -> observer.onRequestPurchaseResponse(request, responseCode));
	}

	static void responseCodeReceived(final BillingService.RestoreTransactions request,
			final Consts.ResponseCode responseCode) {
		tell(observer -> observer.onRestoreTransactionsResponse(request, responseCode));
	}

	static void purchaseResponse(Context context, final Consts.PurchaseState purchaseState, final String productId,
			final long purchaseTime, final String developerPayload) {
		if (purchaseState == Consts.PurchaseState.PURCHASED) {
			final PurchaseDatabase db = new PurchaseDatabase(context);
			db.updatePurchasedItem(productId, 1);
			db.close();
		}
		tell(observer -> observer.onPurchaseStateChange(purchaseState, productId, 1, purchaseTime, developerPayload));
	}
}
