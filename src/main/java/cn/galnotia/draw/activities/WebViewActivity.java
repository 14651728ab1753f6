/*
 * Activity hosting a Tencent X5 WebView that loads a URL passed in intent extras, sends link
 * clicks through UriRouter or external intents, and exposes a JsBridge to page script. Pages can
 * request an image: pickImageWithLimits opens LocalImageActivity, onActivityResult either crops
 * through UCrop or checks the file size, compressAndUpload shrinks the image on a worker thread,
 * and uploadFile sends it through OssUploader and calls back into page JavaScript with the URL and
 * dimensions. The pick-to-upload flow shares aspectX/aspectY, the size limits and cropFile across
 * these calls, so they must be set in that order. The back key walks web history before exitToMain
 * decides whether to reopen MainActivity.
 */
package cn.galnotia.draw.activities;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ProgressBar;

import cn.galnotia.draw.StringDecoder;
import cn.galnotia.draw.R;
import cn.galnotia.draw.common.OssUploader;
import cn.galnotia.draw.dialog.CommonDialog;
import cn.galnotia.draw.managers.ActivityStackManager;
import cn.galnotia.draw.managers.UriRouter;
import cn.galnotia.draw.model.JSModel;
import cn.galnotia.draw.helper.FileNameHelper;
import cn.galnotia.draw.paint.export.GifCompressor;
import cn.galnotia.draw.theme.ThemeUtils;
import cn.galnotia.draw.utils.FileHelper;
import cn.galnotia.draw.utils.ImageUtils;
import cn.galnotia.draw.utils.ResourceHelper;
import cn.galnotia.draw.utils.ToastHelper;
import cn.galnotia.draw.utils.JsBridge;
import cn.galnotia.draw.utils.JsonUtils;
import cn.galnotia.draw.view.TopBar;
import cn.sharesdk.onekeyshare.OnekeyShare;

import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;
import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

/**
 * ClassName WebViewActivity
 * Description webviewActivity
 */
public class WebViewActivity extends BaseActivity {
	/**
	 * View references are bound in initView, which must run before initData and bindListener use
	 * them.
	 */
	WebView webView;
	ProgressBar progressBar;
	View maskView;
	TopBar topBar;
	/**
	 * When the launching intent supplies a title, it stays fixed and page titles reported by the
	 * WebView are ignored.
	 */
	private String title;
	private JsBridge jsBridge;
	private OnekeyShare shareHelper;
	/**
	 * Intent extra keys written by startWithFlags and read back in initData.
	 */
	public static final String EXTRA_URL = StringDecoder.decode("");
	public static final String EXTRA_TITLE = StringDecoder.decode("");
	public static final String EXTRA_HIDE_RIGHT_ICON = StringDecoder.decode("");
	/**
	 * Also refreshed in handleUrlLoading and used by getCurrentUrl as the fallback when the
	 * WebView reports no URL.
	 */
	public String currentUrl = "";//当前要加载的Url
	/**
	 * Both must be positive for onActivityResult to send the picked image to UCrop;
	 * pickImageWithLimits resets both to 0 otherwise.
	 */
	private int aspectX = 0, aspectY = 0;//裁剪图片比例
	/**
	 * Request code used for LocalImageActivity and matched again in onActivityResult.
	 */
	private int requestCode = 20002;//照片选择
	/**
	 * Assigned in onActivityResult before cropping or compressing; UCrop writes its result here
	 * and the non-GIF branch of compressAndUpload re-encodes into it.
	 */
	private File cropFile;//裁剪得到的文件
	private OssUploader uploader;//oss上传辅助类
	/**
	 * Both limits are replaced on every pickImageWithLimits call, so they apply to the latest pick
	 * only.
	 */
	private float maxSizeMb = 10.0F;//限制图片最大接受大小(包括jpg、gif以及png)
	private float compressSizeMb = 3.0F;//jpg及gif压缩最大输出大小
	/**
	 * Fetched in onPause and dropped again in onResume, so it is null while the activity is in the
	 * foreground.
	 */
	private AudioManager audioManager;// 音频管理器
	private AudioManager.OnAudioFocusChangeListener focusListener;// 音频焦点的监听

