/*
 * Runs one Google Play purchase for a game: it reads order and role data from the launching
 * intent, binds to a service in the game's package, and drives GooglePlayHelper through setup,
 * inventory query, payment and consumption. Google Play steps report through the
 * GooglePlayCallbackListener and server steps through IQuickGameServiceCallback, so control
 * alternates between the two. An earlier purchase of the same item that is still found is verified
 * and consumed before a new order is requested. The outcome goes back to the caller through
 * setResult with code 2001, 2002 or 2003 and an intent holding the order id.
 */
package com.torrora.android.sdk.wallet;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import com.torrora.android.sdk.bean.QGOrderInfo;
import com.torrora.android.sdk.bean.QGRoleInfo;
import com.torrora.android.sdk.googleplay.GooglePlayCallbackListener;
import com.torrora.android.sdk.googleplay.GooglePlayHelper;
import com.torrora.android.sdk.googleplay.utils.Purchase;

import org.json.JSONObject;

public class GooglePlayActivity extends FragmentActivity implements WaitingDialog.WaitingDialogListener {

    private static final String tag = "wallet.gp";
    /**
     * Passed to orderInfo.changeType before binding, so the order the service later receives
     * carries this pay type.
     */
    private static final int GOOGLE_PLAY_PAY_TYPE = 30;
    private QGOrderInfo orderInfo;
    private QGRoleInfo roleInfo;
    private String gamePackageName;

    private ServiceConnection connection;
    private IQuickGameService quickGameService;
    private IQuickGameServiceCallback.Stub quickGameServiceCallback;

    private Purchase queryPurchase;
    private Purchase currentPurchase;

    /**
     * Only logged in onCreate.
     */
    private static String versionName = "1.0.1";

