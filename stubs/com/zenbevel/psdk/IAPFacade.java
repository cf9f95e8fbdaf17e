package com.zenbevel.psdk;

import android.os.Handler;
import android.os.Looper;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Play store's billing: there is no store here, so it answers unpaid. Every
 * registered pack is unpurchased with one price, and a purchase flow ends on the main thread with
 * IAPS_DISABLED. Only test code sets IAPInfo.hasBeenPurchased.
 */
public class IAPFacade {
	private static final double PRICE = 2.99;
	
	public enum IAPPurchaseResult {
		SUCCESS, ALREADY_IN_PROGRESS, NETWORK_UNAVAILABLE, INVALID_TRANSACTION, USER_CANCELLED, ALREADY_PURCHASED, IAPS_DISABLED, UNKNOWN_FAILURE
	}
	
	public interface IAPDelegate {
		boolean shouldOfferIAPs();
		void registerIAPs(IAPRegistrar registrar);
		void onPurchaseCompleted(String purchasedIAPId, IAPPurchaseResult result);
		void onIAPRevokeCompleted();
	}
	
	public interface IAPRegistrar {
		void registerIAP(String id, String name);
	}
	
	public static class IAPInfo {
		public final String id;
		public boolean hasBeenPurchased;
		public String priceAsLocalizedString;
		
		IAPInfo(String id, String priceAsLocalizedString) {
			this.id = id;
			this.priceAsLocalizedString = priceAsLocalizedString;
		}
	}
	
	static IAPFacade instance;
	
	private final IAPDelegate delegate;
	private final Map<String, IAPInfo> iaps = new LinkedHashMap<String, IAPInfo>();
	private volatile boolean purchasePending;
	
	IAPFacade(IAPDelegate delegate) {
		this.delegate = delegate;
		if (delegate.shouldOfferIAPs()) {
			final String price = NumberFormat.getCurrencyInstance().format(PRICE);
			delegate.registerIAPs(new IAPRegistrar() {
				public void registerIAP(String id, String name) {
					iaps.put(id, new IAPInfo(id, price));
				}
			});
		}
	}
	
	public static IAPFacade getInstance() {
		return instance;
	}
	
	public boolean isIAPPurchased(String id) {
		IAPInfo iap = iaps.get(id);
		return iap != null && iap.hasBeenPurchased;
	}
	
	public IAPInfo getIAPById(String id) {
		return iaps.get(id);
	}
	
	public List<IAPInfo> getAllIAPs() {
		return new ArrayList<IAPInfo>(iaps.values());
	}
	
	public boolean isIAPPurchasePending() {
		return purchasePending;
	}
	
	public void launchIAPPurchaseFlow(final String id) {
		final IAPPurchaseResult result;
		if (purchasePending) {
			result = IAPPurchaseResult.ALREADY_IN_PROGRESS;
		} else {
			result = isIAPPurchased(id) ? IAPPurchaseResult.ALREADY_PURCHASED : IAPPurchaseResult.IAPS_DISABLED;
			purchasePending = true;
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (result != IAPPurchaseResult.ALREADY_IN_PROGRESS) {
					purchasePending = false;
				}
				delegate.onPurchaseCompleted(id, result);
				if (result == IAPPurchaseResult.ALREADY_PURCHASED && ContentDownloader.instance != null) {
					ContentDownloader.instance.downloadPurchased();
				}
			}
		});
	}
}