	//隐藏topbar
	private void hideTopBarByUrl(String url) {
		// A null URL does nothing, and the top bar is only ever hidden here, never shown again.
		if (url != null) {
			Uri uri = Uri.parse(url);
			String hideTop = uri.getQueryParameter(StringDecoder.decode(""));
			if (StringDecoder.decode("").equals(hideTop)) {
				topBar.setVisibility(View.GONE);
			}
		}
	}


	@Override
	public void onBackPressed() {
		// Pages are popped from the WebView history one by one before the activity itself is left.
		if (webView.canGoBack()) {
			webView.goBack();
		} else {
			exitToMain();
		}
	}

	@Override
	protected void setActiContentView() {
		getWindow().setFormat(PixelFormat.TRANSLUCENT);
		setContentView(R.layout.activity_web_view);
	}

	public static void start(Context context, String title, String url) {
		startWithFlags(context, title, url, false);
	}


	/**
	 * The three extras are keyed by the decoded constants so initData can find them; hideRight
	 * hides the top bar's right-hand icon.
	 */
	public static void startWithFlags(Context context, String title, String url, boolean hideRight) {
		Intent intent = new Intent(context, WebViewActivity.class);
		intent.putExtra(EXTRA_URL, url);
		intent.putExtra(EXTRA_TITLE, title);
		intent.putExtra(EXTRA_HIDE_RIGHT_ICON, hideRight);
		context.startActivity(intent);
	}


	//分享当前页面
	private void shareCurrentPage() {
		// A fresh share helper is built on each click so the title and URL are those of the page
		// showing at that moment.
		shareHelper = new OnekeyShare();
		shareHelper.disableSSOWhenAuthorize();
		String pageTitle = webView.getTitle();
		String pageUrl = webView.getUrl();
		shareHelper.setTitle(pageTitle);
		shareHelper.setTitleUrl(pageUrl);
		shareHelper.setText("");
		shareHelper.setImageUrl("");
		shareHelper.setUrl(pageUrl);
		shareHelper.setSite(pageTitle);
		shareHelper.setSiteUrl(pageTitle);
		shareHelper.show(this, true, false);
	}

	/**
	 * Callers show the loading dialog first; the invalid-size return and both upload callbacks
	 * dismiss it.
	 */
	private void uploadFile(String srcImg, boolean isGif) {
		// Dimensions are read from the file being sent, which after compression is the output file
		// rather than the original pick.
		final int[] size = ImageUtils.getImageSize(srcImg);
		if (size[0] <= 0 || size[1] <= 0) {
			ToastHelper.show(StringDecoder.decode(""));
			dismissBaseLoadingDialog();
			return;
		}
		String url = srcImg;
		uploader.uploadFile(url, FileNameHelper.buildTimestampName(1, isGif), new OssUploader.UploadCallback() {
			@Override
			public void onFailure(String msg) {
				dismissBaseLoadingDialog();
				// The upload message is appended to the failure toast only when it is non-empty.
				ToastHelper.show(StringDecoder.decode("") + (TextUtils.isEmpty(msg) ? "" : StringDecoder.decode("") + msg));
			}

			@Override
			public void onSuccess(final String final_url) {
				dismissBaseLoadingDialog();
				ToastHelper.show(StringDecoder.decode(""));
				// Builds a model with the uploaded URL and the width and height read before
				// upload, serialises it to JSON, places it into a decoded script template and runs
				// that script in the page.
				Runnable runnable = () -> {
					JSModel.UploadImgModel uploadImgModel = new JSModel.UploadImgModel();
					uploadImgModel.setUrl(final_url);
					uploadImgModel.setImgWidth(size[0]);
					uploadImgModel.setImgHeight(size[1]);
					String format = String.format(StringDecoder.decode(""), JsonUtils.toJson(uploadImgModel));
					JsBridge.executeJs(webView, format);
				};
				// The upload callback may arrive off the main thread, and the WebView must be
				// driven from the UI thread, so the script runs directly only when already on the
				// main looper and is posted otherwise.
				if (Looper.myLooper() == Looper.getMainLooper()) {
					runnable.run();
				} else {
					runOnUiThread(runnable);
				}
			}

			@Override
			public void onProgress(PutObjectRequest putObjectRequest, long currentSize, long totalSize) {
			}
		});
	}