    private WaitingDialog waitingDialog;
    /**
     * Becomes true once launchPayment has returned; onWaitingDialogBack uses it to report an error
     * rather than a cancel after the payment screen was opened.
     */
    private boolean hasCallGooglePlay = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d(tag, "version:" + versionName);
        setContentView(getId("activity_google_play", "layout"));
        // The waiting dialog stays up until callGooglePlay dismisses it just before launching
        // payment.
        showWaitingDialog("loading...");
        hasCallGooglePlay = false;
        if (isDataValid()) {
            orderInfo.changeType(GOOGLE_PLAY_PAY_TYPE);
            bindService();
        } else {
            // orderInfo may be null here, so a null order id can be sent back with the failure.
            payFailed(orderInfo != null ? orderInfo.getProductOrderId() : null, "the data come from game is invalid.");
            finish();
        }
    }

    /**
     * Loads the three extras into fields as a side effect, and every later step relies on them, so
     * this must run before bindService. Returns false when either parcelable is missing or the
     * package name is null or empty.
     */
    private boolean isDataValid() {
        Log.d(tag, "isDataValid");
        orderInfo = getIntent().getParcelableExtra("orderInfo");
        roleInfo = getIntent().getParcelableExtra("roleInfo");
        gamePackageName = getIntent().getStringExtra("gamePackageName");
        return orderInfo != null && roleInfo != null && !TextUtils.isEmpty(gamePackageName);
    }

    private void bindService() {
        // The intent is pinned to the game's package so the bind reaches the service that package
        // exports for this action.
        Intent intent = new Intent("com.torrora.service");
        intent.setPackage(gamePackageName);
        connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                Log.d(tag, "onServiceConnected");
                // The service is set up before Google Play because the listener callbacks call
                // quickGameService directly.
                initQuickGameService(service);
                setupGooglePlay();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                Log.d(tag, "onServiceDisconnected");
                // Clearing the reference also makes onDestroy skip unregistering and unbinding.
                quickGameService = null;
            }
        };
        bindService(intent, connection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Does nothing while a service reference is already held; otherwise it wraps the binder,
     * creates the callback stub if needed and registers it so server replies reach this activity.
     */
    private void initQuickGameService(IBinder service) {
        if (quickGameService == null) {
            quickGameService = IQuickGameService.Stub.asInterface(service);
            try {
                initQuickGameServiceCallback();
                quickGameService.registerCallback(quickGameServiceCallback);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Installs the listener on the shared GooglePlayHelper instance and only then starts setup,
     * since setup reports its result through that listener.
     */
    private void setupGooglePlay() {
        GooglePlayHelper.getInstance().setGooglePlayListener(new GooglePlayCallbackListener() {
            @Override
            public void onSetupSuccessful() {
                Log.e(tag, "google play setup success!");
                // Looks for an existing purchase of this goods id; the answer arrives in one of
                // the two onQuerySuccessful overloads or in onQueryFailed.
                GooglePlayHelper.getInstance().queryInventoryAsync(orderInfo.getGoodsId());
            }

            @Override
            public void onSetupFailed(String msg) {
                Log.e(tag, "google play setup failed:" + msg);
                show(msg);
                finishActivityForError("google play setup failed:" + msg);
            }

            @Override
            public void onQuerySuccessful(Purchase purchase) {
                Log.e(tag, "onQuerySuccessful has purchase");
                queryPurchase = purchase;
                try {
                    quickGameService.verifyGooglePlayHistoryOrder(purchase.getOriginalJson(), purchase.getSignature());
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onQueryFailed(String msg) {
                Log.e(tag, "onQueryFailed");
                show(msg);
                finishActivityForError("google play query failed. msg:" + msg);
            }

            @Override
            public void onPaySuccessful(Purchase purchase) {
                Log.e(tag, "onPaySuccessful");
                // Kept for consumeCurrentAsync, which checks the server's returned signature
                // against it before consuming.
                currentPurchase = purchase;
                showWaitingDialog("loading...");
                try {
                    quickGameService.verifyGooglePlay(purchase.getOriginalJson(), purchase.getSignature());
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onPayFailed(String msg) {
                Log.e(tag, "onPayFailed");
                finishActivityForError("google play pay failed. msg:" + msg);
            }

            @Override
            public void onPayCanceled() {
                Log.e(tag, "onPayCanceled");
                finishActivityForCancel();
            }

            @Override
            public void onConsumeHistorySuccessful() {
                Log.e(tag, "onConsumeHistorySuccessful");
                // After the earlier purchase is consumed, pay info is uploaded and a new order is
                // requested, joining the same path as a query that found nothing.
                uploadPayInfo();
                try {
                    quickGameService.preparePay(orderInfo, roleInfo);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onConsumeHistoryFailed(String msg) {
                Log.e(tag, "onConsumeHistoryFailed");
                finishActivityForError("after query consume failed:" + msg);
            }

            @Override
            public void onConsumeCurrentSuccessful() {
                Log.e(tag, "onConsumeCurrentSuccessful");
                // Last step of a successful payment: the result is set before finish so the caller
                // receives it.
                paySuccess(orderInfo.getProductOrderId(), orderInfo.getExtrasParams());
                finish();
            }

            @Override
            public void onConsumeCurrentFailed(String msg) {
                Log.e(tag, "onConsumeCurrentFailed");
                finishActivityForError("after pay consume failed:" + msg);
            }

            @Override
            public void onQuerySuccessful() {
                Log.e(tag, "onQuerySuccessful");
                try {
                    quickGameService.preparePay(orderInfo, roleInfo);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });
        try {
            // Any exception thrown by setup ends the activity with a failure result.
            GooglePlayHelper.getInstance().startSetup(this);
        } catch (Exception e) {
            finishActivityForError("setup GooglePlay Exception");
            e.printStackTrace();
        }
    }

    private void uploadPayInfo() {
        try {
            quickGameService.uploadPayInfo(orderInfo, roleInfo);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards the payment screen's result so GooglePlayHelper can report onPaySuccessful,
        // onPayFailed or onPayCanceled.
        GooglePlayHelper.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    public void showWaitingDialog(String msg) {
        // Each call creates a new dialog and replaces the field; msg is passed as the tag argument
        // of show.
        waitingDialog = WaitingDialog.newInstance();
        waitingDialog.show(getSupportFragmentManager(), msg);
    }

    public void dismissWaitingDialog() {
        if (waitingDialog != null) {
            waitingDialog.dismissAllowingStateLoss();
            // Clearing the field lets the finish methods skip their own dismiss.
            waitingDialog = null;
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return super.dispatchKeyEvent(event);
    }

    /**
     * Dismisses the waiting dialog if it is showing, sets the failure result and finishes;
     * orderInfo must be non-null, which holds for every caller reached after onCreate's check.
     */
    public void finishActivityForError(String msg) {
        if (waitingDialog != null && waitingDialog.getDialog().isShowing())
            waitingDialog.dismissAllowingStateLoss();
        payFailed(orderInfo.getProductOrderId(), msg);
        finish();
    }

    public void finishActivityForCancel() {
        if (waitingDialog != null && waitingDialog.getDialog().isShowing())
            waitingDialog.dismissAllowingStateLoss();
        payCancel(orderInfo.getProductOrderId());
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back asks for confirmation first: the negative button reports a cancel and finishes,
        // while the positive one only closes the dialog so the purchase continues.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(getId("hw_gp_dialog_title","string")))
                    .setMessage(getString(getId("hw_gp_dialog_message","string")))
                    .setNegativeButton(
                            getString(getId("hw_gp_dialog_ok","string")), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    finishActivityForCancel();
                                }
                            }
                    )
                    .setPositiveButton(
                            getString(getId("hw_gp_dialog_cancel","string")), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }
                    );
            builder.show();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Posts the toast to the UI thread because some callers run inside binder callbacks.
     */
    private void show(final String msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(GooglePlayActivity.this, msg, Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public void onWaitingDialogBack() {
        // Once the payment screen has been launched, backing out is reported as an error with an
        // empty message; before that it counts as a cancel.
        if (hasCallGooglePlay)
            finishActivityForError("");
        else
            finishActivityForCancel();
    }

    /**
     * Looks up a resource of the given type by name in this app's package; getIdentifier returns 0
     * when no such resource exists.
     */
    private int getId (String name, String res) {
        return getResources().getIdentifier(name, res, getPackageName());
    }

    /**
     * Created once and reused; each method handles a server reply and either moves on to the next
     * Google Play step or ends the activity with an error.
     */
    private void initQuickGameServiceCallback() {
        if (quickGameServiceCallback == null) {
            quickGameServiceCallback = new IQuickGameServiceCallback.Stub() {

                @Override
                public void verifyHistoryOrderSuccessful(String msg) throws RemoteException {
                    Log.d(tag, "verify history google play order successful");
                    // The reply holds the signature that consumeHistoryAsync checks before
                    // consuming.
                    consumeHistoryAsync(msg);
                }

                @Override
                public void verifyHistoryOrderFailed(final String s) throws RemoteException {
                    show(s);
                    finishActivityForError("verify history google play order failed. " + s);
                }

                @Override
                public void verifyCurrentOrderSuccessful(String msg) throws RemoteException {
                    Log.d(tag, "verify current google play order successful.");
                    consumeCurrentAsync(msg);
                }

                @Override
                public void verifyCurrentOrderFailed(String msg) throws RemoteException {
                    show(msg);
                    finishActivityForError("verify current google play order failed. " + msg);
                }

                @Override
                public void getOrderIdSuccessful(String msg) throws RemoteException {
                    Log.d(tag, "get orderId successful.");
                    callGooglePlay(msg);
                }

                @Override
                public void getOrderIdFailed(String msg) throws RemoteException {
                    finishActivityForError("get orderId failed.");
                }
            };
        }
    }

    private void consumeHistoryAsync(final String msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject msgObj = new JSONObject(msg);
                    JSONObject dataObj = msgObj.getJSONObject("data");
                    String message = dataObj.getString("message");
                    String signature = message.substring(0, message.indexOf("@@@"));
                    // Consumes only when the returned signature is non-empty and equals the stored
                    // purchase's own signature; a mismatch or a missing purchase ends with an
                    // error.
                    if (!TextUtils.isEmpty(signature) && queryPurchase != null && queryPurchase.getSignature().equals(signature)) {
                        GooglePlayHelper.getInstance().consumeHistoryAsync(queryPurchase);
                    } else {
                        finishActivityForError("verify history google play order: signature mismatch.");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    finishActivityForError("verify history google play order Exception.");
                }
            }
        });
    }

    private void payError(final String msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

            }
        });
    }

    /**
     * Same parsing and signature check as consumeHistoryAsync, applied to currentPurchase; a match
     * leads on to onConsumeCurrentSuccessful.
     */
    private void consumeCurrentAsync(final String msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject msgObj = new JSONObject(msg);
                    JSONObject dataObj = msgObj.getJSONObject("data");
                    String message = dataObj.getString("message");
                    String signature = message.substring(0, message.indexOf("@@@"));
                    if (!TextUtils.isEmpty(signature) && currentPurchase != null && currentPurchase.getSignature().equals(signature)) {
                        Log.d(tag, "consume");
                        GooglePlayHelper.getInstance().consumeCurrentAsync(currentPurchase);
                    } else {
                        finishActivityForError("verify current google play order: signature mismatch.");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    finishActivityForError("verify current google play order Exception.");
                }
            }
        });
    }

    /**
     * Reads data.orderNo from the server reply and passes it with the goods id to launchPayment;
     * if the field is missing, getString throws and the activity fails.
     */
    private void callGooglePlay(final String msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject msgObj = new JSONObject(msg);
                    JSONObject dataObj = msgObj.getJSONObject("data");
                    String orderId = dataObj.getString("orderNo");
                    // Dismissed before the payment screen opens.
                    dismissWaitingDialog();
                    GooglePlayHelper.getInstance().launchPayment(GooglePlayActivity.this, orderInfo.getGoodsId(), orderId);
                    // Set only after launchPayment returns without throwing.
                    hasCallGooglePlay = true;
                } catch (Exception e) {
                    e.printStackTrace();
                    finishActivityForError("get orderId Exception.");
                }
            }
        });
    }

    /**
     * Sets result code 2001 with the order id, the extras and both parcelables, so the caller gets
     * its own data back.
     */
    private void paySuccess(String orderId, String extrasParams) {
        Intent data = new Intent();
        data.putExtra("orderId", orderId);
        data.putExtra("extraParams", extrasParams);
        data.putExtra("orderInfo", orderInfo);
        data.putExtra("roleInfo", roleInfo);
        setResult(2001, data);
    }

    /**
     * Sets result code 2002 with the order id and the failure message.
     */
    private void payFailed(String orderId, String msg) {
        Intent data = new Intent();
        data.putExtra("orderId", orderId);
        data.putExtra("msg", msg);
        setResult(2002, data);
    }

    /**
     * Sets result code 2003 with only the order id.
     */
    private void payCancel(String orderId) {
        Intent data = new Intent();
        data.putExtra("orderId", orderId);
        setResult(2003, data);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the helper, then unregisters the callback before unbinding; both steps are
        // skipped if the service never connected or has since disconnected.
        GooglePlayHelper.getInstance().onDestroy();
        if (quickGameService != null) {
            try {
                quickGameService.unregisterCallback(quickGameServiceCallback);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            unbindService(connection);
        }
    }
}
