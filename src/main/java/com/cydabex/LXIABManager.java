/*
 * Bridges the billing wrapper in LXIABPurchase to any number of registered LXIABListener objects.
 * The constructor builds one LXIABPurchase that calls back into this object, and each of those
 * callbacks is re-sent by method name, through reflection, to every listener. Initialize reads the
 * on/off flag and the key from the app metadata before starting billing. Product setup and
 * purchases are forwarded only while the wrapper exists, and Release drops both the listeners and
 * the wrapper.
 */
package com.cydabex;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.CallSuper;
import android.support.annotation.Nullable;
import android.util.Log;

import com.ralnovio.cydabex.LXSystemUtil;
import com.cydabex.billing.IabPurchase;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Stack;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
public class LXIABManager implements LXIABPurchaseListener {
    private static LXIABManager _singleton = null;
    public static LXIABManager getSingleton() {
        if(_singleton == null) _singleton = new LXIABManager();
        return _singleton;
    }

    // base
    protected LXIABPurchase _iabPurchase = null;
    protected String _iabKey = "";
    /**
     * Listeners are kept in push order, and InvokeListenerAll walks them from the first added to
     * the last.
     */
    private Stack<LXIABListener> _iabListeners = new Stack<LXIABListener>();
    public String getIabKey() { return _iabKey; }
    public void setIabKey(String key) { _iabKey = key; }
    /**
     * The wrapper hands this flag to the helper only during its setup, so it must be set before
     * Initialize to take effect; after Release it is ignored.
     */
    public void setDebugLoggingEnable(boolean enable) { if(_iabPurchase != null) _iabPurchase.setDebugLoggingEnable(enable); }
    public Activity getMainActivity() { return (Activity)LXSystemUtil.getSingleton().getContext(); }

    public LXIABManager() {
        _iabPurchase = new LXIABPurchase(this, this);
    }

    // listener 
    public boolean AddListener(LXIABListener listener) {
        _iabListeners.push(listener);
        return true;
    }

    public void RemoveListener(LXIABListener listener) {
        _iabListeners.remove(listener);
    }

    /**
     * Finds the LXIABListener method by name and argument count only, calls the first match on
     * each listener, and relies on reflection to unbox values such as a Boolean into primitive
     * parameters. For example, OnPurchaseCompleted sends four values, so only a four-parameter
     * method of that name is called. A null entry ends the loop, and any exception is logged and
     * also skips the remaining listeners; the result is always true.
     */
    protected boolean InvokeListenerAll(String strMethodName, Object... args) {
        try {
            if(_iabListeners.size() > 0) {
                Iterator<LXIABListener> it = _iabListeners.iterator();
                Method[] methodArray = LXIABListener.class.getMethods();
                while (it.hasNext()) {
                    LXIABListener iabListener = it.next();
                    if(iabListener == null) return true;
                    if(iabListener != null) {
                        for(int i = 0; i < methodArray.length; i++) {
                            String name = methodArray[i].getName();
                            if(name.equals(strMethodName)) {
                                Class<?>[] types = methodArray[i].getParameterTypes();
                                if(types.length == args.length) {
                                    Method method = methodArray[i];
                                    method.invoke(iabListener, args);
                                    break;
                                }

                            }
                        }
                    }
                }
            }

        } catch(Exception e) {
            Log.println(android.util.Log.ERROR, "CYDABEX", "[LXIABManager] Invoke Listener : [" + strMethodName + "] (error) " + e.getMessage());
        }

        return true;
    }

    // common
    public void Release() {
        // Listeners are cleared first so nothing is notified while the wrapper shuts down;
        // afterwards product and purchase calls return false.
        _iabListeners.clear();
        if(_iabPurchase != null) {
            _iabPurchase.Release();
            _iabPurchase = null;
        }
    }

    public boolean Initialize() {
        Bundle metaData = LXSystemUtil.getSingleton().getMetadataBundle();
        // When the metadata flag is missing or false, billing stays off and this still reports
        // success, so listeners get no initialization callbacks.
        if((metaData == null) || (!metaData.getBoolean("com.cydabex.check:purchase", false))) {
            Log.println(android.util.Log.WARN, "CYDABEX", "[LXIABManager] completed : off");
            return true;
        }

        // A key set through setIabKey beforehand takes priority over the metadata value.
        if(_iabKey.length() == 0) _iabKey = metaData.getString("com.cydabex.value:purchase_key", "");
        // A true result only means setup was started; listeners hear the setup outcome later
        // through OnInitializeIAP.
        if(!_iabPurchase.Initialize()) {
            Log.println(android.util.Log.ERROR, "CYDABEX", "[LXIABManager] IabPurchase init : error");
            return false;
        }
        return true;
    }

    @CallSuper
    public void activityResult(int requestCode, int resultCode, @Nullable Intent data) {
        if(_iabPurchase != null) _iabPurchase.activityResult(requestCode, resultCode, data);
    }

    // product
    public boolean InitializeProducts(String productsJsonString) {
        // Expects an object whose products array holds entries with an integer type and an id
        // under data, for example {"products":[{"type":0,"data":"coins_100"}]} gives one type 0
        // product with id coins_100. A missing key or malformed text is logged and returns false
        // without touching the current product list.
        try {
            ArrayList<LXIABProduct> products = new ArrayList<LXIABProduct>();
            JSONObject JSONParser = new JSONObject(productsJsonString);
            JSONArray JSONProducts = JSONParser.getJSONArray("products");
            for(int i = 0;i < JSONProducts.length();i++) {
                JSONObject JSONProduct = JSONProducts.getJSONObject(i);
                int type = JSONProduct.getInt("type");
                String id = JSONProduct.getString("data");
                LXIABProduct product = new LXIABProduct(type, id);
                products.add(product);
            }
            return InitializeProducts(products);
        } catch (JSONException e) {
            Log.println(android.util.Log.ERROR, "CYDABEX", "[LXIABManager] Initialize Products : (error) " + e.getMessage());
            return false;
        }
    }

    public boolean InitializeProducts(ArrayList<LXIABProduct> products) {
        if(_iabPurchase == null) return false;
        return _iabPurchase.InitializeProducts(products);
    }

    public boolean Purchase(String strId) {
        if(_iabPurchase == null) return false;
        return _iabPurchase.Purchase(strId);
    }

    @Override
    public boolean OnInitializeCompleted(boolean bSuccess, String strError) {
        // Success maps to the no-argument OnInitialize, failure to OnInitializeFail carrying the
        // error text.
        if(bSuccess) InvokeListenerAll("OnInitialize");
        else InvokeListenerAll("OnInitializeFail", strError);
        return true;
    }

    @Override
    public boolean OnInitializeIAP(boolean bSuccess, String strError) {
        InvokeListenerAll("OnInitializeIAP", bSuccess, strError);
        return true;
    }

    @Override
    public boolean OnInitializeProducts(ArrayList<LXIABProduct> products) { return true; }

    @Override
    public boolean OnPurchase(String strId, LXIABProduct product) {
        // Sent just before the purchase flow launches; the second argument is always an empty
        // string.
        InvokeListenerAll("OnPrePurchase", strId, "");
        return true;
    }

    @Override
    public boolean OnPurchaseCompleted(String strId, LXIABProduct product, boolean bSuccess, String strError) {
        InvokeListenerAll("OnPurchaseCompleted", strId, "", bSuccess, strError);
        return true;
    }

    @Override
    public void OnQueryInventory(Collection<IabPurchase> purchases) {}
}
