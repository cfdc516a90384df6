package com.torrora.android.sdk.googleplay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.torrora.android.sdk.googleplay.utils.IabHelper;
import com.torrora.android.sdk.googleplay.utils.IabResult;
import com.torrora.android.sdk.googleplay.utils.Inventory;
import com.torrora.android.sdk.googleplay.utils.Purchase;

public class GooglePlayHelper {
    // Debug tag, for logging
    private static final String TAG = "GPHelper";

    // The helper object
    private IabHelper mHelper = null;

    // Request code for the purchase flow
    private static final int RC_REQUEST = 10001;

    // callback listener for event handling
    private GooglePlayCallbackListener listener = null;

    ////////////////////////////////////////////////////////
    ////////////////// 事件监听器内部类 ////////////////////
    ////////////////////////////////////////////////////////
    //
    // Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            Log.d(TAG, "Query inventory finished.");
            // Have we been disposed of in the meantime? If so, quit.
            if (mHelper == null) return;

            // Is it a failure?
            if (result.isFailure()) {
                Log.d(TAG, "Query inventory was failed:" + result.getMessage());
                // failed to query
                if(listener==null)return;
                listener.onQueryFailed(result.getMessage());
                return;
            }
            Log.d(TAG, "Query inventory was successful.");

            // 查询指定商品是否存在
            Purchase purchase = inventory.getPurchase(queryGoodsId);
            if(purchase != null){
                // 存在
                Log.d(TAG, "We have inventory.");
                if(listener == null)return;
                listener.onQuerySuccessful(purchase);
            }else{
                // 不存在
                Log.d(TAG, "We don't have inventory.");
                // succeed to query
                if(listener == null)return;
                listener.onQuerySuccessful();
            }
        }
    };

    // Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

            // if we were disposed of in the meantime, quit.
            if (mHelper == null) return;

            // Is it a failure?
            if (result.isFailure()) {
                // 取消支付
                if(listener == null)return;
                // -1005: the user cancelled
                if(result.getResponse() == -1005){
                    listener.onPayCanceled();
                }else{
                    Log.d(TAG, "Error purchasing: " + result.getMessage());
                    // 支付失败
                    listener.onPayFailed(result.getMessage());
                }
                return;
            }

            Log.d(TAG, "Purchase successful.");

            // 支付成功
            if(listener == null)return;

            listener.onPaySuccessful(purchase);
        }
    };

    // Called when consumption is complete
    IabHelper.OnConsumeFinishedListener mConsumeHistoryFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        @Override
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);

            // if we were disposed of in the meantime, quit.
            if (mHelper == null) return;

            if (result.isSuccess()) {
                Log.d(TAG, "Consumption successful. Provisioning.");
                if(listener == null)return;
                listener.onConsumeHistorySuccessful();
            }
            else {
                Log.d(TAG, "Error while consuming: " + result.getMessage());
                if(listener == null)return;
                listener.onConsumeHistoryFailed(result.getMessage());
            }
            Log.d(TAG, "End consumption flow.");
        }
    };

    // Called when consumption is complete
    IabHelper.OnConsumeFinishedListener mConsumeCurrentFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        @Override
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);

            // if we were disposed of in the meantime, quit.
            if (mHelper == null) return;

            if (result.isSuccess()) {
                Log.d(TAG, "Consumption successful. Provisioning.");
                if(listener == null)return;
                listener.onConsumeCurrentSuccessful();
            }
            else {
                Log.d(TAG, "Error while consuming: " + result.getMessage());
                if(listener == null)return;
                listener.onConsumeCurrentFailed(result.getMessage());
            }
            Log.d(TAG, "End consumption flow.");
        }
    };

    ////////////////////////////////////////////////////////
    //////////////////// 单例模式 控制实现 //////////////////
    ////////////////////////////////////////////////////////
    public static GooglePlayHelper getInstance(){
        return SingletonHolder.INSTANCE;
    }

    private static class SingletonHolder{
        private static final GooglePlayHelper INSTANCE = new GooglePlayHelper();
    }

    ////////////////////////////////////////////////////////
    /////////////////////// 事件 api ///////////////////////
    ////////////////////////////////////////////////////////
    public void setGooglePlayListener(GooglePlayCallbackListener listener){
        this.listener = listener;
    }

    public void startSetup(Context context){
        // Create the helper, passing it our context and an empty public key
        mHelper = new IabHelper(context, "");
        mHelper.enableDebugLogging(false);
        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                if (!result.isSuccess()) {
                    Log.d(TAG, "Setup failed.");
                    if(listener == null) return;
                    listener.onSetupFailed(result.getMessage());
                    return;
                }

                Log.d(TAG, "Setup successful.");
                if(listener == null) return;
                listener.onSetupSuccessful();
            }
        });
    }

    private String queryGoodsId = "";
    public void queryInventoryAsync(String goodsId){
        Log.d(TAG, "Querying inventory.");
        this.queryGoodsId = goodsId;
        mHelper.queryInventoryAsync(mGotInventoryListener);
    }

    public void launchPayment(Activity self, String goodId, String pubKey){

       // Have we been disposed of in the meantime? If so, quit.
        Log.d(TAG, "launch purchase.");
        if (mHelper == null) return;

        mHelper.launchPurchaseFlow(self,
                goodId,
                RC_REQUEST,
                mPurchaseFinishedListener,
                pubKey);
    }

    public void consumeCurrentAsync(Purchase purchase){
        Log.d(TAG, "consume");
        mHelper.consumeAsync(purchase, mConsumeCurrentFinishedListener);
    }

    public void consumeHistoryAsync(Purchase purchase){
        Log.d(TAG, "consume");
        mHelper.consumeAsync(purchase, mConsumeHistoryFinishedListener);
    }


    ////////////////////////////////////////////////////////
    ////////////////// activity life cycle /////////////////
    ////////////////////////////////////////////////////////
    // We're being destroyed. It's important to dispose of the helper here!
    public void onDestroy(){
        if (mHelper != null) {
            mHelper.dispose();
            mHelper = null;
        }
    }

    // onActivityResult handling for the screen
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(mHelper == null)return;
        // Pass on the activity result to the helper for handling
        mHelper.handleActivityResult(requestCode, resultCode, data);
    }
}
