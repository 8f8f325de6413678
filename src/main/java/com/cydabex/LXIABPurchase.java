/*
 * Wraps the store's IabHelper to set up billing, track registered products and owned purchases,
 * and run one purchase at a time. Initialize creates the helper and starts its asynchronous setup;
 * on success a broadcast receiver is registered and an inventory query fills the owned-purchase
 * map, and the same query reruns whenever the store broadcasts a purchase update. Products are
 * registered by id in a second map, and CheckProductAll logs which of them are owned. Purchase
 * launches the store flow; its finish callback either reports the result or, for type 0 products,
 * consumes the item first.
 */
package com.cydabex;

import android.content.Intent;
import android.content.IntentFilter;
import android.support.annotation.CallSuper;
import android.support.annotation.Nullable;
import android.util.Log;

import com.ralnovio.cydabex.LXSystemUtil;
import com.cydabex.billing.IabBroadcastReceiver;
import com.cydabex.billing.IabHelper;
import com.cydabex.billing.IabInventory;
import com.cydabex.billing.IabPurchase;
import com.cydabex.billing.IabResult;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.concurrent.ConcurrentHashMap;

@SuppressWarnings("unused")
public class LXIABPurchase implements IabBroadcastReceiver.IabBroadcastListener {
    public static final int REQUEST_PURCHASE_CODE_BASE = 3100;
    /**
     * Request code 3101 is passed to launchPurchaseFlow and is expected back in the results the
     * host forwards to activityResult.
     */
    public static final int REQUEST_PURCHASE_REQUEST_CODE = (REQUEST_PURCHASE_CODE_BASE+1);

    // base
    protected String _iabKey = "";
    protected IabHelper _iabHelper = null;
    protected IabBroadcastReceiver _iabBroadcastReceiver = null;
    /**
     * Each callback object is created once on first use and reused for later queries, purchases
     * and consumes.
     */
    protected IabHelper.QueryInventoryFinishedListener _iabQueryInventoryFinishedListener = null;
    protected IabHelper.OnIabPurchaseFinishedListener _iabPurchaseFinishedListener = null;
    protected IabHelper.OnConsumeFinishedListener _iabConsumeFinishedListener = null;
    protected boolean _debugLoggingEnable = false;

    // product
    protected ConcurrentHashMap<String, LXIABProduct> _iabProductList = null;
    /**
     * Owned purchases keyed by SKU, replaced on each successful inventory query; null until the
     * first one completes.
     */
    protected ConcurrentHashMap<String, IabPurchase> _iabPurchaseList = null;
    /**
     * Non-null while a purchase flow is running, which blocks further Purchase calls;
     * _iabBuyedProduct holds the product whose successful purchase is being reported or consumed.
     */
    private LXIABProduct _iabBuyingProduct = null;
    private LXIABProduct _iabBuyedProduct = null;

    // define
    private LXIABManager _iabManager = null;
    private LXIABPurchaseListener _iabPurchaseListener = null;

    public LXIABPurchase(LXIABManager manager, LXIABPurchaseListener listener) {
        _iabManager = manager;
        _iabPurchaseListener = listener;
    }

    public void setDebugLoggingEnable(boolean enable) { _debugLoggingEnable = enable; }

    @CallSuper
    public void Release()
    {
        try {
            if(_iabBroadcastReceiver != null) {
                // Unregisters through the main activity, which is the same context object the
                // receiver was registered on in InitIabHelper.
                _iabManager.getMainActivity().unregisterReceiver(_iabBroadcastReceiver);
                _iabBroadcastReceiver = null;
            }

            if(_iabHelper != null) {
                _iabHelper.dispose();
                _iabHelper = null;
            }
        } catch(Exception e) {
            android.util.Log.println(android.util.Log.ERROR,"CYDABEX", "[Google Play Purchase] Release : (error) " + e.getMessage());
        }
    }

