package com.android.vending.billing.sgiap;

/**
 * Receives what IAPActivity reports: queued status messages ("service"/"CONNECTED",
 * "purchase"/"FINISHED", ...) and a product's purchase state as soon as the store changes it.
 */
public interface IAPObserver
{
    void IAPMessageReceived(String command, String message);

    void IAPCommandReceived(String productId, String command);
}
