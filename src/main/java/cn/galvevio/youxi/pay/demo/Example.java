/*
 * Demo activity that lists SDK calls in a ListView and runs the matching Wyx call when a row is
 * tapped. Most rows share one listener that stores the raw response and, through mHandler, shows
 * it in a managed dialog titled with the tapped row's text. The payment row places an order,
 * builds a payment page URL from the order id and session key, and hands it through payHandler to
 * a payment web view. Any response carrying error code 38 or 39 clears the session key and
 * restarts authorization. Authorization results come back through onActivityResult, and
 * AuthDialogListener exchanges the token for a session key and updates the header label.
 */
package cn.galvevio.youxi.pay.demo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.galvevio.youxi.R;
import cn.galvevio.youxi.pay.sdk.Wyx;
import cn.galvevio.youxi.util.JSONUtils;
import cn.galvevio.youxi.pay.sdk.util.WyxAsyncRunner;
import cn.galvevio.youxi.pay.sdk.util.WyxUtil;
import cn.galvevio.youxi.util.StringUtils;

import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.WeiboAuthListener;
import com.weibo.sdk.android.WeiboDialogError;
import com.weibo.sdk.android.WeiboException;

import java.io.ByteArrayOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class Example extends Activity {
    private static final String TAG = "Example";
    /**
     * One id serves as the message code sent to mHandler and as the managed dialog id used by
     * showDialog, dismissDialog and onCreateDialog.
     */
    private static final int DIALOGID = 100;
    private Wyx mWyx = null;
    private TextView loginState;
    private ListView listView;

    /**
     * Written by the click listener (title) and the shared response listener (message), then read
     * in onPrepareDialog each time the dialog is shown.
     */
    private String dialogMsg = null;
    private String dialogTitle = null;

    /**
     * Handler created with the activity, so it runs on the thread that built the activity;
     * messages whose data lack a "url" key are ignored after the default dispatch.
     */
    private Handler payHandler = new Handler() {
    	@Override
    	public void dispatchMessage(Message msg) {
    		super.dispatchMessage(msg);
    		Bundle data = msg.getData();
    		if (data != null && data.containsKey("url")) {
    			// The payment page's failure callback does nothing; on completion the result is
    			// only checked for an expired session.
    			Wyx.getInstance().openPaymentWebView(Example.this,
    					data.getString("url"), new WyxAsyncRunner.ResponseListener() {

    						@Override
    						public void onFail(Exception e) {
    						}

    						@Override
    						public void onComplete(String response) {
    							JSONObject jsonObject = WyxUtil
    									.parseToJSON(response);
    							// sessionInvalid has already cleared the key and started a new
    							// login, so only a log line is left to do here.
    							boolean sessionInvalid = sessionInvalid(jsonObject);
    							if (sessionInvalid) {
    								Log.i(TAG, "sessionKey过期，并重新登录了~");
    							}
    						}
    					}, new DialogInterface.OnDismissListener() {
    						@Override
    						public void onDismiss(DialogInterface dialog) {
    							Log.i(TAG, "dialog 关闭");
    						}
    					});
    		}
    	}
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gamehall_pay_example);
        mWyx = Wyx.getInstance();

		// Key and secret come from the application's manifest meta-data; init must run before
		// isLogin and every later SDK call.
		String appKey = WyxUtil.getApplicationMetaData(this, "WYX_APPKEY");
		String appSecret = WyxUtil.getApplicationMetaData(this, "WYX_APPSECRET");

		mWyx.init(this, appKey, appSecret);
        listView = (ListView)findViewById(R.id.listview);
        loginState = new TextView(this);
        loginState.setPadding(10, 10, 10, 10);
        loginState.setTextSize(18);
        // The header reflects the stored login state only at creation time; later changes are
        // written by the logout row and the login callbacks.
        if(mWyx.isLogin(getApplicationContext())){
            loginState.setText("当前状态：已登录");
            loginState.setTextColor(Color.GREEN);
        }else {
            loginState.setText("当期状态：未登录");
            loginState.setTextColor(Color.GRAY);
        }
        // The header is added before setAdapter, which older platform versions require.
        listView.addHeaderView(loginState);

        initApiList();
        bindOnClickListener();
    }

    private void initApiList() {
        // Order matters: the 17 labels map to switch cases 0 to 16 in onItemClick, so adding or
        // moving one needs the same change there.
        String[] arr = {"登录", "注销", "互粉好友信息", "互粉好友ID", "当前应用互粉好友", "当前应用互粉好友ID",
                "总排行榜", "好友排行", "成就信息", "上传成就", "上传排行","发送FEED","支付测试","支付订单查询","关注某用户","关注游戏官方微博","批量获取用户信息"};
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, arr);
        listView.setAdapter(adapter);

    }

    private void bindOnClickListener() {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // One toast instance is shown on every click and cancelled by the listeners; rows
            // whose listener never cancels it, such as logout, leave it for its full length.
            Toast toast = Toast.makeText(Example.this, "请稍后...", Toast.LENGTH_LONG);

            // Shared listener for the plain API rows: it stores the response for the dialog and
            // skips the dialog when the session turned out expired.
            WyxAsyncRunner.ResponseListener responseListener = new WyxAsyncRunner.ResponseListener() {
                public void onComplete(String response) {
                    toast.cancel();
                    dialogMsg = response;
                    JSONObject jsonObject = WyxUtil.parseToJSON(response);
                    boolean sessionInvalid = sessionInvalid(jsonObject);
                    if (!sessionInvalid) {
                        mHandler.sendEmptyMessage(DIALOGID);
                    }

                }

                @Override
                public void onFail(Exception e) {
                    toast.cancel();
                }
            };


            // Payment listener: a nonblank "code" field in the response is treated as an error and
            // only logged; otherwise the order id is turned into a payment page URL.
            WyxAsyncRunner.ResponseListener responseListenerForPayment=new WyxAsyncRunner.ResponseListener() {
                public void onComplete(String response) {

                    Log.i(TAG, response);
                    JSONObject jsonObj = JSONUtils.parse2JSONObject(response);

                    String code = JSONUtils.getString(jsonObj, "code");
                    if (!StringUtils.isBlank(code)) {
                        Log.e(TAG, response);
                        return;
                    }

                    Bundle params = new Bundle();

                    String order_id = JSONUtils.getString(jsonObj, "order_id");

                    params.putString("order_id", order_id);
                    params.putString("sessionkey", Wyx.getInstance()
                            .getSessionKey());
                    // Return URL in the app's own callback scheme, passed to the payment page with
                    // the order id and session key.
                    params.putString("ru", "wyxandroidsdk://callback");

                    StringBuffer sb = new StringBuffer();
                    // The encoded parameters are appended after the "&", giving the base page
                    // query followed by order_id, sessionkey and ru.
                    sb.append("https://i.game.weibo.cn/pay.php?method=page")
                            .append("&");

                    sb.append(WyxUtil.encodeUrl(params));
                    Log.i(TAG, "order_id:" + order_id);
                    Bundle data = new Bundle();
                    data.putString("url", sb.toString());

                    // 启动dialog
                    Message msg = new Message();
                    msg.setData(data);
                    // Posting to payHandler moves opening the web view onto the handler's thread
                    // instead of the listener's.
                    payHandler.sendMessage(msg);
                }
                public void onFail(Exception e) {
                    e.printStackTrace();
                }
            };
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The cast holds because both simple_list_item_1 rows and the header are
                // TextViews.
                dialogTitle = ((TextView)view).getText().toString();
                toast.show();
                // With a header view the list wraps the adapter, so a row's id is its index in the
                // label array while the header's id is -1 and falls to default.
                switch ((int)id) {
                case 0:
                    // The login result is delivered to AuthDialogListener, which completes the
                    // session exchange.
                    mWyx.authorize(Example.this, new AuthDialogListener());
                    break;
                case 1:
                    // Logout is local only: the stored session key is cleared and the label reset,
                    // with no request sent.
                    mWyx.clearSessionKey();
                    loginState.setText("当期状态：未登录");
                    loginState.setTextColor(Color.GRAY);
                    break;
                case 2:
                    // open api
                    mWyx.userFriends(1, 20, 0, responseListener);
                    break;
                case 3:
                    mWyx.userFriendIds(1, 10, responseListener);
                    break;
                case 4:
                    mWyx.userAppFriends(2, responseListener);
                    break;
                case 5:
                    mWyx.userAppFriendIDS(responseListener);
                    break;
                case 6:
                    // game api
                    mWyx.getTotalLeaderboards(1, 3, responseListener);
                    break;
                case 7:
                    mWyx.getFrendsLeaderboards(3, responseListener);
                    break;
                case 8:
                    mWyx.showCurrentUserAchievement(responseListener);
                    break;
                case 9:
                    mWyx.postUserAchievement(3, responseListener);
                    break;
                case 10:
                    mWyx.postLeaderboards(1, 3, responseListener);
                    break;
                case 11:
                    // The launcher icon is compressed to PNG, where the quality of 100 has no
                    // effect, and the bytes are sent as the feed image.
                    Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.gamehall_ic_launcher);
                    ByteArrayOutputStream baos=new ByteArrayOutputStream();
                    bmp.compress(Bitmap.CompressFormat.PNG,100,baos);
                    baos.toByteArray();
                    mWyx.sendFeed("发送FEED测试",baos.toByteArray(),0,responseListener);
                    break;
                case 12:


                    // Places an order of amount 1; the response goes to
                    // responseListenerForPayment, which opens the payment page.
                    Example.this.mWyx.placeOrder(1L,"这是一次测试支付过程",responseListenerForPayment);
                    break;
                case 13:
                    mWyx.queryOrder("515016e266fc82110",responseListener);
                    break;
                case 14:
                    mWyx.focusOnPerson(Example.this,"1780426541",responseListener);
                    break;
                case 15:
                    mWyx.focusOnGameWeibo(Example.this,responseListener);
                    break;
                case 16:
                    mWyx.showBatch("1647200593,1730336902",responseListener);
                    break;
                default:
                    break;
                }

            }
        });
    }

    /**
     * Checks for an expired session (error 38/39); if so, clears it and starts a new login.
     *
     * @param jsonObj
     * @return true if the session was invalid
     */
    private boolean sessionInvalid(JSONObject jsonObj){
        // A null object or a missing error_code leaves errorCode at 0 and returns false. For
        // {"error_code":38,"error":"..."} it shows the error text, clears the key, starts
        // authorization and returns true; if "error" is absent, getString throws and the method
        // returns false without clearing.
        if (jsonObj != null) {
            int errorCode = 0;
            try {
                if (jsonObj.has("error_code")) {
                    errorCode = jsonObj.getInt("error_code");
                }
                if (errorCode == 38 || errorCode == 39) {
                    String msg = jsonObj.getString("error");

                    Toast.makeText(Example.this, msg, Toast.LENGTH_LONG).show();
                    Wyx.getInstance().clearSessionKey();
                    mWyx.authorize(Example.this, new AuthDialogListener());

                    return true;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        return false;
    }


    /**
     * Any message shows the response dialog; onPrepareDialog fills it before display.
     */
    private final Handler mHandler = new Handler() {

        public void handleMessage(android.os.Message msg) {
            Example.this.showDialog(DIALOGID);
        }
    };

    @Override
    protected Dialog onCreateDialog(int id) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // An empty message is given at creation so the dialog has a message area for
        // onPrepareDialog to fill later.
        builder.setTitle("JSON").setCancelable(true).setMessage("").setPositiveButton("确定", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dismissDialog(DIALOGID);

            }

        });
        return builder.create();
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        AlertDialog alertDialog = (AlertDialog)dialog;
        // Runs before every showing, so the single cached dialog always carries the latest
        // response and row title.
        alertDialog.setMessage(dialogMsg);
        alertDialog.setTitle(dialogTitle);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Activity results are forwarded to the SDK so an authorization started by authorize can
        // finish and reach AuthDialogListener.
        mWyx.authorizeCallBack(requestCode, resultCode, data);
    }

    class AuthDialogListener implements WeiboAuthListener {

        @Override
        public void onComplete(Bundle values) {
            // Only a token that the access-token object reports as valid is exchanged; otherwise
            // the callback ends silently.
            String uid = values.getString("uid");
            String token = values.getString("access_token");
            String expires_in = values.getString("expires_in");
            Oauth2AccessToken accessToken = new Oauth2AccessToken(token, expires_in);
            if (accessToken.isSessionValid()) {
                mWyx.exchangeSessionKey(Example.this,uid,accessToken.getToken(),new WyxAsyncRunner.ResponseListener() {
                        public void onComplete(String response) {
                            JSONObject jsonObject=null;
                            try {
                                jsonObject = new JSONObject(response);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // An unparsable response leaves jsonObject null and the login ends
                            // with no message to the user.
                            if (jsonObject == null) {
                                return;
                            }
                            String sessionKey=jsonObject.optString("access_token");
                            if(!TextUtils.isEmpty(sessionKey)){
                                String expires_in=jsonObject.optString("expires_in");
                                // The user id is the text after the last underscore, e.g.
                                // "abc_12345" gives "12345"; with no underscore lastIndexOf
                                // returns -1 and the whole key is used.
                                String userId=sessionKey.substring(sessionKey.lastIndexOf("_")+1,sessionKey.length());
                                mWyx.saveData(sessionKey,expires_in,userId);
                                // Views are updated through runOnUiThread so the change happens on
                                // the UI thread whatever thread calls this listener.
                                Example.this.runOnUiThread(new Runnable() {
                                    public void run() {
                                        loginState.setText("当期状态：已登录");
                                        loginState.setTextColor(Color.GREEN);
                                        Toast toast=Toast.makeText(Example.this, "登录成功。", Toast.LENGTH_SHORT);
                                        toast.show();
                                    }
                                });
                        }
                        }
                        public void onFail(Exception e) {
                            // A failed exchange only shows a toast; the label and stored session
                            // stay as they were.
                            Example.this.runOnUiThread(new Runnable() {
                                public void run() {
                                    Toast toast=Toast.makeText(Example.this, "登录失败！", Toast.LENGTH_SHORT);
                                    toast.show();

                                }
                            });

                        }
                    });


            }
        }

        @Override
        public void onError(WeiboDialogError e) {
            // Authorization dialog errors, cancellation and SDK exceptions each only show a toast
            // and leave the login state unchanged.
            Toast.makeText(getApplicationContext(), "Auth error : " + e.getMessage(), Toast.LENGTH_LONG).show();
        }

        @Override
        public void onCancel() {
            Toast.makeText(getApplicationContext(), "提示信息：用户点击取消，或者Back键。", Toast.LENGTH_LONG).show();
        }

        @Override
        public void onWeiboException(WeiboException e) {
            Toast.makeText(getApplicationContext(), "Auth exception : " + e.getMessage(), Toast.LENGTH_LONG).show();
        }

    }

}
