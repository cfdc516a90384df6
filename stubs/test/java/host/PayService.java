/*
 * Stand-in for the game's pay service (action "com.torrora.service"), another program. It gives
 * order numbers and never confirms a payment; a test may put a Verifier of its own in VERIFIER.
 */
package host;

import android.os.RemoteException;

import com.torrora.android.sdk.bean.QGOrderInfo;
import com.torrora.android.sdk.bean.QGRoleInfo;
import com.torrora.android.sdk.wallet.IQuickGameService;
import com.torrora.android.sdk.wallet.IQuickGameServiceCallback;

import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

public class PayService extends IQuickGameService.Stub {
	/** Confirms a purchase: the verified answer, or null when it is not confirmed. */
	public interface Verifier {
		String verify(String originalJson, String signature);
	}

	public static volatile Verifier VERIFIER;

	private static final AtomicInteger orders = new AtomicInteger();
	private IQuickGameServiceCallback callback;

	@Override
	public void registerCallback(IQuickGameServiceCallback callback) {
		this.callback = callback;
	}

	@Override
	public void unregisterCallback(IQuickGameServiceCallback callback) {
		if (this.callback == callback) {
			this.callback = null;
		}
	}

	private String verify(String originalJson, String signature) {
		Verifier verifier = VERIFIER;
		return verifier == null ? null : verifier.verify(originalJson, signature);
	}

	@Override
	public void verifyGooglePlayHistoryOrder(String originalJson, String signature) throws RemoteException {
		String answer = verify(originalJson, signature);
		if (answer == null) {
			callback.verifyHistoryOrderFailed("payment not confirmed");
		} else {
			callback.verifyHistoryOrderSuccessful(answer);
		}
	}

	@Override
	public void verifyGooglePlay(String originalJson, String signature) throws RemoteException {
		String answer = verify(originalJson, signature);
		if (answer == null) {
			callback.verifyCurrentOrderFailed("payment not confirmed");
		} else {
			callback.verifyCurrentOrderSuccessful(answer);
		}
	}

	/** A new order number for the game's order. */
	@Override
	public void preparePay(QGOrderInfo orderInfo, QGRoleInfo roleInfo) throws RemoteException {
		try {
			JSONObject data = new JSONObject().put("orderNo", orderInfo.getProductOrderId() + "-" + orders.incrementAndGet());
			callback.getOrderIdSuccessful(new JSONObject().put("data", data).toString());
		} catch (JSONException e) {
			callback.getOrderIdFailed(e.toString());
		}
	}

	@Override
	public void uploadPayInfo(QGOrderInfo orderInfo, QGRoleInfo roleInfo) {
	}
}
