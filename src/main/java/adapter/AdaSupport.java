package adapter;

/**
 * The activity as the engine uses it: overlay views and host functions.
 */
public interface AdaSupport {
	void showWebView(String url, String title);

	void hideWebView();

	void showInputView(String text, String hint, int mode, int maxLength);

	void hideInputView();

	void showVideoView(String path, boolean skippable);

	void hideVideoView();

	/** One-shot result of the last overlay: null while none, "" when closed without data. */
	String getViewData();

	/** A builtin the engine doesn't know; false when the host doesn't know it either. */
	boolean invokeFunction(String name, Object args, Object result);
}
