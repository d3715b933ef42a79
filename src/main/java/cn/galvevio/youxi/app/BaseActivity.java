/*
 * Base activity that wraps each screen's layout in a three-layer frame (network-error page,
 * content, progress page), tracks login through the Wyx SDK and a Weibo authorization dialog, and
 * offers navigation and version-check helpers. onCreate prepares the inflater and SDK that
 * setContentView and the login methods rely on, so subclasses must call super.onCreate before
 * setting content. A successful login stores the Weibo token in the "userInfo" preferences,
 * refreshes the title-bar views and fires an optional AuthCallBack. A broadcast receiver,
 * registered between onStart and onStop, also refreshes those views. Statistics events are logged
 * when a login is tried, succeeds or fails.
 */
package cn.galvevio.youxi.app;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.galvevio.youxi.R;
import cn.galvevio.youxi.http.HttpClient;
import cn.galvevio.youxi.http.HttpException;
import cn.galvevio.youxi.http.Response;
import cn.galvevio.youxi.pay.sdk.Wyx;
import cn.galvevio.youxi.pay.sdk.util.WyxAsyncRunner;
import cn.galvevio.youxi.pay.sdk.util.WyxUtil;
import cn.galvevio.youxi.stat.StatClickAgent;
import cn.galvevio.youxi.task.GenericTask;
import cn.galvevio.youxi.task.TaskListener;
import cn.galvevio.youxi.task.TaskParams;
import cn.galvevio.youxi.task.TaskResult;
import cn.galvevio.youxi.ui.customdialog.CommonDialog;
import cn.galvevio.youxi.util.DateUtils;
import cn.galvevio.youxi.util.JSONUtils;
import cn.galvevio.youxi.util.PhoneUtils;
import cn.galvevio.youxi.util.StringUtils;
import cn.galvevio.youxi.util.VerUpdateUtils;

