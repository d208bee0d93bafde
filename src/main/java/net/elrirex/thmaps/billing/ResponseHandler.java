package net.elrirex.thmaps.billing;

import android.content.Context;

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

	/* An answer for the observer, which tell() sets before the answer runs. */
	private static abstract class Answer implements Runnable {
		PurchaseObserver observer;
	}

	/* Runs the answer on the registered observer's Handler; with no observer it is dropped. */
	private static synchronized void tell(Answer answer) {
		answer.observer = sPurchaseObserver;
		if (answer.observer != null)
			answer.observer.post(answer);
	}

	static void checkBillingSupportedResponse(final boolean supported) {
		tell(new Answer() {
			public void run() {
				observer.onBillingSupported(supported);
			}
		});
	}

	static void responseCodeReceived(final BillingService.RequestPurchase request, final Consts.ResponseCode responseCode) {
		tell(new Answer() {
			public void run() {
				observer.onRequestPurchaseResponse(request, responseCode);
			}
		});
	}

	static void responseCodeReceived(final BillingService.RestoreTransactions request,
			final Consts.ResponseCode responseCode) {
		tell(new Answer() {
			public void run() {
				observer.onRestoreTransactionsResponse(request, responseCode);
			}
		});
	}

	static void purchaseResponse(Context context, final Consts.PurchaseState purchaseState, final String productId,
			final long purchaseTime, final String developerPayload) {
		if (purchaseState == Consts.PurchaseState.PURCHASED) {
			final PurchaseDatabase db = new PurchaseDatabase(context);
			db.updatePurchasedItem(productId, 1);
			db.close();
		}
		tell(new Answer() {
			public void run() {
				observer.onPurchaseStateChange(purchaseState, productId, 1, purchaseTime, developerPayload);
			}
		});
	}
}