	/**
	 * When isKeepWH is false the file is uploaded unchanged; when true, GIFs go through
	 * GifCompressor and other images are scaled down and re-encoded as PNG before upload.
	 */
	private void compressAndUpload(final String srcImg, final boolean isKeepWH) {

		final int[] size = ImageUtils.getImageSize(srcImg);
		// An unreadable image returns here before the loading dialog is shown, so there is nothing
		// to dismiss.
		if (size[0] <= 0 || size[1] <= 0) {
			ToastHelper.show(StringDecoder.decode(""));
			return;
		}

		showBaseLoadingDialog(false, true, ResourceHelper.getString(R.string.uploading));
		boolean isGif = GifCompressor.isGifFile(new File(srcImg));
		if (!isKeepWH) {
			uploadFile(srcImg, isGif);
			return;
		}
		if (isGif) {
			// Compressed GIF output goes to the temp directory under a name taken from the current
			// time in milliseconds.
			final String outFile = FileHelper.getTempDir() + File.separator + System.currentTimeMillis();
			new Thread((Runnable) () -> {
				try {
					FileInputStream fileInputStream = new FileInputStream(srcImg);
					long imageLength = fileInputStream.available();
					long maxRateSize = 250000L;
					// The target is converted from megabytes to bytes, e.g. the default 3.0
					// becomes 3 × 1024 × 1024 = 3,145,728.
					float compressSize = compressSizeMb * 1024 * 1024;
					//gif压缩
					int currenSize = size[0] * size[1];
					// Gets the pixel count (e.g. 800 × 600 = 480,000) and the size figures; a true
					// result uploads the compressed output, and on false the original GIF is
					// uploaded instead.
					boolean ret = GifCompressor.compressGif(fileInputStream, (int) imageLength, (long) compressSize, currenSize, maxRateSize, outFile);
					if (ret) {
						runOnUiThread(() -> {
							uploadFile(outFile, true);
						});
					} else {
						runOnUiThread(() -> {
							uploadFile(srcImg, true);
						});
					}
				} catch (Exception e) {
					// A thrown exception only dismisses the loading dialog, with no toast and no
					// upload.
					e.printStackTrace();
					runOnUiThread(WebViewActivity.this::dismissBaseLoadingDialog);
				}
			}).start();
		} else {
			new Thread(new Runnable() {
				@Override
				public void run() {
					// Rotation and size are read again on the worker thread from the source path.
					int degree = ImageUtils.readPictureDegree(srcImg);
					int[] size = ImageUtils.getImageSize(srcImg);
					int actualWidth = size[0];
					int actualHeight = size[1];
					// Caps the shorter side at 720 and keeps the aspect ratio: 1920×1080 scales by
					// 720/1080 to 1280×720, 1080×1920 becomes 720×1280, and images whose shorter
					// side is at most 720 keep their size.
					if (actualWidth >= actualHeight) {
						if (actualHeight > 720) {
							float rate = (float) 720 / actualHeight;
							actualWidth = (int) (actualWidth * rate);
							actualHeight = 720;
						}
					} else {
						if (actualWidth > 720) {
							float rate = (float) 720 / actualWidth;
							actualHeight = (int) (actualHeight * rate);
							actualWidth = 720;
						}
					}
					// The bitmap is requested at the scaled dimensions; a null result shows an
					// error and dismisses the dialog without uploading.
					Bitmap bitmap = com.vondear.rxtools.RxImageTool.getBitmap(srcImg, actualWidth, actualHeight);
					if (bitmap == null) {
						ToastHelper.showWithType(StringDecoder.decode(""), ToastHelper.ToastType.ERROR);
						runOnUiThread(WebViewActivity.this::dismissBaseLoadingDialog);
						return;
					}

					// The bitmap is rotated by the degree read from the source before it is
					// written out.
					if (degree != 0) {//校正图片
						bitmap = ImageUtils.rotateBitmap(degree, bitmap);
					}
					FileOutputStream b = null;
					try {
						// The PNG is written over cropFile, so onActivityResult must have assigned
						// it before this runs; Android ignores the quality value of 100 for PNG.
						b = new FileOutputStream(cropFile);
						bitmap.compress(Bitmap.CompressFormat.PNG, 100, b);// 把数据写入文件
						runOnUiThread(() -> {
							//上传图片
							uploadFile(cropFile.getPath(), false);
						});

					} catch (FileNotFoundException e) {
						ToastHelper.showWithType(StringDecoder.decode(""), ToastHelper.ToastType.ERROR);
						runOnUiThread(WebViewActivity.this::dismissBaseLoadingDialog);
					} finally {
						if (b != null) {
							try {
								b.flush();
								b.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}
				}
			}).start();
		}
	}

	/**
	 * Returning false lets the WebView load the URL itself; returning true means this method
	 * handled it.
	 */
	private boolean handleUrlLoading(String url) {
		// URLs with this first decoded prefix skip all routing and load normally.
		if (url.startsWith(StringDecoder.decode(""))
		) {
			return false;
		}
		// The app router gets the next chance; if it accepts the URL, nothing else happens here.
		boolean ret = UriRouter.routeUriString(this, url, "", true);
		if (ret) {
			return true;
		}
		// For the two decoded prefixes, the page being left is stored in currentUrl and sent in a
		// decoded header along with the manual load; the top-bar check also uses that earlier URL,
		// not the new one.
		if (url.startsWith(StringDecoder.decode(""))
				|| url.startsWith(StringDecoder.decode(""))
		) {
			this.currentUrl = getCurrentUrl();
			hideTopBarByUrl(this.currentUrl);
			Map<String, String> extraHeaders = new HashMap<>();
			extraHeaders.put(StringDecoder.decode(""), this.currentUrl);
			webView.loadUrl(url, extraHeaders);
		} else {
			try {
				Uri parsedUri = Uri.parse(url);
				String scheme = parsedUri.getScheme();
				// One decoded scheme goes to UriRouter.handleUri, and its result decides whether
				// the WebView loads the URL.
				if (StringDecoder.decode("").equals(scheme)) {
					return UriRouter.handleUri(WebViewActivity.this, parsedUri);
				} else {
					// Any other URL is handed to the system as an intent with a decoded action;
					// for one decoded prefix the activity also finishes 500 ms later.
					Intent intent = new Intent(StringDecoder.decode(""), parsedUri);
					startActivity(intent);
					if (url.startsWith(StringDecoder.decode(""))) {
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								finish();
							}
						}, 500l);
					}
				}
			} catch (Exception e) {
			}
		}
		// Reached after a manual load, an external launch or a swallowed exception from parsing or
		// startActivity, and reports the URL as handled so the WebView does not load it.
		return true;
	}

	public String getCurrentUrl() {
		String url = this.currentUrl;
		// Prefers the WebView's live URL and falls back to the stored one when the WebView is null
		// or reports an empty URL.
		if (webView != null && !TextUtils.isEmpty(webView.getUrl())) {
			url = webView.getUrl();
		}
		return url;
	}

	public void exitToMain() {
		//退到主页
		int stackCount = ActivityStackManager.getInstance().activities.size();
		// MainActivity is started with CLEAR_TOP when this is the only activity, or when there are
		// two and the bottom one is not MainActivity; e.g. a stack of [MainActivity, this] just
		// finishes, while [other, this] opens the main screen first.
		if (stackCount <= 1 || (stackCount == 2 && !(ActivityStackManager.getInstance().activities.firstElement() instanceof MainActivity))) {
			Intent intent = new Intent(this, MainActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
		// This activity finishes in every case.
		finish();
	}

	@Override
	protected void bindListener() {
		// The navigation button leaves at once, unlike the back key, which walks web history
		// first.
		topBar.setNavigationClickListener(view -> {
			exitToMain();
		});
	}

	@Override
	public void finish() {
		super.finish();
	}

	@Override
	protected void initData(Bundle bundle) {

		Intent intent = getIntent();
		// Without the URL extra, currentUrl stays empty and an empty URL is loaded at the end.
		if (intent.hasExtra(EXTRA_URL)) {
			currentUrl = intent.getStringExtra(EXTRA_URL);
		}
		//根据Url设置出页面
		hideTopBarByUrl(currentUrl);
		if (intent.hasExtra(EXTRA_TITLE)) {
			title = intent.getStringExtra(EXTRA_TITLE);
			// The title is stored as well as shown so onReceivedTitle will not overwrite it.
			topBar.setTitle(title);
		}
		if (intent.getBooleanExtra(EXTRA_HIDE_RIGHT_ICON, false)) {
			topBar.getImageView_right().setVisibility(View.GONE);
		}
		webView.loadUrl(currentUrl);
	}

	@Override
	protected void initView() {
		webView = findViewById(R.id.webview);
		progressBar = findViewById(R.id.progressBar);
		topBar = findViewById(R.id.topbar);
		maskView = findViewById(R.id.mask);
		// The bridge is built here around the WebView and registered as a JavaScript interface
		// further down, once the clients are set.
		uploader = new OssUploader();
		jsBridge = new JsBridge(this, webView);
		topBar.setRightIconClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				shareCurrentPage();
			}
		});
		// JavaScript must be on for the page to reach the bridge and for the upload result script
		// to run.
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		//支持js脚本window.open(url)
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		//启用支持缩放
		webView.getSettings().setSupportZoom(true);
		//内置缩放控件
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setBuiltInZoomControls(true);
		//设置宽屏自适应
		webView.getSettings().setUseWideViewPort(true);
		//设置缩放至屏幕的大小
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
		webView.getSettings().setAllowFileAccess(true);
		webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
		webView.getSettings().setAppCacheEnabled(true);
		//开启本地DOM存储
		webView.getSettings().setDomStorageEnabled(true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// 安全页面不加载 http 的脚本和内容（Mixed Content）
			webView.getSettings().setMixedContentMode(android.webkit.WebSettings.MIXED_CONTENT_NEVER_ALLOW);
		}
		webView.setWebViewClient(new WebViewClient() {
			// Both overloads route to handleUrlLoading; the request-based one is used on Lollipop
			// and later, the string one on older systems.
			@TargetApi(Build.VERSION_CODES.LOLLIPOP)
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
				return handleUrlLoading(request.getUrl().toString());
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				return handleUrlLoading(url);
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				// The bridge is told the URL at each page start, including pages reached through
				// history.
				jsBridge.setPageUrl(url);
			}
		});
		webView.requestFocus();
		webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_INSET);
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				// The bar is hidden at 100 and shown with the current value for any other
				// progress.
				if (newProgress == 100) {
					progressBar.setVisibility(View.GONE);

				} else {
					progressBar.setVisibility(View.VISIBLE);
					progressBar.setProgress(newProgress);
				}
			}

			@Override
			public void onReceivedTitle(WebView view, String t) {
				super.onReceivedTitle(view, t);
				// A page title is used only when no title came in the launching intent.
				if (topBar != null && TextUtils.isEmpty(title)) {
					topBar.setTitle(t);
				}
			}
		});
		// The bridge is exposed to page script under a decoded name.
		webView.addJavascriptInterface(jsBridge, StringDecoder.decode(""));

		TypedValue typedValue = ThemeUtils.resolveContextAttribute(this, R.attr.show_mask);
		// The mask view is shown only when the theme's show_mask attribute resolves to data equal
		// to exactly 1.
		boolean show_mask = typedValue.data == 1;
		if (show_mask) {
			maskView.setVisibility(View.VISIBLE);
		}
	}

	//选择图片
	public void pickImage(int aspectX, int aspectY) {
		// Uses the default limits of 10 MB accepted and 3 MB compression target.
		pickImageWithLimits(aspectX, aspectY, 10.0F, 3.0F);
	}

	public void pickImageWithLimits(int aspectX, int aspectY, float maxSize, float compressSize) {
		this.maxSizeMb = maxSize;
		this.compressSizeMb = compressSize;
		// Values above the ceilings fall back to the defaults, e.g. maxSize 60 becomes 10 and
		// compressSize 25 becomes 3; zero or negative values are kept as given.
		if (this.maxSizeMb > 50) {
			this.maxSizeMb = 10.0F;
		}
		if (this.compressSizeMb > 20) {
			this.compressSizeMb = 3.0F;
		}
		// Both ratios must be positive to request cropping; otherwise both are reset so a crop
		// ratio from an earlier pick is not reused.
		if (aspectX > 0 && aspectY > 0) {
			//说明要剪切图片
			this.aspectX = aspectX;
			this.aspectY = aspectY;
		} else {
			this.aspectX = 0;
			this.aspectY = 0;
		}
		Intent intent = new Intent(this, LocalImageActivity.class);
		// Two decoded integer extras configure LocalImageActivity before it is opened for a
		// result.
		intent.putExtra(StringDecoder.decode(""), 2);
		intent.putExtra(StringDecoder.decode(""), 1);
		startActivityForResult(intent, requestCode);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled or failed results are ignored for both the picker and the cropper.
		if (resultCode == RESULT_OK) {
			if (requestCode == this.requestCode) {
				// The picked file path arrives under a decoded extra key.
				String srcImg = data.getStringExtra(StringDecoder.decode(""));
				// cropFile is a fixed name in the image directory, so each pick overwrites the
				// previous output.
				cropFile = new File(FileHelper.getImageDir(), StringDecoder.decode(""));
				if (aspectX > 0 && aspectY > 0) {
					//说明要剪切图片
					UCrop.Options options = new UCrop.Options();
					options.setCompressionFormat(Bitmap.CompressFormat.PNG);
					options.setShowCropGrid(false);
					// UCrop writes a PNG of at most 720×1080 to cropFile at the requested ratio
					// and reports back with UCrop.REQUEST_CROP.
					UCrop.of(Uri.fromFile(new File(srcImg)), Uri.fromFile(cropFile))
							.withAspectRatio(aspectX, aspectY)
							.withMaxResultSize(720, 1080)
							.withOptions(options)
							.start(this);//进行裁剪
				} else {
					//如果限制原来的图片大小
					File file = new File(srcImg);
					// The size limit applies only to uncropped picks: with maxSizeMb 10 the cap is
					// 10,485,760 bytes, and a 12 MB file shows the dialog and stops.
					float srcSize = file.length();
					float maxSize = maxSizeMb * 1024 * 1024;
					if (srcSize > maxSize) {
						CommonDialog.Builder commonDialogBuilder = new CommonDialog.Builder(this);//创建通用对话框
						String maxSizeFormat = new DecimalFormat(StringDecoder.decode("")).format(maxSizeMb);
						commonDialogBuilder.setMessage(String.format(ResourceHelper.getString(R.string.commodity_img_upload_hint), maxSizeFormat));
						commonDialogBuilder.setSureButtonRes(R.string.ok, null);
						commonDialogBuilder.setCanceledOnTouchOutside(false);
						commonDialogBuilder.create().show();//显示对话框
						return;
					}
					compressAndUpload(srcImg, true);
				}
			} else if (requestCode == UCrop.REQUEST_CROP) {
				// A finished crop is uploaded without recompressing, since UCrop already limited
				// its size; a missing file shows an error toast.
				if (cropFile.exists()) {
					compressAndUpload(cropFile.getPath(), false);
				} else {
					ToastHelper.showWithType(StringDecoder.decode(""), ToastHelper.ToastType.ERROR);
				}
			}

		}
	}

	@Override
	protected void onDestroy() {
		// The WebView is detached from its parent before being stopped, cleared and destroyed; any
		// exception during teardown is swallowed.
		super.onDestroy();
		try {
			if (webView != null) {
				ViewParent viewParent = webView.getParent();
				if (viewParent != null) {
					ViewGroup webViewGroup = (ViewGroup) viewParent;
					webViewGroup.removeView(webView);
				}
				webView.stopLoading();
				//关闭JS功能
				webView.getSettings().setJavaScriptEnabled(false);
				webView.clearHistory();
				// A decoded URL is loaded into the WebView just before its child views are removed
				// and it is destroyed.
				webView.loadUrl(StringDecoder.decode(""));
				webView.removeAllViews();
				webView.destroy();
			}
		} catch (Exception e) {
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}

	@Override
	protected void onPause() {
		// Each pause fetches the audio service by a decoded name, asks for transient music-stream
		// focus and, if it is granted, abandons it again straight away.
		audioManager = (AudioManager) getSystemService(StringDecoder.decode(""));
		// 应用监听声音焦点
		focusListener = new AudioManager.OnAudioFocusChangeListener() {
			// 监听焦点的变化
			@Override
			public void onAudioFocusChange(int i) {
			}
		};
		// 以STREAM_MUSIC类型临时请求音频焦点
		boolean result = (audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
		if (result) {
			if (audioManager != null) {
				audioManager.abandonAudioFocus(focusListener);
			}
		}

		super.onPause();
	}

	@Override
	protected void onResume() {
		// Focus is abandoned once more on resume and the manager dropped, so the next onPause
		// starts afresh.
		if (audioManager != null) {
			audioManager.abandonAudioFocus(focusListener);
			audioManager = null;
		}
		super.onResume();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

}