import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.WeiboAuthListener;
import com.weibo.sdk.android.WeiboDialogError;
import com.weibo.sdk.android.WeiboException;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class BaseActivity extends Activity {

	/**
	 * Created in onCreate; the setContentView overrides use it, so super.onCreate must have run
	 * first.
	 */
	private LayoutInflater inflater;

	public BaseApplication application;

	/**
	 * Set by initSDK during onCreate; every login method dereferences it.
	 */
	protected Wyx mWyx = null;//微游戏sdk
	
	private WeiboReceiver weiboReceiver=null;//微博登陆广播

	public View mainPage;

	public RelativeLayout netPage;

	public ViewGroup progressPage;

	/**
	 * Built by setContentView and null until then; showNetPage walks its children.
	 */
	public FrameLayout rootView;

	/**
	 * Both title views are looked up by initLoginView and stay null if the layout lacks their ids.
	 */
	protected Button mTitleRightBtn;//登陆按钮

	protected TextView mTitleRightText;//登陆后，显示用

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		inflater = LayoutInflater.from(this);
		application = (BaseApplication) getApplication();
		initSDK();//初始化sdk,返回值保存在mWyx属性中
		
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// A new receiver is made on each start so that onStop's unregister pairs with this
		// registration; broadcasts therefore arrive only while the activity is started.
		weiboReceiver=new WeiboReceiver();
		IntentFilter intentFilter= new IntentFilter();
		intentFilter.addAction(AppConfig.BROADCAST_GAMEHALL_WEIBO);
		registerReceiver(weiboReceiver, intentFilter);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// unregisterReceiver throws IllegalArgumentException when the receiver is not registered;
		// that case is ignored.
		try{
			unregisterReceiver(weiboReceiver);
		}catch(IllegalArgumentException e){
			
		}
		
	}
	
	/**
	 * 初始化微游戏sdk
	 */
	public void initSDK() {
		String appKey = WyxUtil.getApplicationMetaData(this, "WYX_APPKEY");
		String appSecret = WyxUtil.getApplicationMetaData(this, "WYX_APPSECRET");
		mWyx = Wyx.getInstance();
		mWyx.init(this, appKey, appSecret);
	}
	
	/**
	 * 初始化登陆界面
	 * 判断是否登陆，并且显示相应控件
	 */
	public void initLoginView(){
		
		
		
		mTitleRightBtn = (Button) findViewById(R.id.gamehall_rightBtn);
		mTitleRightText=(TextView) findViewById(R.id.gamehall_rightText);
		// Layouts without both title views skip all login UI. When logged in, the stored userName
		// is shown as "@name", or a loading text until a name is saved. When logged out, the
		// button starts authorize with no callback.
		if(mTitleRightBtn!=null&&mTitleRightText!=null){
			if (mWyx.isLogin(this)) {
				// INVISIBLE rather than GONE keeps the hidden view's space, so the title bar does
				// not shift between states.
				mTitleRightBtn.setVisibility(View.INVISIBLE);
				mTitleRightText.setVisibility(View.VISIBLE);
				String userName=getSharedPreferences("userInfo", Context.MODE_PRIVATE).getString("userName", "");
				if(!StringUtils.isBlank(userName)){
					mTitleRightText.setText("@"+userName);
				}else{
					mTitleRightText.setText("加载中..");
				}
				
			} else {
				mTitleRightBtn.setVisibility(View.VISIBLE);
				mTitleRightText.setVisibility(View.INVISIBLE);
				mTitleRightBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						authorize(null);
	
					}
				});
			}
		}
	}
	
	/**
	 * 微博登陆返回
	 *
	 */
	public class AuthDialogListener implements WeiboAuthListener {
		/**
		 * Null when the no-argument constructor is used; a success then only updates the UI and
		 * storage.
		 */
		private AuthCallBack authCallBack=null;

		public AuthDialogListener(){

		}
		public AuthDialogListener(AuthCallBack callBack){
			authCallBack=callBack;
		}

		public void onCancel() {

		}

		public void onComplete(Bundle values) {
			String uid = values.getString("uid");//微博登陆成功后，返回uid，token和过期时间
			String token = values.getString("access_token");
			String expires_in = values.getString("expires_in");

			// The dialog's token and expiry build the access token, and its validity decides
			// whether the SDK exchange happens at all. An invalid session ends here with no
			// message and no statistics event.
			Oauth2AccessToken accessToken = new Oauth2AccessToken(token,expires_in);

			if(accessToken.isSessionValid())//如果是一个有效的token
				mWyx.exchangeSessionKey(BaseActivity.this, uid, accessToken.getToken(),
						new WyxAsyncRunner.ResponseListener() {
					// Posted with runOnUiThread because this callback may arrive off the UI
					// thread.
					public void onFail(Exception e) {//微游戏sdk登陆失败
						addStatLog("loginerror");
						runOnUiThread(new Runnable() {
							public void run() {
								Toast.makeText(BaseActivity.this,"登录失败",Toast.LENGTH_SHORT).show();
							}
						});
					}

					public void onComplete(String response) {//微游戏sdk返回
						JSONObject jsonObject=null;

						try {
							jsonObject = new JSONObject(response);
						} catch (JSONException e) {
							e.printStackTrace();
							// A reply that is not JSON (an error page, an empty body) is a failed login.
							onFail(e);
							return;
						}

						// A reply without an access_token, or with an empty one, ends silently: no
						// toast, nothing stored, no callback.
						String sessionKey = jsonObject.optString("access_token");
						if (!TextUtils.isEmpty(sessionKey)){
							// Only the UI refresh and the toast are posted to the UI thread.
							// Storage and the callback run at once on the calling thread, so
							// authSuccess may run before the title bar is refreshed.
							runOnUiThread(new Runnable() {
								public void run() {
									initLoginView();
									Toast.makeText(BaseActivity.this,"登录成功",Toast.LENGTH_SHORT).show();
								}
							});
							SharedPreferences sp=BaseActivity.this.getSharedPreferences("userInfo", Context.MODE_PRIVATE);
							SharedPreferences.Editor editor =sp.edit();
							// Stores the Weibo token from the dialog, not the session key; the
							// session key goes to mWyx.saveData below.
							editor.putString("access_token", token);
							editor.commit();
							if(authCallBack!=null){
								authCallBack.authSuccess();
							}


							// Shadows the dialog's expires_in and comes from the exchange reply;
							// optString gives "" when the key is absent.
							String expires_in = jsonObject.optString("expires_in");
							// The uid is the text after the last underscore of the session key.
							// For example, "abc_123_456" has its last "_" at index 7, so
							// substring(8) gives "456". With no underscore, lastIndexOf is -1 and
							// the whole key is used.
							String uid = sessionKey.substring(sessionKey.lastIndexOf("_") + 1, sessionKey.length());
							mWyx.saveData(sessionKey, expires_in,uid);
							addStatLog("loginsuccess");
						} 
					}
				});
		}

		/**
		 * Dialog and SDK errors are only shown as long toasts; no statistics event is logged for
		 * them.
		 */
		public void onError(WeiboDialogError e) {
			Toast.makeText(getApplicationContext(), "Auth error : " + e.getMessage(), 
					Toast.LENGTH_LONG).show();
		}

		public void onWeiboException(WeiboException e) {
			Toast.makeText(getApplicationContext(), "Auth exception : " + e.getMessage(), 
					Toast.LENGTH_LONG).show();

		}
	}
	
	/**
	 * 登陆
	 * @param authCakkBack 登陆成功回调
	 */
	public void authorize(AuthCallBack authCakkBack) {
		mWyx.authorize(this, new AuthDialogListener(authCakkBack));
		// Logged when the dialog starts, before its outcome is known; the outcome is logged later
		// as loginsuccess or loginerror.
		addStatLog("logintry");
	}

	/**
	 * 记录统计日志
	 * @param type 类型
	 */
	public void addStatLog(String type){

    	Context context = getApplicationContext();
    	// A LinkedHashMap keeps the parameters in insertion order (type, currentTime, uid) when
    	// they are passed to the agent.
    	LinkedHashMap<String,String> paramMap = new LinkedHashMap<String,String>();
    	paramMap.put("type",type);
    	paramMap.put("currentTime", DateUtils.getCurrentTime());
		paramMap.put("uid", Wyx.getInstance().getLoginUID(context));
		StatClickAgent.onEvent(context, paramMap);    
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The result goes to the SDK before initLoginView, so the title bar reflects any login
		// this result completes.
		mWyx.authorizeCallBack(requestCode, resultCode, data);
		initLoginView();
	}
	
	@Override
	public void setContentView(int layoutResID) {
		// Inflated with no parent and passed to the View overload, so every content path goes
		// through the three-layer wrapper.
		ViewGroup main = (ViewGroup) inflater.inflate(layoutResID, null);
		setContentView(main);
	}

	@Override
	public void setContentView(View view) {
		setContentView(view, null);
	}

	@Override
	public void setContentView(View view, android.view.ViewGroup.LayoutParams params) {
		mainPage = view;
		// Fresh progress and network pages are inflated on each call. The children are added as
		// network page, content, progress page, so later ones draw on top: the progress page
		// covers the content, and the content covers the network page.
		progressPage = (ViewGroup) inflater.inflate(R.layout.gamehall_progress_page, null);
		netPage = (RelativeLayout) inflater.inflate(R.layout.gamehall_net_page, null);
		rootView = new FrameLayout(this);
		rootView.addView(netPage);
		rootView.addView(view);
		rootView.addView(progressPage);
		// params is null when the call comes from the one-argument overloads; the root then gets
		// default layout params.
		if (params == null) {
			super.setContentView(rootView);
		} else {
			super.setContentView(rootView, params);
		}
	}

	/**
	 * 固定竖屏
	 */
	@Override
	public void onConfigurationChanged(Configuration config) {
		try{
			super.onConfigurationChanged(config);
			// Both orientations request portrait, so any rotation is forced back to portrait.
			// Exceptions are printed, not rethrown.
			if(this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
				this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}else if(this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
				this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
		}catch (Exception ex){
			ex.printStackTrace();
		}
	}

	/**
	 * 跳转页面
	 * @param clazz 目标页面
	 */
	public void nextPage(Class<?> clazz) {
		nextPage(clazz, null, null);
	}

	/**
	 * 跳转页面
	 * @param clazz 目标页面
	 * @param bundle 启动参数
	 * @param bundelNm 参数名称
	 */
	public void nextPage(Class<?> clazz, Bundle bundle, String bundelNm) {
		Intent intent = new Intent();
		intent.setClass(this, clazz);
		// The bundle is stored under the caller's name; getTag finds it only when that name is
		// "tag".
		if (bundle != null) {
			intent.putExtra(bundelNm, bundle);
		}
		startActivity(intent);
	}

	/**
	 * 跳转页面
	 * @param clazz 目标页面
	 * @param object 对象
	 * @param objectNm 对应属性名称
	 */
	public void nextPage(Class<?> clazz, Parcelable object, String objectNm) {
		Intent intent = new Intent();
		// getModel reads the key "model", so callers must pass that name for the target page to
		// read the object with it.
		intent.putExtra(objectNm, object);
		intent.setClass(this, clazz);
		startActivity(intent);
	}

	/**
	 * 跳转页面,页面需要load数据
	 * @param clazz 目标页面
	 */
	public void nextLoadPage(Class<?> clazz) {
		nextLoadPage(clazz, null);
	}

	/**
	 * 跳转页面,页面需要load数据
	 * @param clazz 目标页面
	 * @param bundle 启动参数
	 */
	public void nextLoadPage(Class<?> clazz, Bundle bundle) {
		Intent intent = new Intent();
		intent.setClass(this, clazz);
		if (bundle != null) {
			// Unlike nextPage, the bundle always goes under "tag", which getTag reads, and a true
			// initLoadPageVisible flag is added on every launch.
			intent.putExtra("tag", bundle);
		}
		intent.putExtra("initLoadPageVisible", true);
		startActivity(intent);
	}

	/**
	 * 跳转页面,页面需要load数据
	 * @param clazz 目标页面
	 * @param object 对象
	 * @param objectNm 对应属性名称
	 */
	public void nextLoadPage(Class<?> clazz, Parcelable object, String objectNm) {
		Intent intent = new Intent();
		intent.putExtra(objectNm, object);
		intent.putExtra("initLoadPageVisible", true);
		intent.setClass(this, clazz);
		startActivity(intent);
	}

	public BaseApplication getBaseApplication() {
		return application;
	}

	@SuppressWarnings("unchecked")
	public <T extends Parcelable> T getModel() {
		// Unchecked cast: the caller's T must match the extra's real type, or a ClassCastException
		// occurs where the result is assigned. Returns null when there is no "model" extra.
		return (T) getIntent().getParcelableExtra("model");
	}

	public Bundle getTag() {
		return getIntent().getBundleExtra("tag");
	}

	public void showNetPage() {
		// Hides every child, content and progress page included, and then shows only the network
		// page. rootView must exist, so this must come after setContentView.
		int count = rootView.getChildCount();
		for (int i = 0; i < count; i++) {
			rootView.getChildAt(i).setVisibility(View.GONE);
		}
		if (netPage != null) {
			netPage.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Only hides the network page; after showNetPage the content stays hidden until showMainPage
	 * is called.
	 */
	public void hideNetPage() {
		if (netPage != null) {
			netPage.setVisibility(View.GONE);
		}
	}

	public void showMainPage() {
		if (mainPage != null) {
			mainPage.setVisibility(View.VISIBLE);
		}
	}
	

	public void getNewVersions(final Activity instance) {
		// The loading toast is shown before the task starts. An OK result with success true
		// compares the server's version with the installed one. An OK result without success shows
		// nothing, and a non-OK result shows the error toast.
		showToast(instance, getString(R.string.gamehall_version_loading));
		UpdateVersionTask task=new UpdateVersionTask(instance);
		TaskListener taskListener = new TaskListener() {
			@Override
			public String getName() {
				return null;
			}
			@Override
			public void onProgressUpdate(GenericTask task, Object param) {
			}

			@Override
			public void onPreExecute(GenericTask task) {
			}

			@Override
			public void onPostExecute(GenericTask task, TaskResult result) {
				if (result.resultCode == TaskResult.OK) {
					JSONObject object = (JSONObject) result.resultObject;
					if (object != null && JSONUtils.getBoolean(object, "success")) {
						int versionCode = JSONUtils.getInt(object, "version");
						PackageInfo info = PhoneUtils.getPackageInfo(instance);
						// A higher server version opens the update dialog; otherwise the "no newer
						// version" toast is shown.
						if (VerUpdateUtils.isHighVersionExists(versionCode, info)) {
							showAlertDialog(instance, object);
						} else {
							showToast(instance, getString(R.string.gamehall_version_nolaster));
						}
					}
				} else {
					showToast(instance, getString(R.string.gamehall_version_error));
				}
			}

			@Override
			public void onCancelled(GenericTask task) {
			}
		};
		task.setListener(taskListener);
		task.execute();

	}

	public void showToast(final Activity activity, final String content) {
		// Posted through runOnUiThread so it can be called from background callbacks.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast toast = Toast.makeText(activity, content, Toast.LENGTH_SHORT);
				toast.show();
			}
		});
	}

	public void showAlertDialog(final Activity instance, JSONObject object) {
		// downloadurl and versionname come from the checkver reply; confirming starts the download
		// of appUrl under the app's name, and cancelling does nothing.
		final String appUrl = JSONUtils.getString(object, "downloadurl");
		final String appName = instance.getString(R.string.gamehall_app_name);
		String versionName = JSONUtils.getString(object, "versionname");
		String message = instance.getString(R.string.gamehall_version_message, versionName);

		CommonDialog.CallBack callback = new CommonDialog.CallBack() {
			@Override
			public void onCancel() {
			}
			@Override
			public void onComplete(String input) {
				VerUpdateUtils.startDownload(instance, appName, appUrl);
			}
		};
		CommonDialog dialog = new CommonDialog(instance, R.layout.gamehall_confirm_dialog, message, "更新", "取消", callback);
		dialog.show();
	}

	/**
	 * Called by AuthDialogListener only after the session exchange returns a non-empty key,
	 * possibly off the UI thread.
	 */
	public interface AuthCallBack{
		public void authSuccess();
	}
	
	public interface CallBack {
		void onComplate(JSONObject obj);
	}


	public class UpdateVersionTask extends GenericTask{
		Context context;
		public UpdateVersionTask(Context context){
			this.context=context;
		}
		@Override
		protected TaskResult _doInBackground(TaskParams... params) {
			PackageInfo info = PhoneUtils.getPackageInfo(getApplicationContext());
			HttpClient client = new HttpClient();
			TaskResult result = null;
			try {
				ArrayList<BasicNameValuePair> properties = new ArrayList<BasicNameValuePair>();
				// The request sends the channel from application meta-data, the checkver command,
				// the package name and the device IMEI, posted to SERVER_HOST.
				properties.add(new BasicNameValuePair("channel",WyxUtil.getApplicationMetaData(context,"GAMEHALL_CHANNEL")));
				properties.add(new BasicNameValuePair("cmd", "checkver"));
				properties.add(new BasicNameValuePair("di", info.packageName));
				properties.add(new BasicNameValuePair("d", PhoneUtils.getIMEI(getApplicationContext())));
				Response res = client.post(AppConfig.SERVER_HOST, properties);
				result = res.asTaskResult();
			} catch (HttpException e) {
				e.printStackTrace();
				// An HttpException becomes a FAILED result, so onPostExecute shows the error toast
				// instead of receiving null.
				result = new TaskResult();
				result.resultCode=TaskResult.FAILED;
			}
			return result;
		}


	}
	
	class WeiboReceiver extends BroadcastReceiver {
	
		@Override
		public void onReceive(Context context, Intent intent) {
			// The title bar is refreshed on every broadcast. A toast appears only when the intent
			// carries an errorCode other than the default -1 and a non-blank error text.
			initLoginView();
			int errorCode = intent.getIntExtra("errorCode",-1);
			String error=intent.getStringExtra("error");
			if(errorCode!=-1&&!StringUtils.isBlank(error)){
				getBaseApplication().showToast(error,Toast.LENGTH_LONG);
			}
	
		}
	
	}
	
	
}
