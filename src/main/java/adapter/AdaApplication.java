/*
 * Hosts the game as an Android activity. It builds a full-screen FrameLayout holding the
 * AdaContext surface and a hidden text-input box, then starts a max-priority thread that loops
 * over beforeFrameProcess and adaContext.frameProcess until onDestroy stops it. Web, video and
 * input overlays are opened and closed through show and hide methods that post their UI work to a
 * Handler on the main thread. While an overlay is open it is recorded in showView, so the back key
 * goes to it; the web and video overlays also hide AdaContext. Each overlay reports through
 * viewData: a show method clears it to null, closing the overlay stores a string, and getViewData
 * hands that string out once.
 */
package adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.DataInputStream;
import java.net.URLDecoder;

/**
 * Runtime Library for Android
 */
public abstract class AdaApplication extends Activity implements AdaSupport {

	private static String RuleString;
	private static final String LineBreak;

	static {
		// Negated character class: as a regex it matches any single character that lies outside
		// every listed range.
		RuleString = "[^\\u0020-\\u007E" 	// 半角字符
					+ "\\u00A0-\\u00BE"
					+ "\\u2E80-\\uA4CF"		// CJK字符
					+ "\\uF900-\\uFAFF"		// CJK兼容汉字
					+ "\\uFE30-\\uFE4F"		// CJK兼容形式
					+ "\\uFF00-\\uFFEF"		// 全角形式
					+ "\\u0080-\\u009F"
					+ "\\u2000-\\u201f"		// 非ASCII形式的点与空格和引号
					+ "\\u0E00-\\u0E80]";	// Windows-874 泰语
		// Platform line separator; InputView converts between it and "\n" when it fills and reads
		// the edit box.
		LineBreak = System.getProperty("line.separator");
	}

	private FrameLayout layout;
	private AdaContext adaContext;
	private GameThread gameThread;
	private PowerManager.WakeLock wakeLock;
	/**
	 * Result passed from an overlay to getViewData: null while nothing has been reported, "" when
	 * the video or web view closed without a value, otherwise the confirmed or original input
	 * text, or a decoded URL.
	 */
	private String viewData;
	/**
	 * Text given to InputView.show, with "\n" turned into LineBreak; it becomes the result when
	 * the box is cancelled.
	 */
	private String input;
	/**
	 * Overlay that currently receives the back key; null while the game surface has input.
	 * InputView.show and hide test it to decide whether they act.
	 */
	private View showView;
	private InputView inputView;
	private GameVideoView videoView;
	private GameWebView webView;
	
	protected Handler handler;
	
	public AdaApplication() {
		super();
		// The activity is constructed on the main thread, so this Handler posts to the UI thread;
		// this lets the show and hide methods be called from a non-UI thread such as GameThread.
		handler = new Handler();
	}
	
	/**
	 * 构造对象
	 */
	public abstract AdaManager getAdaManager(AdaContext context);

	/**
	 * 初始化模块
	 */
	public abstract void initModule();
	
	/**
	 * 每帧处理
	 */
	public void beforeFrameProcess() { }
	
	/*------- 基本配置 -------*/
	
