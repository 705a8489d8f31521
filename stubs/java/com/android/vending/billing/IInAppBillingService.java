/*
 * Stand-in for the Play Store's in-app billing service interface (v3), shaped like the
 * AIDL-generated IInAppBillingService. Only the calls the app's IabHelper makes are declared.
 * There is no remote proxy: the stand-in service runs in the same process, so asInterface
 * returns the local object.
 */
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IInAppBillingService extends IInterface {

    /**
     * Returns 0 when the given api version and item type are supported.
     */
    int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

    /**
     * Returns a bundle with RESPONSE_CODE and, on success, the BUY_INTENT PendingIntent.
     */
    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
            String developerPayload) throws RemoteException;

    /**
     * Returns a bundle with RESPONSE_CODE, INAPP_PURCHASE_ITEM_LIST, INAPP_PURCHASE_DATA_LIST,
     * INAPP_DATA_SIGNATURE_LIST and optionally INAPP_CONTINUATION_TOKEN.
     */
    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
            throws RemoteException;

    /**
     * Returns 0 when the purchase with the given token was consumed.
     */
    int consumePurchase(int apiVersion, String packageName, String purchaseToken)
            throws RemoteException;

    /**
     * Local (in-process) binder base for an implementation of the service.
     */
    public static abstract class Stub extends Binder implements IInAppBillingService {
        public static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns the local interface behind the binder, or null when there is none.
         */
        public static IInAppBillingService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IInAppBillingService) {
                return (IInAppBillingService) iin;
            }
            return null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