    @CallSuper
    public boolean Initialize() {
        // The key is copied from the manager at this point, so later changes to the manager's key
        // do not reach a helper that is already built.
        _iabKey = _iabManager.getIabKey();
        _iabHelper = new IabHelper(_iabManager.getMainActivity(), _iabKey);

        // InitIabHelper only starts asynchronous setup, so the success branch below reports
        // OnInitializeCompleted(true) before the store has answered; the real setup outcome
        // arrives later through OnInitializeIAP.
        if(!InitIabHelper(_iabHelper)) {
            _iabHelper = null;
            android.util.Log.println(android.util.Log.ERROR, "CYDABEX", "[Google Play Purchase] IabHelper init : error");
            if(_iabPurchaseListener != null) _iabPurchaseListener.OnInitializeCompleted(false, "unknow");
            return false;
        }

        // The product map exists only from this point on, so InitializeProducts needs a prior
        // successful Initialize.
        _iabProductList = new ConcurrentHashMap<String, LXIABProduct>();
        android.util.Log.println(android.util.Log.INFO, "CYDABEX", "[Google Play Purchase] completed : on module");
        if(_iabPurchaseListener != null) _iabPurchaseListener.OnInitializeCompleted(true, "");
        return true;
    }

    public boolean InitIabHelper(IabHelper in_out_IabHelper) {
        if (in_out_IabHelper == null) return false;

        // Kept in a final local so the setup callback can hand the same helper to the inventory
        // query.
        final IabHelper IabHelperBackup = in_out_IabHelper;
        IabHelperBackup.enableDebugLogging(_debugLoggingEnable);
        IabHelperBackup.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                if(!result.isSuccess()) {
                    android.util.Log.println(android.util.Log.ERROR, "CYDABEX", "[Google Play Purchase] IabHelper init : (fail) " + result.getMessage());
                    if(_iabPurchaseListener != null) _iabPurchaseListener.OnInitializeIAP(false, result.getMessage());
                    return;
                }

                android.util.Log.println(android.util.Log.INFO, "CYDABEX", "[Google Play Purchase] IabHelper init : ok ");
                // The receiver is registered only after setup succeeds; its broadcasts come back
                // through receivedBroadcast to query the inventory again.
                _iabBroadcastReceiver = new IabBroadcastReceiver(LXIABPurchase.this);
                IntentFilter InAppPurchase = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
                LXSystemUtil.getSingleton().getContext().registerReceiver(_iabBroadcastReceiver, InAppPurchase);
                // OnInitializeIAP(true) is sent once the query has started, not when it has
                // finished; the owned purchases arrive later through OnQueryInventory.
                if(!InitIabInventory(IabHelperBackup)) {
                    if(_iabPurchaseListener != null) _iabPurchaseListener.OnInitializeIAP(false, "IabInventory Error");
                    return;
                }
                if(_iabPurchaseListener != null) _iabPurchaseListener.OnInitializeIAP(true, "");
            }
        });
        return true;
    }

    public boolean InitIabInventory(IabHelper in_out_IabHelper) {
        try {
            if(_iabQueryInventoryFinishedListener == null) {
                _iabQueryInventoryFinishedListener = new IabHelper.QueryInventoryFinishedListener() {
                    public void onQueryInventoryFinished(IabResult result, IabInventory inv) {
                        if (result.isSuccess()) {
                            android.util.Log.println(android.util.Log.INFO, "CYDABEX", "[Google Play Purchase] IabInventory init : ok ");

                            android.util.Log.println(android.util.Log.INFO, "CYDABEX","[Google Play Purchase] IabInventory sku count : " + inv.getAllOwnedSkus().size());
                            android.util.Log.println(android.util.Log.INFO, "CYDABEX","[Google Play Purchase] IabInventory purchases count : " + inv.getAllPurchases().size());

                            // The map is replaced rather than cleared, so purchases the store no
                            // longer reports drop out; a repeated SKU overwrites the earlier
                            // purchase, and a null entry ends the copy.
                            _iabPurchaseList = new ConcurrentHashMap<String, IabPurchase>();
                            if(inv.getAllPurchases().size() > 0) {
                                for(IabPurchase purchase : inv.getAllPurchases()) {
                                    if(purchase != null) {
                                        _iabPurchaseList.put(purchase.getSku(), purchase);
                                    } else {
                                        break;
                                    }
                                }
                            }

                            CheckProductAll();
                            if (_iabPurchaseListener != null) {
                                // The listener gets a copy of the values, so changes it makes to
                                // the list do not affect the map.
                                ArrayList<IabPurchase> PurchaseList = new ArrayList<IabPurchase>(_iabPurchaseList.values());
                                _iabPurchaseListener.OnQueryInventory(PurchaseList);
                            }
                        } else {
                            // On failure the previous purchase map, if any, is kept and the
                            // listener is not told.
                            android.util.Log.println(android.util.Log.ERROR, "CYDABEX", "[Google Play Purchase] IabInventory init : (fail) " + result.getMessage());
                        }
                    }
                };
            }
            in_out_IabHelper.queryInventoryAsync(_iabQueryInventoryFinishedListener);
            return true;
        } catch(Exception e) {
            android.util.Log.println(android.util.Log.ERROR, "CYDABEX", "[Google Play Purchase] IabInventory init : (error) " + e.getMessage());
            return false;
        }
    }

    @Override
    public void receivedBroadcast() {
        // Ignored once Release has cleared the helper; otherwise it reruns the same inventory
        // query so the owned-purchase map follows changes on the store side.
        if(_iabHelper == null) return;
        try {
            if (_iabQueryInventoryFinishedListener != null) {
                _iabHelper.queryInventoryAsync(_iabQueryInventoryFinishedListener);
            }
        } catch(Exception e) {
            android.util.Log.println(android.util.Log.ERROR, "CYDABEX", "[Google Play Purchase] IabInventory init : (error) " + e.getMessage());
        }
    }

    @CallSuper
    public void activityResult(int requestCode, int resultCode, @Nullable Intent data) {
        if(_iabHelper == null) return;
        // Any result the helper reports as not handled is logged as a failure; nothing else reacts
        // to it.
        if(!_iabHelper.handleActivityResult(requestCode, resultCode, data)) android.util.Log.println(android.util.Log.ERROR, "CYDABEX", "[Google Play Purchase] IabHelper handleActivityResult : (fail) ");
    }

    protected boolean verifyDeveloperPayload(IabPurchase itemInfo) {
        String payload = itemInfo.getDeveloperPayload();
        return true;
    }

    public boolean InitializeProducts(ArrayList<LXIABProduct> products) {
        // Replaces the whole product set. Entries are keyed by id, so a repeated id keeps the
        // later product, and a null entry stops the copy and drops everything after it. The
        // listener still receives the full list as passed in, and then ownership is logged against
        // the current purchase map.
        _iabProductList.clear();
        if(products.size() > 0) {
            for(LXIABProduct product : products) {
                if(product != null) {
                    _iabProductList.put(product.getId(), product);
                } else {
                    break;
                }
            }
        }

        if(_iabPurchaseListener != null) _iabPurchaseListener.OnInitializeProducts(products);
        CheckProductAll();
        return true;
    }

    /**
     * Only logs ownership and changes no state; it does nothing until both products and an
     * inventory exist. For products a and b with an owned purchase of a, it logs a as True and b
     * as False.
     */
    protected void CheckProductAll() {
        if(_iabProductList == null) return;
        if(_iabPurchaseList == null) return;

        if(_iabProductList.size() > 0) {
            Enumeration<String> eltype = _iabProductList.keys();
            while(eltype.hasMoreElements()) {
                String productId = eltype.nextElement();
                if(productId == null) break;
                if (_iabPurchaseList.containsKey(productId)) {
                    android.util.Log.println(android.util.Log.INFO, "CYDABEX", "[Google Play Purchase] Check product : (" + productId + ") check [True]");
                } else {
                    android.util.Log.println(android.util.Log.INFO, "CYDABEX", "[Google Play Purchase] Check product : (" + productId + ") check [False]");
                }
            }
        }
    }

    /**
     * Returns false without launching when billing is not set up, another purchase is still
     * running, or the id was not registered through InitializeProducts. A true result means the
     * flow was launched, and the outcome arrives through OnPurchaseCompleted.
     */
    public boolean Purchase(final String strId) {
        if(_iabHelper == null) return false;
        if(_iabBuyingProduct != null) return false;

        try {
            if(_iabPurchaseFinishedListener == null) {
                _iabPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
                    public void onIabPurchaseFinished(IabResult result, IabPurchase purchase) {
                        // Both product fields are cleared before reporting, so a new Purchase can
                        // start right away, including from inside the listener callback; the local
                        // copy keeps the product for the reports below.
                        LXIABProduct BuyingProduct = _iabBuyingProduct;
                        String productId = _iabBuyingProduct.getId();
                        _iabBuyingProduct = null;
                        _iabBuyedProduct = null;

                        if (!result.isSuccess()) {
                            android.util.Log.println(android.util.Log.ERROR, "CYDABEX", "[Google Play Purchase] Purchase : (fail) " + result.getMessage());
                            if(_iabPurchaseListener != null) _iabPurchaseListener.OnPurchaseCompleted(productId, BuyingProduct, false, result.getMessage());
                            return;
                        }

                        if (!verifyDeveloperPayload(purchase)) {
                            android.util.Log.println(android.util.Log.ERROR, "CYDABEX", "[Google Play Purchase] Purchase : (fail) Authenticity verification failed");
                            if(_iabPurchaseListener != null) _iabPurchaseListener.OnPurchaseCompleted(productId, BuyingProduct, false, "Authenticity verification failed");
                            return;
                        }

                        android.util.Log.println(android.util.Log.INFO, "CYDABEX", "[Google Play Purchase] Purchase : (ok)"
                                + " Sku:"
                                + purchase.getSku()
                                + ", Item:"
                                + purchase.getItemType()
                                + ", Order:"
                                + purchase.getOrderId()
                        );

                        _iabBuyedProduct = BuyingProduct;
                        // type 0 products are consumed right after purchase
                        if(_iabBuyedProduct.getType() == 0) {
                            // For type 0 the final OnPurchaseCompleted comes from the consume
                            // callback; only a consume that cannot start is reported here as a
                            // failure.
                            if(!ConsumeSync(purchase)) {
                                if(_iabPurchaseListener != null) _iabPurchaseListener.OnPurchaseCompleted(productId, _iabBuyedProduct, false, "Unknow");
                            }
                            return;
                        }

                        if(_iabPurchaseListener != null) _iabPurchaseListener.OnPurchaseCompleted(productId, _iabBuyedProduct, true, "");
                    }
                };
            }

            if(!_iabProductList.containsKey(strId)) return false;
            _iabBuyingProduct = _iabProductList.get(strId);
            // The listener hears OnPurchase before the launch, so it has already been told even if
            // the launch then fails below.
            if(_iabPurchaseListener != null) _iabPurchaseListener.OnPurchase(strId, _iabBuyingProduct);
            // An empty developer payload is sent with the request.
            _iabHelper.launchPurchaseFlow(_iabManager.getMainActivity(), strId, LXIABPurchase.REQUEST_PURCHASE_REQUEST_CODE, _iabPurchaseFinishedListener, "");
            return true;
        } catch (IabHelper.IabAsyncInProgressException e) {
            // Clearing the busy marker lets the next Purchase call try again.
            _iabBuyingProduct = null;
            android.util.Log.println(android.util.Log.ERROR, "CYDABEX", "[Google Play Purchase] Purchase : (error) [" + strId + "]" + e.getMessage());
            return false;
        }
    }

    /**
     * Starts an asynchronous consume and returns true once it has started; it needs
     * _iabBuyedProduct set by the purchase callback, because the consume callback reports that
     * product.
     */
    protected boolean ConsumeSync(IabPurchase itemInfo) {
        if(_iabHelper == null) return false;
        if(_iabBuyedProduct == null) return false;
        String strItemKey = itemInfo.getSku();

        try {
            if(_iabConsumeFinishedListener == null) {
                _iabConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
                    public void onConsumeFinished(IabPurchase purchase, IabResult result) {
                        if (!result.isSuccess()) {
                            android.util.Log.println(android.util.Log.ERROR, "CYDABEX", "[Google Play Purchase] Consume : (fail) " + result.getMessage());
                            // _iabBuyedProduct is read when the consume finishes, not when it
                            // started.
                            if(_iabPurchaseListener != null) _iabPurchaseListener.OnPurchaseCompleted(_iabBuyedProduct.getId(), _iabBuyedProduct, false, "Consume Error");
                            return;
                        }

                        if(_iabPurchaseListener != null) _iabPurchaseListener.OnPurchaseCompleted(_iabBuyedProduct.getId(), _iabBuyedProduct, true, "");
                    }
                };
            }
            _iabHelper.consumeAsync(itemInfo, _iabConsumeFinishedListener);
            return true;
        } catch (IabHelper.IabAsyncInProgressException e) {
            android.util.Log.println(android.util.Log.ERROR, "CYDABEX", "[Google Play Purchase] Consume : (error) [" + strItemKey + "]" + e.getMessage());
            return false;
        }
    }
}