	/**
	 * 配置改变
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	/**
	 * SD卡不可用提示
	 */
	protected void cardNotify() {
		DialogInterface.OnClickListener clk = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				AdaApplication.this.finish();
			}
		};
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setCancelable(false);
		dialog.setTitle(getString("app_info_card", "string"));
		dialog.setPositiveButton(getString("app_info_y", "string"), clk);
		// Called while layout is still null, so the overridden onPause skips the wake lock and
		// AdaContext, which onCreate never set up.
		this.onPause();
		dialog.create().show();
	}
	
	/**
	 * 退出确认
	 */
	protected void exitConfirm() {
		DialogInterface.OnClickListener clk1 = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				AdaApplication.this.finish();
			}
		};
		DialogInterface.OnClickListener clk2 = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				AdaApplication.this.onResume();
			}
		};
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setCancelable(false);
		dialog.setTitle(getString("app_info_exit", "string"));
		dialog.setPositiveButton(getString("app_info_y", "string"), clk1);
		dialog.setNegativeButton(getString("app_info_n", "string"), clk2);
		adaContext.skipSwap(2);
		// Confirming calls finish, which leads to onDestroy; the other button calls onResume to
		// reacquire the wake lock and show the notification again.
		this.onPause();
		dialog.create().show();
	}
	
	/*------- 视图显示 -------*/

	/**
	 * 显示网络视图
	 */
	public void showWebView(final String url, final String title) {
		// Cleared on the calling thread before the view is built, so an earlier overlay's result
		// is not read as this page's result.
		this.viewData = null;
		handler.post(new Runnable() {
			@Override
			public void run() {
				// Only one web view is kept: an earlier one is hidden (its WebView destroyed and
				// removed) before the new one is added above the other children of the
				// FrameLayout.
				if (webView != null) webView.hide();
				webView = new GameWebView(AdaApplication.this, title);
				layout.addView(webView);
				webView.show(url);
			}
		});
	}

	/**
	 * 显示输入对话框
	 */
	public void showInputView(final String text, final String hint, final int mode, final int len) {
		this.viewData = null;
		handler.post(new Runnable() {
			@Override
			public void run() {
				inputView.show(text, hint, mode, len);
			}
		});
	}

	/**
	 * 显示视频视图
	 */
	public void showVideoView(final String path, final boolean skippable) {
		this.viewData = null;
		handler.post(new Runnable() {
			@Override
			public void run() {
				// An earlier video view is detached before the new one is added on top of
				// AdaContext.
				if (videoView != null) videoView.hide();
				videoView = new GameVideoView(AdaApplication.this, skippable);
				FrameLayout.LayoutParams parent = new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.FILL_PARENT,
						FrameLayout.LayoutParams.FILL_PARENT, Gravity.CENTER_HORIZONTAL);
				videoView.setLayoutParams(parent);
				layout.addView(videoView);
				videoView.show(path);
			}
		});
	}
	
	/**
	 * 获取经过视图后的数据
	 */
	public String getViewData() {
		// Each result is read once: a non-null value is cleared as it is returned, so a second
		// call gives null until an overlay reports again.
		String temp = viewData;
		if (temp != null) viewData = null;
		return temp;
	}
	
	/**
	 * 取消输入对话框
	 */
	public void hideInputView() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				// Mode 2 only hides the box and leaves viewData as it is; it does nothing when the
				// input box is not the current showView.
				inputView.hide(2);
			}
		});
	}
	
	/**
	 * 取消网络视图
	 */
	public void hideWebView() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				// Closing by this path stores nothing in viewData, unlike the page's return button
				// or a non-http link.
				if (webView != null) {
					webView.hide();
					webView = null;
				}
			}
		});
	}
	
	/**
	 * 取消视频视图
	 */
	public void hideVideoView() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (videoView != null) {
					videoView.hide();
					videoView = null;
				}
			}
		});
	}
	
	/**
	 * GL主进程
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without mounted external storage, the activity shows a dialog and returns with layout
		// still null. onPause, onResume and onDestroy test layout so they skip setup that never
		// happened.
		if (!Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)) {
			cardNotify();
			return;
		}
		System.out.println("========================================");

		// A failure to load the native library is only printed, and startup continues.
		try {
			System.loadLibrary("gl-android");
		} catch (Throwable e) {
			e.printStackTrace();
		}

		layout = new FrameLayout(this);
		// Window features must be requested before setContentView, which is called last here.
		requestWindowFeature(Window.FEATURE_NO_TITLE);	//隐藏标题栏
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);	//隐藏信号栏

		wakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE))
				.newWakeLock(PowerManager.FULL_WAKE_LOCK, "Adapter");

		// 资源管理初始化
		AdaResource.initialize(this);
		
		// AdaContext must exist before GameThread starts, because the loop calls
		// adaContext.frameProcess from its first frame; initModule also runs with the context in
		// place.
		adaContext = new AdaContext(this);
		layout.addView(adaContext);
		
		// 模块初始化
		initModule();

		gameThread = new GameThread();
		gameThread.setPriority(Thread.MAX_PRIORITY);
		gameThread.start();

		// Added after AdaContext so it draws above it; its constructor leaves it hidden.
		inputView = new InputView(this);
		layout.addView(inputView);

		setContentView(layout);
	}

	/**
	 * 退出
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (layout != null) {
			// Stops the frame loop and waits for the current frame to finish before music and
			// AdaContext are destroyed.
			gameThread.exitAndWait();
			AdaMusic.destroy();

			adaContext.destroy();
		}
		// Ends the process even when onCreate returned early.
		System.exit(0);
	}

	/**
	 * 拦截回退
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back goes to the open overlay, which decides whether to consume it; with no overlay
		// open, the user is asked before quitting.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (showView != null) {
				return showView.onKeyDown(keyCode, event);
			} else {
				exitConfirm();
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 停止
	 */
	@Override
	public void onPause() {
		super.onPause();
		if (layout != null) {
			wakeLock.release();
			adaContext.hideNotify();
		}
	}

	/**
	 * 继续
	 */
	@Override
	public void onResume() {
		super.onResume();
		if (layout != null) {
			// With reference counting off, repeated acquire calls hold a single lock, which one
			// release in onPause frees.
			wakeLock.setReferenceCounted(false);
			wakeLock.acquire();
			adaContext.showNotify();
		}
	}

	/**
	 * 功能调用接口
	 */
	@Override
	public boolean invokeFunction(String name, Object args, Object result) {
		return false;
	}
	
	/**
	 * 获取资源字符串
	 */
	protected String getString(String name, String type) {
		// Looks the resource id up by name at runtime; an unknown name gives id 0, and
		// getString(0) then throws Resources.NotFoundException.
		return getString(getResources().getIdentifier(name, type, getPackageName()));
	}

	/**
	 * 介质播放
	 */
	class GameVideoView extends VideoView implements MediaPlayer.OnCompletionListener {

		/**
		 * When true, back or a touch ends the video early; otherwise those events go to
		 * VideoView's own handling, and only completion closes it.
		 */
		private boolean skippable;

		public GameVideoView(Context context, boolean skippable) {
			super(context);
			this.skippable = skippable;
			setFocusableInTouchMode(true);
			setFocusable(true);
			setVisibility(View.GONE);
			setOnCompletionListener(this);
		}

		// 隐藏介质播放层
		public void hide() {
			// A view already removed was hidden before; its "" must not end a later video.
			if (getParent() == null) return;
			// An empty string tells the reader of getViewData that the video ended or was skipped.
			viewData = "";
			adaContext.setVisibility(View.VISIBLE);
			showView = null;
			layout.removeView(this);
		}
		
		// 视频播放完成回调
		@Override
		public void onCompletion(MediaPlayer mp) {
			hide();
		}
		
		// 拦截退出
		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			// Back or a touch closes the video only when it was opened skippable.
			if (keyCode == KeyEvent.KEYCODE_BACK && skippable) {
				hide();
				return true;
			}
			return super.onKeyDown(keyCode, event);
		}
		
		// 拦截退出
		@Override
		public boolean onTouchEvent(MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN && skippable) {
				hide();
				return true;
			}
			return super.onTouchEvent(event);
		}

		// 显示介质播放层
		public void show(String path) {
			// Playback needs a file on disk; when none exists, the content from
			// AdaResource.getResourceContent is written there first. If that fails, the method
			// returns before changing any state, so the view stays GONE and viewData stays null.
			if (!AdaResource.fileIsExist(path)) {
				try {
					DataInputStream inputStream = new DataInputStream(AdaResource.getResourceContent(path));
					byte[] b = new byte[inputStream.available()];
					inputStream.readFully(b);
					inputStream.close();
					AdaResource.setFileContent(path, b, false);
				} catch (Exception e) {
					System.err.println("Don't find video " + path);
					return;
				}
			}
			adaContext.setVisibility(View.GONE);
			showView = this;
			setVisibility(View.VISIBLE);
			setVideoPath(AdaResource.getBaseDirectory() + path);
			start();
		}
	}

	/**
	 * 网络视图
	 */
	class GameWebView extends LinearLayout {
		private ScrollView sv;
		private TextView tv;
		private Button bb;
		private WebView wv;

		public GameWebView(Context context, String title) {
			super(context);
			AdaApplication.this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
					| WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
			
			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			
			setFocusableInTouchMode(true);
			setFocusable(true);
			setVisibility(View.GONE);
			setBackgroundColor(Color.WHITE);
			LayoutParams lp = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
			setLayoutParams(lp);
			setOrientation(LinearLayout.VERTICAL);

			// This local layout shadows the activity's FrameLayout field. In this constructor it
			// names the inner column (title bar, progress bar, WebView) inside the ScrollView,
			// while hide() uses the outer field.
			LinearLayout layout = new LinearLayout(AdaApplication.this);
			layout.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
			layout.setOrientation(LinearLayout.VERTICAL);
			
			sv = new ScrollView(AdaApplication.this);
			sv.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
			sv.addView(layout);
			addView(sv);

			RelativeLayout topLine = new RelativeLayout(AdaApplication.this);
			LayoutParams topLp = new LayoutParams(
					LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			// 42 scaled pixels converted to px and truncated: with scaledDensity 1.5 the bar is 63
			// px tall.
			topLp.height = (int)(dm.scaledDensity * 42.0F);
			topLine.setLayoutParams(topLp);
			topLine.setBackgroundColor(Color.DKGRAY);
			layout.addView(topLine);

			tv = new TextView(AdaApplication.this);
			RelativeLayout.LayoutParams tv_Lp = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			tv_Lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			tv_Lp.addRule(RelativeLayout.CENTER_VERTICAL);
			tv.setLayoutParams(tv_Lp);
			tv.setPadding(4, 0, 0, 0);
			tv.setText(title == null ? "" : title);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
			tv.setTextColor(Color.YELLOW);
			topLine.addView(tv);

			bb = new Button(AdaApplication.this);
			RelativeLayout.LayoutParams bb_Lp = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			bb_Lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			bb_Lp.addRule(RelativeLayout.CENTER_VERTICAL);
			bb.setBackgroundColor(Color.TRANSPARENT);
			bb.setLayoutParams(bb_Lp);
			bb.setPadding(0, 0, 4, 0);
			bb.setText("返回游戏");
			bb.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
			bb.setTextColor(Color.WHITE);
			bb.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The return button reports "", so the caller can tell that the page was
					// closed by hand.
					viewData = "";
					hide();
				}
			});
			topLine.addView(bb);
			
			final ProgressBar pb = new ProgressBar(context, null,
					android.R.attr.progressBarStyleHorizontal);
            pb.setLayoutParams(new LayoutParams(
            		LayoutParams.FILL_PARENT, 7));
            layout.addView(pb);
			
			wv = new WebView(AdaApplication.this);
			wv.getSettings().setJavaScriptEnabled(true);
			wv.setWebChromeClient(new WebChromeClient() {
				@Override
				public void onProgressChanged(WebView view, int newProgress) {
					// The bar disappears once loading reaches 100 and reappears when a later load
					// reports less.
					if (newProgress == 100) {
						pb.setVisibility(View.GONE);
					} else {
						if (pb.getVisibility() == View.GONE) {
							pb.setVisibility(View.VISIBLE);
						}
						pb.setProgress(newProgress);
					}
					super.onProgressChanged(view, newProgress);
				}
			});
			
			layout.addView(wv);
			wv.setWebViewClient(new WebViewClient() {
				public void onPageStarted(WebView view, String url, Bitmap favicon) {
					// Each new page starts scrolled to the top of the outer ScrollView.
					sv.smoothScrollTo(0, 0);
					super.onPageStarted(view, url, favicon);
				}
				
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					// Any URL not starting with "http" (https still passes) is taken as the page's
					// answer: it is URL-decoded into viewData and the view closes. For example,
					// "app:ok%20done" becomes "app:ok done". If decoding throws, viewData keeps
					// its earlier value, normally the null set by showWebView.
					if (!url.startsWith("http")) {
						try {
							viewData = URLDecoder.decode(url, "UTF-8");
						} catch (Exception e) { }
						hide();
						return false;
					}
					
					// http links load in this same WebView; returning true reports that the load
					// was handled here.
					view.loadUrl(url);
					return true;
				}
			});

			wv.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
					case MotionEvent.ACTION_UP:
						// Gives the WebView focus when it is tapped; returning false leaves the
						// touch for the WebView to handle itself.
						if (!v.hasFocus()) v.requestFocus();
						break;
					}
					return false;
				}
			});
		}

		/**
		 * Unlike the video view, hiding writes no viewData. The WebView is destroyed, and
		 * showWebView always builds a new GameWebView.
		 */
		public void hide() {
			adaContext.setVisibility(View.VISIBLE);
			showView = null;
			wv.destroy();
			layout.removeView(this);
		}

		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			// Back only walks the page history and is always consumed, so only the return button
			// or a non-http link closes the view.
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				if (wv.canGoBack()) wv.goBack();
				return true;
			}
			return super.onKeyDown(keyCode, event);
		}

		public void show(String url) {
			adaContext.setVisibility(View.GONE);
			showView = this;
			setVisibility(View.VISIBLE);
			AdaApplication.this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
					| WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
			wv.loadUrl(url);
		}
	}
	
	/**
	 * 输入视图
	 */
	class InputView extends LinearLayout implements TextView.OnEditorActionListener {

		private int length;
		private EditText et;
		private Button cb;
		private Button bb;
		private InputMethodManager imm;

		public InputView(Context context) {
			super(context);

			imm = (InputMethodManager) context
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			// Set to this first because hide() returns early unless this view is showView; the
			// hide(2) below then runs and leaves the view GONE with showView null.
			showView = this;
			setFocusableInTouchMode(true);
			setFocusable(true);
			setBackgroundColor(Color.WHITE);
			LayoutParams lp = new LayoutParams(LayoutParams.FILL_PARENT,
					LayoutParams.FILL_PARENT);
			lp.topMargin = 10;
			setLayoutParams(lp);
			setOrientation(LinearLayout.VERTICAL);
			hide(2);

			LinearLayout inputLayout = new LinearLayout(AdaApplication.this);
			inputLayout.setLayoutParams(new LayoutParams(
					LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
			inputLayout.setOrientation(LinearLayout.HORIZONTAL);
			addView(inputLayout);

			LinearLayout etLayout = new LinearLayout(AdaApplication.this);
			LayoutParams lp_et = new LayoutParams(LayoutParams.FILL_PARENT,
					LayoutParams.FILL_PARENT);
			// Both widths are FILL_PARENT, so LinearLayout shares out the overflow by weight and
			// the smaller weight ends up wider. For a width W, the edit box gets W - W*2/10 = 0.8W
			// and the buttons get W - W*8/10 = 0.2W.
			lp_et.weight = 2;
			etLayout.setLayoutParams(lp_et);
			inputLayout.addView(etLayout);

			LinearLayout bbLayout = new LinearLayout(AdaApplication.this);
			LayoutParams lp_bb = new LayoutParams(LayoutParams.FILL_PARENT,
					LayoutParams.FILL_PARENT);
			lp_bb.weight = 8;
			bbLayout.setLayoutParams(lp_bb);
			bbLayout.setOrientation(LinearLayout.VERTICAL);
			inputLayout.addView(bbLayout);

			et = new EditText(AdaApplication.this);
			et.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,
					LayoutParams.FILL_PARENT));
			etLayout.addView(et);
			et.setOnEditorActionListener(this);

			cb = new Button(AdaApplication.this);
			cb.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,
					LayoutParams.WRAP_CONTENT));
			cb.setText(getString("app_info_y", "string"));
			bbLayout.addView(cb);

			bb = new Button(AdaApplication.this);
			bb.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,
					LayoutParams.WRAP_CONTENT));
			bb.setText(getString("app_info_n", "string"));
			bbLayout.addView(bb);

			et.setFilters(new InputFilter[] { new InputFilter() {
				private int count(CharSequence s) {
					int result = 0;
					for (int i = 0; i < s.length(); i++) {
						// Characters above 0xFF count 2 and others count 1, so "a中" counts 3.
						result += s.charAt(i) > 0xff ? 2 : 1;
					}
					return result;
				}

				@Override
				public CharSequence filter(CharSequence source, int start,
						int end, Spanned dest, int dstart, int dend) {
					// A paste or keystroke is accepted whole or dropped whole. It is rejected when
					// the weight of the inserted text plus the weight of the current text, less the
					// text it replaces, exceeds the limit. Example: with a limit of 5 and "ab" (2)
					// already present, typing "中文" (4) gives 6 > 5, so nothing is inserted.
					return (count(source.subSequence(start, end)) + count(dest)
							- count(dest.subSequence(dstart, dend)) > length) ? ""
							: source;
				}
			} });
			cb.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					hide(0);
				}
			});
			bb.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					hide(1);
				}
			});
		}

		@Override
		public boolean dispatchKeyEventPreIme(KeyEvent event) {
            // Back is caught before the input method sees it, so it cancels the whole box instead
            // of only closing the keyboard. Both the down and up events arrive here; the second
            // hide(1) returns early because showView is already null.
            if (event.getKeyCode() ==
                KeyEvent.KEYCODE_BACK) {
				hide(1);
				return true;
			}
			return super.dispatchKeyEventPreIme(event);
		}

		/**
		 * mode 0=确定，1=退出，2=仅隐藏
		 */
		public void hide(int mode) {
			// Acts only while this box is shown, so repeated or stray calls cannot overwrite
			// viewData.
			if (showView != this) return;
			switch (mode) {
			case 0:
				// Confirm: the edited text, with platform line separators turned back into "\n".
				String result = et.getText().toString();
				viewData = (result == null) ? input :
					result.replaceAll(LineBreak, "\n");
				break;
			case 1:
				// Cancel: the text the box was opened with, in its LineBreak form.
				viewData = input;
				break;
			}
			showView = null;
			imm.hideSoftInputFromWindow(getWindowToken(), 0);
			setVisibility(View.GONE);
		}

		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			// Only the Done action confirms; every editor action is reported as consumed.
			if (actionId == EditorInfo.IME_ACTION_DONE) hide(0);
			return true;
		}

		public void show(String text, String hint, int mode, int len) {
			// A second show while the box is open is ignored, which keeps the current text and
			// limit.
			if (showView == this) return;
			showView = this;
			setVisibility(View.VISIBLE);
			// A len below 1 means no limit. The limit is set before setText because TextView runs
			// input filters on setText too; a starting text heavier than len is therefore dropped,
			// and the box opens empty.
			length = (len < 1) ? Integer.MAX_VALUE : len;
			// text must be non-null, since it is dereferenced here.
			input = text.replaceAll("\n", LineBreak);
			et.setText(text);
			et.setHint(hint);
			// Any other mode keeps the input type and line setting from the previous show.
			switch (mode) {
			case 0: // 单行
				et.setInputType(InputType.TYPE_CLASS_TEXT);
				et.setSingleLine(true);
				break;
			case 1: // 多行
				et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_IME_MULTI_LINE);
				et.setSingleLine(false);
				break;
			case 2: // 密码
				et.setInputType(InputType.TYPE_CLASS_TEXT
						| InputType.TYPE_TEXT_VARIATION_PASSWORD);
				et.setSingleLine(true);
				break;
			}
			et.requestFocus();
			et.setImeOptions(EditorInfo.IME_ACTION_DONE);
			imm.showSoftInput(et, InputMethodManager.SHOW_FORCED);
		}
	}

	/**
	 * 程序主进程
	 */
	class GameThread extends Thread {
		/**
		 * volatile, so the loop sees the false written by exitAndWait on the UI thread; the flag
		 * is checked only between frames.
		 */
		private volatile boolean running = true;

		public void exitAndWait() {
			try {
				running = false;
				this.join();
			} catch (Exception e) { }
		}

		@Override
		public void run() {
			// Nothing here waits between iterations, so any frame pacing has to come from
			// beforeFrameProcess or frameProcess.
			while (running) {
				beforeFrameProcess();
				adaContext.frameProcess();
			}
		}
	}
}
