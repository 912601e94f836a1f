/*
 * Records app analytics events (install, startup, registration, login, purchases, in-app actions
 * and custom events). Each event becomes a JSON record built by DataContextUtil and is saved to a
 * local database; it is posted at once to its own path when the network is up and
 * SEND_DATA_WITH_HEARTBEAT is false. All state is static and set by initWithKeyAndChannelId: the
 * application context, app key, channel and the flag that holds records in the database. Init asks
 * the server for its time, and the reply, handled on the main thread, stores the clock offset,
 * sends install once per app key and startup every time, then starts the heartbeat. The heartbeat
 * is a daemon Timer that repeatedly queries up to 10 stored rows and posts them as one batch,
 * deleting them when the reply status is 0. Foreground polling or a broadcast receiver, plus
 * screen events, stop and restart the heartbeat, and exitSdk tears all of it down.
 */
package com.reyun.inter.tracking.sdk;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.reyun.inter.tracking.common.CommonUtil;
import com.reyun.inter.tracking.common.DataContextUtil;
import com.reyun.inter.tracking.common.ReYunConst;
import com.reyun.inter.tracking.utils.AppUtil;
import com.reyun.inter.tracking.utils.HttpNetworkUtil;
import com.reyun.inter.tracking.utils.Mysp;
import com.reyun.inter.tracking.utils.ReYunDatabaseUtil;
import com.reyun.inter.tracking.utils.ReYunExceptionHandler;
import com.reyun.inter.tracking.utils.ReYunHttp;
import com.reyun.inter.tracking.utils.ReYunScreenObserver;
import com.reyun.inter.tracking.utils.TrackingHttpListener;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static, so one set of state serves the whole process, and most event methods
 * return early while m_context is still null.
 */
@SuppressLint("InlinedApi")
public class Tracking {

	private static final String TAG = "TrackingIO";
	private static final String STR_UNKNOWN = "unknown";
	private static final String VALUE_FROM = "tkioglobal";
	/**
	 * While true, every event method computes needSendNow as false, so records are only stored
	 * with priority 0 and wait for the batch sender. Init sets it true, and the work-thread task
	 * clears it after the advertising id has been fetched.
	 */
	private static boolean SEND_DATA_WITH_HEARTBEAT = false;
	/**
	 * Assigned at the start of every init call, even when checkAppid rejects the key, so later
	 * event methods repeat that check themselves.
	 */
	private static String m_appKey = null;
	/**
	 * Replaced on init by checkStringValue, which yields "unknown" for a missing channel.
	 */
	private static String m_channelid = "_default_";
	/**
	 * Application context, null until init succeeds and again after exitSdk's delayed task;
	 * startHeartBeat also overwrites it with whatever context it is given.
	 */
	private static Context m_context;
	/**
	 * The current foreground-polling thread; each login replaces it and exitSdk interrupts it.
	 */
	private static CatchHomeBtnThread m_catchHomeBtnThread = null;
	//mysp使用的xml
	public static final String XML_INSTALL = "tracking_inter_install";
	/**
	 * The install file is keyed by app key, so each app key gets its own install event; the login
	 * file keeps the last account under KEY_ACCOUNT.
	 */
	public static final String XML_LOGIN = "tracking_inter_login";
	/**
	 * Holds the server-minus-device clock offset in milliseconds under KEY_INTERVAL.
	 */
	public static final String XML_INTERVAL = "tracking_inter_interval";

	public static final String XML_PKG_INFO = "tracking_inter_pkgInfo";
	public static final String KEY_INTERVAL = "interval";
	public static final String KEY_ACCOUNT = "account";
	public static final String KEY_TIME_TRACK = "time_track";

	/**
	 * Volatile because the polling thread reads it; exitSdk sets it true and the next successful
	 * init clears it, so a thread still running in between posts nothing.
	 */
	private static volatile boolean isSdkExit = false;
	private static HomeBtnBroadcastReceiver my_homeBtnReceiver = null;
	/**
	 * A TimerTask can be scheduled only once, which is why stopHeartBeat cancels and nulls it so
	 * that startHeartBeat builds a new one.
	 */
	private static TimerTask my_timerTask = null;
	/**
	 * HEART_BEAT_TIME below is fixed when the class loads: 30 000 ms in debug mode, 300 000 ms
	 * otherwise, so a later setDebugMode call does not change the period.
	 */
	private static Timer m_heartBeatTimer = new Timer(true);
	//默认多长时间心跳一次ms
	private static final int HEART_BEAT_TIME=ReYunConst.DebugMode?1000*30:1000*60*5;

    /**
     * Falls back to "unknown" when the key is null or empty, e.g. before any init call.
     */
    public static String getAppId() {
        return (m_appKey == null || "".equals(m_appKey)) ? STR_UNKNOWN : m_appKey;
    }

    public static String getChannelId() {
        return (m_channelid == null || "".equals(m_channelid)) ? STR_UNKNOWN : m_channelid;
    }

    /**
     * Reports "unknown" before init and after exitSdk has cleared the context.
     */
    public static String getDeviceId(){
        return (m_context == null) ? STR_UNKNOWN : CommonUtil.getDeviceID(m_context);
    }

	//HTTP接口路径
	private interface API {
		//启动
		String STARTUP = "/receive/tkioglobal/startup";
		//安装
		String INSTALL = "/receive/tkioglobal/install";
		//登录
		String LOGGEDIN = "/receive/tkioglobal/loggedin";
		//注册
		String REGISTER = "/receive/tkioglobal/reged";
		//支付
		String PAYMENT = "/receive/tkioglobal/payment";
		//订单数据
		String ORDER = "/receive/tkioglobal/order";
		//订阅
		String SUBSCRIBE = "/receive/tkioglobal/subscribe";
		//搜索
		String SEARCH = "/receive/tkioglobal/search";
		//视图
		String VIEW = "/receive/tkioglobal/view";
		//addToCart
		String ADDTOCART = "/receive/tkioglobal/addtocart";
		//addtoWishList
		String ADDTOWISHLIST = "/receive/tkioglobal/addtowishlist";
		//TutorialComplete
		String TUTORIALCOMPLETE = "/receive/tkioglobal/tutorialcomplete";
		//LevelComplete
		String LEVELCOMPLETE = "/receive/tkioglobal/levelcomplete";
		//Achievement
		String ACHIEVEMENT = "/receive/tkioglobal/achievement";
		//AdClick
		String ADCLICK = "/receive/tkioglobal/adclick";
		//AdView
		String ADVIEW = "/receive/tkioglobal/adview";
		//Rating
		String RATING = "/receive/tkioglobal/rating";
		//事件
		String EVENT = "/receive/tkioglobal/event";
		/**
		 * Same path as EVENT, so preset and custom events reach one endpoint and differ only in
		 * their body.
		 */
		String CUSTOMEVENT = "/receive/tkioglobal/event";
		//获取服务器时间
		String GETTIME = "/receive/gettime";
		//批量
		String BATCH = "/receive/batch";
	}

	/**
	 * Guards the one-time setup inside init; exitSdk clears it, so a later init repeats the time
	 * request and exception-handler setup.
	 */
	private static boolean isSDKInited = false;

	/**
	 * Handles the server-time reply on the main looper: what 2 carries the offset as a boxed Long
	 * in obj, while what 1 (request failed) carries nothing and keeps the earlier stored offset.
	 * Both then fall through to install, startup and the heartbeat start.
	 */
	private static Handler myTimehandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			//判断msg状态为2 时时间差
			if (m_context != null) {
				if (msg.what == 2) {
					// Unboxes the Long that onSuccess put in obj; it is 0 when the reply had no
					// "ts".
					long time = (long) msg.obj;
					//存储时间差
					Mysp.AddLong(m_context, XML_INTERVAL, KEY_INTERVAL, time);
				}
				String instalStr = Mysp.GetString(m_context, XML_INSTALL,
						m_appKey, "_default_");
				// "_default_" is the lookup default, meaning no install flag exists yet for this
				// key. The flag is written before the record is built, so a failure building it
				// still prevents a second install on the next launch.
				if (instalStr.equals("_default_")) {
					Mysp.AddString(m_context, XML_INSTALL, m_appKey, "intalled");
					CommonUtil.printLog(TAG, "============send install event=========");
					//json数据格式参见api接口
					JSONObject mydata = null;
					try {
						mydata = DataContextUtil.createBaseJsonFull(m_context, m_appKey,
								"install");
					} catch (Exception e) {
						e.printStackTrace();
					}
					if (mydata != null) {
						//如果没网络，直接存库，同时如果标记心跳再发送那么也直接存库
						boolean needSendNow = (AppUtil.isNetworkAvailable(m_context) && !SEND_DATA_WITH_HEARTBEAT);

						//存储到sqlite
						long rid = addRecordToDbase("install", mydata, needSendNow ? 1 : 0);
						// The row is inserted first so its id can go to the listener together with
						// the event name.
						if (needSendNow) {
							HttpNetworkUtil.postJson(m_context, API.INSTALL, mydata,
									//构建 listener 回调
									new TrackingHttpListener("install", m_context, rid),
									ReYunConst.BusinessType.Tracking);
						}
					}
				}
				//json数据格式参见api接口
				JSONObject mydata = null;
				try {
					mydata = DataContextUtil.createBaseJsonFull(m_context, m_appKey, "startup");
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Startup is built and stored on every pass through this handler, unlike install,
				// which is guarded by the flag.
				if (mydata != null) {
					//如果有网络情况，如果标识存库发送那么 目前是直接存库心跳发送  , 如果没网络直接存库
					boolean needSendNow = (AppUtil.isNetworkAvailable(m_context) && !SEND_DATA_WITH_HEARTBEAT);
					//存库
					long rid = addRecordToDbase("startup", mydata, needSendNow ? 1 : 0);
					//立马发送
					if (needSendNow) {
						// Which branch runs depends on timing: if the work-thread task has not yet
						// cleared SEND_DATA_WITH_HEARTBEAT, startup is only stored and waits for
						// the batch sender.
						HttpNetworkUtil.postJson(m_context, API.STARTUP, mydata,
								new TrackingHttpListener("startup", m_context, rid),
								ReYunConst.BusinessType.Tracking);
					}
				}
				//心跳处理
				startHeartBeat(m_context);
			}
		}
	};

	/**
	 * Receives the messages the polling thread posts when the app leaves the foreground, and
	 * (what 1) when it returns, and stops or restarts the heartbeat on the main thread.
	 */
	private static Handler myhandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// what 1 means the app came back to the foreground; any other value, including the
			// default 0 from obtainMessage(), means it left and stops the heartbeat.
			if (msg.what == 1) {
				Tracking.startHeartBeat(m_context);
				return;
			}
			CommonUtil.printLog(TAG, "4.0 Home is Pressed+++++++++++++++++");
			Tracking.stopHeartBeat();
		}
	};

	/**
	 * The checks run in order: key, channel, context, process and package, and each failure only
	 * logs. Setup runs only in the process whose name equals the package name, so a secondary
	 * process such as "pkg:remote" is refused. Setup also runs only while isSDKInited is false,
	 * which makes repeated calls no-ops until exitSdk.
	 */
	public static void initWithKeyAndChannelId(Context appContext, String appKey, String channelId) {
		m_appKey = appKey;
		//api文档强条件
		boolean isLegalAppKey = CommonUtil.checkAppid(m_appKey);
		if (!isLegalAppKey) {
			Log.w(TAG, "Your appKey is incorrect! init failed!");
		} else {
			//注意初始化 channel
			m_channelid = CommonUtil.checkStringValue(channelId, STR_UNKNOWN,
					"initWithKeyAndChannelId : channelid is NULL");
			//context 判空
			if (appContext == null) {
				Log.w(TAG, "appContext can not be null!");
			} else {
				// Keeping the application context rather than the caller's stops the static field
				// from holding an activity.
				m_context = appContext.getApplicationContext();
				//二次判空
				if (m_context == null) {
					Log.e(TAG, "appContext can not be null!");
				} else {
					String pkgName = CommonUtil.getPackageName(m_context);
					// The current pid's process name is compared with the package name below to
					// pick out the main process.
					String processName = CommonUtil.getProcessName(m_context, android.os.Process.myPid());
					if (processName == null) {
						Log.e(TAG, "processName is null! init FAILED!");
					} else {
						if (pkgName.equals(STR_UNKNOWN)) {
							Log.e(TAG, "pkgName is unknown! init FAILED!");
						} else if (pkgName.equals(processName)) {
							Log.i(TAG, "Initial sdk successful!");
							// While the time request and work-thread task are pending, records go
							// only to the database, because the flag below is set before either
							// can run.
							if (!isSDKInited) {
								isSDKInited = true;
								isSdkExit = false;
								//初始化完成前数据先存库，由心跳发送
								SEND_DATA_WITH_HEARTBEAT = true;

								//获取服务器时间
								ReYunHttp.IReYunHttpListener timeListener = new ReYunHttp.IReYunHttpListener() {
									//失败逻辑整理
									@Override
									public void onFailure(Throwable exception, String responseBody) {
										// On failure no offset is sent; the handler still runs
										// install and startup.
										if (myTimehandler != null) {
											Message message = myTimehandler.obtainMessage();
											message.what = 1;
											myTimehandler.sendMessage(message);
										}
									}

									//成功逻辑整理
									@Override
									public void onSuccess(int respCode, JSONObject responseBody) {
										if (myTimehandler != null) {
											//求两个时间差（手机本地时间与服务器时间）
											String serverTime = "";
											// Stays 0 when "ts" is missing, so the offset stored
											// is 0 in that case.
											long intervalTime = 0;
											try {
												// The reply's "ts" is read as a string; a
												// JSONException leaves serverTime as "".
												serverTime = responseBody.getString("ts");
											} catch (JSONException e) {
											}
											if (serverTime != "") {
												long myserverTime = Long.parseLong(serverTime);
												long myphoneTime = System.currentTimeMillis();
												// Example: ts 1 000 500 with a device clock of 1 000
												// 000 gives 500; a device clock ahead of the server
												// gives a negative offset.
												intervalTime = myserverTime - myphoneTime;
											}
											Message message = myTimehandler.obtainMessage();
											message.obj = intervalTime;
											message.what = 2;
											myTimehandler.sendMessage(message);
										}
									}
								};
								// The request is asynchronous, so init continues and returns
								// without waiting for the reply.
								HttpNetworkUtil.get(m_context, API.GETTIME, timeListener, ReYunConst.BusinessType.Tracking);

								//set uncaught exception
								ReYunExceptionHandler.createExceptionHandler(new ReYunExceptionHandler.UncaughtExceptionListener() {
									@Override
									public void onUncaughtException(Map<String, Object> extra) {
										setEvent("exception", extra);
									}
								});

								//异步任务放入work thread
								ReYunWorkHandler.getInstance(ReYunConst.BusinessType.Tracking).postRunnableSafely(new Runnable() {
									public void run() {
										SEND_DATA_WITH_HEARTBEAT = false;
										//获取广告标识，异步线程调用，防止主线程导致 app anr 风险
										DataContextUtil.setADID(CommonUtil.getADID(m_context));
										//发送本地缓存的数据
										sendFailureRecord(10);
									}
								});
							}
						} else {
							Log.e(TAG, "Only main process can init sdk");
						}
					}
				}
			}
		}
	}

	//注册成功时调用
	public static void setRegisterWithAccountID(String userId, String userName, String referralFrom) {

		//每次先判断是否初始化sdk
		if (m_context == null) {
			// Stops when init has not set a context; nothing is stored or sent.
			Log.w(TAG, "setRegisterWithAccountID Error: Null context! Did you call the method 'initWithKeyAndChannelId'?");
			return;
		}
		if (!CommonUtil.checkAppid(m_appKey)) {
			Log.w(TAG, "setRegisterWithAccountID Error: Invalid appKey! Did you call the method 'initWithKeyAndChannelId'?");
			return;
		}

		// Registration needs an account id: when checkStringValue returns the "unknown" default,
		// nothing is saved or sent.
		String strAccount = CommonUtil.checkStringValue(userId, STR_UNKNOWN, "setRegisterWithAccountID Warning: param userId is NULL");
		if (STR_UNKNOWN.equals(strAccount)) {
			Log.w(TAG, "setRegisterWithAccountID Error: param userId cannot be NULL! Upload register data failed");
			return;
		}

		// The account is saved before the record is built, so it persists even if building the
		// JSON fails.
		Mysp.AddString(m_context, XML_LOGIN, KEY_ACCOUNT, strAccount);

		JSONObject mydata = null;
		try {
			mydata = DataContextUtil.createBaseJson(m_context, m_appKey, "reged");
			// If createBaseJson throws, mydata stays null and nothing is stored. If a later put
			// throws, the partly filled record is still stored.
			JSONObject context = mydata.getJSONObject("context");
			context.put("user_id", userId);
			context.put("user_name", userName);
			context.put("referral_from", referralFrom);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (mydata != null) {
			//保存到本地
			//如果有网络发送到服务器
			boolean needSendNow = (AppUtil.isNetworkAvailable(m_context) && !SEND_DATA_WITH_HEARTBEAT);
			long rid = addRecordToDbase("reged", mydata, needSendNow ? 1 : 0);
			if (needSendNow)
			{
				HttpNetworkUtil.postJson(m_context, API.REGISTER, mydata,
						new TrackingHttpListener("reged", m_context, rid),
						ReYunConst.BusinessType.Tracking);
			}
		}
	}

	//登录成功时调用
	public static void setLoginSuccessBusiness(String userId, String userName, String referralFrom) {
		if (m_context == null) {
			Log.w(TAG, "setLoginSuccessBusiness Error: Null context! Did you call the method 'initWithKeyAndChannelId'?");
			return;
		}
		if (!CommonUtil.checkAppid(m_appKey)) {
			Log.w(TAG, "setLoginSuccessBusiness Error: Invalid appKey! Did you call the method 'initWithKeyAndChannelId'?");
			return;
		}

		// Unlike registration, login does not stop on a missing id, so "unknown" can be saved as
		// the account.
		String strAccountid = CommonUtil.checkStringValue(userId, STR_UNKNOWN, "setRegisterWithAccountID Warning: param userId is NULL");

		Mysp.AddString(m_context, XML_LOGIN, KEY_ACCOUNT, strAccountid);

		JSONObject mydata = null;
		try {
			mydata = DataContextUtil.createBaseJson(m_context, m_appKey, "loggedin");
			JSONObject context = mydata.getJSONObject("context");
			context.put("user_id", userId);
			context.put("user_name", userName);
			context.put("referral_from", referralFrom);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (mydata != null) {
			boolean needSendNow = (AppUtil.isNetworkAvailable(m_context) && !SEND_DATA_WITH_HEARTBEAT);
			long rid = addRecordToDbase("loggedin", mydata, needSendNow ? 1 : 0);
			if (needSendNow) {
				// The listener gets "login" as its name, while the stored row uses "loggedin".
				HttpNetworkUtil.postJson(m_context, API.LOGGEDIN, mydata,
						new TrackingHttpListener("login", m_context, rid),
						ReYunConst.BusinessType.Tracking);
			}
		}

		// On API 14 and later, foreground loss is detected by polling; older versions use the
		// close-system-dialogs broadcast. Each login call ends the previous polling thread and
		// starts another, which exitSdk ends.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			//通过线程轮询检测应用是否退到后台
			if (m_catchHomeBtnThread != null) {
				// Interrupting makes the old thread's sleep or wait throw, and the thread then
				// returns.
				m_catchHomeBtnThread.interrupt();
			}
			m_catchHomeBtnThread = new CatchHomeBtnThread();
			m_catchHomeBtnThread.setDaemon(true);
			m_catchHomeBtnThread.start();
		} else {
			// Each call below API 14 registers a new receiver and overwrites my_homeBtnReceiver;
			// exitSdk unregisters only the last one.
			sdkListenerHomeBtn();
		}

		//通过自定义屏幕监听器实现
		ReYunScreenObserver.getInstance(ReYunConst.BusinessType.Tracking).requestScreenStateUpdate(m_context, new ReYunScreenObserver.ScreenStateListener() {
			@Override
			public void onScreenUnlock() {
				CommonUtil.printLog(TAG, "=======onScreenUnlock======");
				if (isAppOnForeground()) {
					startHeartBeat(m_context);
				}
			}

			@Override
			public void onScreenOn() {
				CommonUtil.printLog(TAG, "=======onScreenOn======");
			}

			@Override
			public void onScreenOff() {
				CommonUtil.printLog(TAG, "=======onScreenOff======");
				if (isAppOnForeground()) {
					stopHeartBeat();
				}
			}
		});
	}

	/**
	 * Rejects the event before building it when transactionId or currencyType becomes "unknown" or
	 * when the amount is not positive, so 0.0 and -1.5 are both dropped.
	 */
	public static void setPayment(String name, String userId, String checkoutAsGuest, String contentId,
								  String transactionId, String currencyType, float currencyAmount
	) {
		if (m_context == null) {
			Log.w(TAG, "setPayment Error: Null context! Did you call the method 'initWithKeyAndChannelId'?");
			return;
		}
		if (!CommonUtil.checkAppid(m_appKey)) {
			Log.w(TAG, "setPayment Error: Invalid appKey! Did you call the method 'initWithKeyAndChannelId'?");
			return;
		}
		String strTransactionId = CommonUtil.checkStringValue(transactionId, STR_UNKNOWN, "调用 setPayment时 transactionId 为空");
		if (STR_UNKNOWN.equals(strTransactionId)) {
			Log.w(TAG, "setPayment Error: param transactionId cannot be NULL");
			return;
		}
		String strcurrencyType = CommonUtil.checkStringValue(currencyType, STR_UNKNOWN, "调用 setPayment时 currencyType 为空");
		if (STR_UNKNOWN.equals(strcurrencyType)) {
			Log.w(TAG, "setPayment Error:param  currencyType cannot be NULL");
			return;
		}
		if (currencyAmount <= 0) {
			Log.w(TAG, "setPayment Error: param currencyAmount cannot <= 0");
			return;
		}

		JSONObject mydata = null;
		try {
			mydata = DataContextUtil.createBaseJson(m_context, m_appKey, "payment");
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			// If mydata is null here, the NullPointerException is swallowed by the empty catch and
			// the null check below skips storing.
			JSONObject contextData = mydata.getJSONObject("context");
			if (contextData != null) {
				contextData.put("user_id", userId);
				contextData.put("name", name);
				contextData.put("checkout_as_guest", checkoutAsGuest);
				contextData.put("content_id", contentId);

				contextData.put("_transactionid", transactionId);
				contextData.put("_currencytype", currencyType);
				// The float becomes a string by concatenation, so 9.99f gives "9.99" and 100f
				// gives "100.0".
				contextData.put("_currencyamount", "" + currencyAmount);
			}
		} catch (Exception e) {
		}
		if (mydata != null) {
			boolean needSendNow = (AppUtil.isNetworkAvailable(m_context) && !SEND_DATA_WITH_HEARTBEAT);
			long rid = addRecordToDbase("payment", mydata, needSendNow ? 1 : 0);
			if (needSendNow) {
				HttpNetworkUtil.postJson(m_context, API.PAYMENT, mydata,
						new TrackingHttpListener("payment", m_context, rid),
						ReYunConst.BusinessType.Tracking);
			}
		}
    }

    /**
     * Applies the same three field checks as setPayment, but no context or app-key check runs
     * first.
     */
    public static void setOrder(String name,String userId,String checkoutAsGuest,String contentId,
                                String transactionId,String currencyType,float currencyAmount
    )
    {
        String strTransactionId = CommonUtil.checkStringValue(transactionId, STR_UNKNOWN, "调用 setOrder时 transactionId 为空");
        if(STR_UNKNOWN.equals(strTransactionId))
        {
            Log.w(TAG, "setOrder Error: param transactionId cannot be NULL");
            return;
        }
        String strCurrencyType = CommonUtil.checkStringValue(currencyType, STR_UNKNOWN, "调用 setPayment时 paymentType 为空");
        if(STR_UNKNOWN.equals(strCurrencyType))
        {
            Log.w(TAG, "setOrder Error: param currencyType cannot be NULL");
            return;
        }
        if(currencyAmount <= 0)
        {
            Log.w(TAG, "setOrder Error: param currencyAmount cannot <= 0");
            return;
        }

        JSONObject mydata = null;
        try {
            mydata = DataContextUtil.createBaseJson(m_context, m_appKey, "order");
        } catch (Exception e) {
            e.printStackTrace();
        }
        try{
            JSONObject contextData = mydata.getJSONObject("context");
            if(contextData != null) {
				contextData.put("user_id",userId);
				contextData.put("name",name);
				contextData.put("checkout_as_guest",checkoutAsGuest);
				contextData.put("content_id",contentId);

				contextData.put("_transactionid",transactionId);
                contextData.put("_currencytype",currencyType);
                // Same string conversion as in setPayment, e.g. 5f becomes "5.0".
                contextData.put("_currencyamount", "" +currencyAmount);
            }
        }catch(Exception e){
        }
        if(mydata != null){
        	//如果有网络，立马发送当前订单
			boolean needSendNow=(AppUtil.isNetworkAvailable(m_context)&&!SEND_DATA_WITH_HEARTBEAT);
			//存库
			long rid=addRecordToDbase("order",mydata,needSendNow ?1:0);
			if (needSendNow){
            	//立马发送当前订单
				HttpNetworkUtil.postJson(m_context,API.ORDER, mydata,
						new TrackingHttpListener("order",m_context,rid),
						ReYunConst.BusinessType.Tracking);
			}
        }
    }

    /**
     * Only a null context stops this call; the fields are stored as given, with no value checks.
     */
    public static void setSubscribe(String name,String userId,String checkoutAsGuest,String contentId,
									String transactionId,String currencyType,float currencyAmount
    )
    {
		if (m_context == null) {
			Log.w(TAG, "context can not be null!");
			return;
		}
		// The same string is used as the JSON event name, the stored row's "what" and the listener
		// name.
		String event = "subscribe";
		String path = API.SUBSCRIBE;
		JSONObject mydata = null;
		try {
			mydata = DataContextUtil.createBaseJson(m_context, m_appKey, event);
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			JSONObject contextData = mydata.getJSONObject("context");
			if(contextData != null) {
				contextData.put("user_id",userId);//开发者账户id
				contextData.put("name",name);
				contextData.put("checkout_as_guest",checkoutAsGuest);
				contextData.put("content_id",contentId);

				contextData.put("_transactionid",transactionId);
				contextData.put("_currencytype",currencyType);
				// The amount becomes a string, e.g. 2.5f gives "2.5".
				contextData.put("_currencyamount", "" +currencyAmount);
			}
		} catch (Exception e) {
		}
		if(mydata != null){
			//如果有网络，立马发送；若没有网络  当前订单先放入sqlite
			boolean needSendNow=(AppUtil.isNetworkAvailable(m_context)&&!SEND_DATA_WITH_HEARTBEAT);
			long rid=addRecordToDbase(event,mydata,needSendNow ?1:0);
			if (needSendNow){
				//如果有网络，立马发送当前订单
				HttpNetworkUtil.postJson(m_context,path, mydata,
						new TrackingHttpListener(event,m_context,rid),
						ReYunConst.BusinessType.Tracking);
			}
		}
    }

    /**
     * Builds a "search" record whose context holds the uri and results strings as given, then
     * stores it and sends it when allowed.
     */
    public static void setSearch(String uri,String results)
    {
        if (m_context == null) {
            Log.w(TAG, "context can not be null!");
            return;
        }
        String event = "search";
        String path = API.SEARCH;
        JSONObject mydata = null;
        try {
            mydata = DataContextUtil.createBaseJson(m_context, m_appKey, event);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            JSONObject contextData = mydata.getJSONObject("context");
            if(contextData != null) {
                contextData.put("uri",uri);
                contextData.put("results",results);
            }
        } catch (Exception e) {
        }
        // A null mydata, left by a failed createBaseJson, means nothing is stored for this call.
        if(mydata != null){
            //如果有网络，立马发送；若没有网络  当前订单先放入sqlite
            boolean needSendNow=(AppUtil.isNetworkAvailable(m_context)&&!SEND_DATA_WITH_HEARTBEAT);
            long rid=addRecordToDbase(event,mydata,needSendNow ?1:0);
            if (needSendNow){
                //如果有网络，立马发送当前订单
                HttpNetworkUtil.postJson(m_context,path, mydata,
                        new TrackingHttpListener(event,m_context,rid),
                        ReYunConst.BusinessType.Tracking);
            }
        }
    }

    /**
     * Builds a "view" record with user, name, referral and content ids in its context; only a null
     * context stops the call.
     */
    public static void setView(String name,String userId,String referralFrom, String contentId)
    {
        if (m_context == null) {
            Log.w(TAG, "context can not be null!");
            return;
        }
        String event = "view";
        String path = API.VIEW;
        JSONObject mydata = null;
        try {
            mydata = DataContextUtil.createBaseJson(m_context, m_appKey, event);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            JSONObject contextData = mydata.getJSONObject("context");
            if(contextData != null) {
                contextData.put("user_id",userId);
                contextData.put("name",name);
                contextData.put("referral_from",referralFrom);
				contextData.put("content_id",contentId);
            }
        } catch (Exception e) {
        }
        if(mydata != null){
            //如果有网络，立马发送；若没有网络  当前订单先放入sqlite
            boolean needSendNow=(AppUtil.isNetworkAvailable(m_context)&&!SEND_DATA_WITH_HEARTBEAT);
            long rid=addRecordToDbase(event,mydata,needSendNow ?1:0);
            if (needSendNow){
                //如果有网络，立马发送当前订单
                HttpNetworkUtil.postJson(m_context,path, mydata,
                        new TrackingHttpListener(event,m_context,rid),
                        ReYunConst.BusinessType.Tracking);
            }
        }
    }

    /**
     * Same shape as setView, under the "addtocart" event and path.
     */
    public static void setAddToCart(String name,String userId,String referralFrom,String contentId)
    {
        if (m_context == null) {
            Log.w(TAG, "context can not be null!");
            return;
        }
        String event = "addtocart";
        String path = API.ADDTOCART;
        JSONObject mydata = null;
        try {
            mydata = DataContextUtil.createBaseJson(m_context, m_appKey, event);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            JSONObject contextData = mydata.getJSONObject("context");
            if(contextData != null) {
                contextData.put("user_id",userId);
                contextData.put("name",name);
                contextData.put("referral_from",referralFrom);
                contextData.put("content_id",contentId);
            }
        } catch (Exception e) {
        }
        if(mydata != null){
            //如果有网络，立马发送；若没有网络  当前订单先放入sqlite
            boolean needSendNow=(AppUtil.isNetworkAvailable(m_context)&&!SEND_DATA_WITH_HEARTBEAT);
            long rid=addRecordToDbase(event,mydata,needSendNow ?1:0);
            if (needSendNow){
                //如果有网络，立马发送当前订单
                HttpNetworkUtil.postJson(m_context,path, mydata,
                        new TrackingHttpListener(event,m_context,rid),
                        ReYunConst.BusinessType.Tracking);
            }
        }
    }

    /**
     * Same shape as setView, under the "addtowishlist" event and path.
     */
    public static void setAddToWishList(String name,String userId,String referralFrom,String contentId)
    {
        if (m_context == null) {
            Log.w(TAG, "context can not be null!");
            return;
        }
        String event = "addtowishlist";
        String path = API.ADDTOWISHLIST;
        JSONObject mydata = null;
        try {
            mydata = DataContextUtil.createBaseJson(m_context, m_appKey, event);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            JSONObject contextData = mydata.getJSONObject("context");
            if(contextData != null) {
                contextData.put("user_id",userId);
                contextData.put("name",name);
                contextData.put("referral_from",referralFrom);
                contextData.put("content_id",contentId);
            }
        } catch (Exception e) {
        }
        if(mydata != null){
            //如果有网络，立马发送；若没有网络  当前订单先放入sqlite
            boolean needSendNow=(AppUtil.isNetworkAvailable(m_context)&&!SEND_DATA_WITH_HEARTBEAT);
            long rid=addRecordToDbase(event,mydata,needSendNow ?1:0);
            if (needSendNow){
                //如果有网络，立马发送当前订单
                HttpNetworkUtil.postJson(m_context,path, mydata,
                        new TrackingHttpListener(event,m_context,rid),
                        ReYunConst.BusinessType.Tracking);
            }
        }
    }

    /**
     * Stores duration as the string it receives; no format or range check is applied.
     */
    public static void setTutorialcomplete(String name,String userId,String duration)
    {
        if (m_context == null) {
            Log.w(TAG, "context can not be null!");
            return;
        }
        String event = "tutorialcomplete";
        String path = API.TUTORIALCOMPLETE;
        JSONObject mydata = null;
        try {
            mydata = DataContextUtil.createBaseJson(m_context, m_appKey, event);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            JSONObject contextData = mydata.getJSONObject("context");
            if(contextData != null) {
                contextData.put("user_id",userId);
                contextData.put("name",name);
                contextData.put("duration",duration);
            }
        } catch (Exception e) {
        }
        if(mydata != null){
            //如果有网络，立马发送；若没有网络  当前订单先放入sqlite
            boolean needSendNow=(AppUtil.isNetworkAvailable(m_context)&&!SEND_DATA_WITH_HEARTBEAT);
            long rid=addRecordToDbase(event,mydata,needSendNow ?1:0);
            if (needSendNow){
                //如果有网络，立马发送当前订单
                HttpNetworkUtil.postJson(m_context,path, mydata,
                        new TrackingHttpListener(event,m_context,rid),
                        ReYunConst.BusinessType.Tracking);
            }
        }
    }

    /**
     * Same fields and flow as setTutorialcomplete, under the "levelcomplete" event and path.
     */
    public static void setLevelcomplete(String name,String userId,String duration)
    {
        if (m_context == null) {
            Log.w(TAG, "context can not be null!");
            return;
        }
        String event = "levelcomplete";
        String path = API.LEVELCOMPLETE;
        JSONObject mydata = null;
        try {
            mydata = DataContextUtil.createBaseJson(m_context, m_appKey, event);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            JSONObject contextData = mydata.getJSONObject("context");
            if(contextData != null) {
                contextData.put("user_id",userId);
                contextData.put("name",name);
                contextData.put("duration",duration);
            }
        } catch (Exception e) {
        }
        if(mydata != null){
            //如果有网络，立马发送；若没有网络  当前订单先放入sqlite
            boolean needSendNow=(AppUtil.isNetworkAvailable(m_context)&&!SEND_DATA_WITH_HEARTBEAT);
            long rid=addRecordToDbase(event,mydata,needSendNow ?1:0);
            if (needSendNow){
                //如果有网络，立马发送当前订单
                HttpNetworkUtil.postJson(m_context,path, mydata,
                        new TrackingHttpListener(event,m_context,rid),
                        ReYunConst.BusinessType.Tracking);
            }
        }
    }

    /**
     * Same fields and flow as setTutorialcomplete, under the "achievement" event and path.
     */
    public static void setAchievement(String name,String userId,String duration)
    {
        if (m_context == null) {
            Log.w(TAG, "context can not be null!");
            return;
        }
        String event = "achievement";
        String path = API.ACHIEVEMENT;
        JSONObject mydata = null;
        try {
            mydata = DataContextUtil.createBaseJson(m_context, m_appKey, event);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            JSONObject contextData = mydata.getJSONObject("context");
            if(contextData != null) {
                contextData.put("user_id",userId);
                contextData.put("name",name);
                contextData.put("duration",duration);
            }
        } catch (Exception e) {
        }
        if(mydata != null){
            //如果有网络，立马发送；若没有网络  当前订单先放入sqlite
            boolean needSendNow=(AppUtil.isNetworkAvailable(m_context)&&!SEND_DATA_WITH_HEARTBEAT);
            long rid=addRecordToDbase(event,mydata,needSendNow ?1:0);
            if (needSendNow){
                //如果有网络，立马发送当前订单
                HttpNetworkUtil.postJson(m_context,path, mydata,
                        new TrackingHttpListener(event,m_context,rid),
                        ReYunConst.BusinessType.Tracking);
            }
        }
    }

    /**
     * Puts the ad type, network name and placement strings into the context as given.
     */
    public static void setAdClick(String adType,String adNetworkName,String placement)
    {
        if (m_context == null) {
            Log.w(TAG, "context can not be null!");
            return;
        }
        String event = "adclick";
        String path = API.ADCLICK;
        JSONObject mydata = null;
        try {
            mydata = DataContextUtil.createBaseJson(m_context, m_appKey, event);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            JSONObject contextData = mydata.getJSONObject("context");
            if(contextData != null) {
                contextData.put("ad_type",adType);
                contextData.put("ad_network_name",adNetworkName);
                contextData.put("placement",placement);
            }
        } catch (Exception e) {
        }
        if(mydata != null){
            //如果有网络，立马发送；若没有网络  当前订单先放入sqlite
            boolean needSendNow=(AppUtil.isNetworkAvailable(m_context)&&!SEND_DATA_WITH_HEARTBEAT);
            long rid=addRecordToDbase(event,mydata,needSendNow ?1:0);
            if (needSendNow){
                //如果有网络，立马发送当前订单
                HttpNetworkUtil.postJson(m_context,path, mydata,
                        new TrackingHttpListener(event,m_context,rid),
                        ReYunConst.BusinessType.Tracking);
            }
        }
    }
    /**
     * Same fields as setAdClick, under the "adview" event and path.
     */
    public static void setAdView(String adType,String adNetworkName,String placement)
    {
        if (m_context == null) {
            Log.w(TAG, "context can not be null!");
            return;
        }
        String event = "adview";
        String path = API.ADVIEW;
        JSONObject mydata = null;
        try {
            mydata = DataContextUtil.createBaseJson(m_context, m_appKey, event);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            JSONObject contextData = mydata.getJSONObject("context");
            if(contextData != null) {
                contextData.put("ad_type",adType);
                contextData.put("ad_network_name",adNetworkName);
                contextData.put("placement",placement);
            }
        } catch (Exception e) {
        }
        if(mydata != null){
            //如果有网络，立马发送；若没有网络  当前订单先放入sqlite
            boolean needSendNow=(AppUtil.isNetworkAvailable(m_context)&&!SEND_DATA_WITH_HEARTBEAT);
            long rid=addRecordToDbase(event,mydata,needSendNow ?1:0);
            if (needSendNow){
                //如果有网络，立马发送当前订单
                HttpNetworkUtil.postJson(m_context,path, mydata,
                        new TrackingHttpListener(event,m_context,rid),
                        ReYunConst.BusinessType.Tracking);
            }
        }
    }

    /**
     * Both rating values are kept as strings with no numeric check, so "4" out of "5" is stored
     * exactly as passed.
     */
    public static void setRating(String ratingValue,String maxRatingValue)
    {
        if (m_context == null) {
            Log.w(TAG, "context can not be null!");
            return;
        }
        String event = "rating";
        String path = API.RATING;
        JSONObject mydata = null;
        try {
            mydata = DataContextUtil.createBaseJson(m_context, m_appKey, event);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            JSONObject contextData = mydata.getJSONObject("context");
            if(contextData != null) {
                contextData.put("rating_value",ratingValue);
                contextData.put("max_rating_value",maxRatingValue);
            }
        } catch (Exception e) {
        }
        if(mydata != null){
            //如果有网络，立马发送；若没有网络  当前订单先放入sqlite
            boolean needSendNow=(AppUtil.isNetworkAvailable(m_context)&&!SEND_DATA_WITH_HEARTBEAT);
            long rid=addRecordToDbase(event,mydata,needSendNow ?1:0);
            if (needSendNow){
                //如果有网络，立马发送当前订单
                HttpNetworkUtil.postJson(m_context,path, mydata,
                        new TrackingHttpListener(event,m_context,rid),
                        ReYunConst.BusinessType.Tracking);
            }
        }
    }

    //自定义事件埋点
    //总共提供12个事件
    public static void setEvent(String eventName){
		// Delegates with no extra parameters; the event_N rule below still applies.
		setEvent(eventName, null);
	}

	/**
	 * Checks context, app key, map keys and event name in that order. It then applies the name
	 * rule, adds extra to the base JSON and stores the record under "userEvent", whatever the
	 * event name is.
	 */
	public  static void setEvent(String eventName, Map<String,Object> extra)
    {
		if (m_context == null) {
			return;
		}
		if (!CommonUtil.checkAppid(m_appKey)) {
			Log.w(TAG, "setEvent Error: Invalid appKey! Did you call the method 'initWithKeyAndChannelId'?");
			return;
		}
		// A non-null result names the offending key, and the whole event is dropped.
		String hint = CommonUtil.checkMapsKey(extra);
		if(hint != null)
		{
			Log.w(TAG, "setEvent Error: Invalid key of map " + hint);
			return;
		}
		String strEvent = CommonUtil.checkStringValue(eventName, STR_UNKNOWN, "调用setEvent时 eventName 为空");
		if (STR_UNKNOWN.equals(strEvent)) {
			Log.w(TAG, "setEvent Error: param eventName cannot be NULL");
			return;
		}
		// These five names skip the pattern check and get no default-event marker.
		if(!"electricityDataEvent".equals(strEvent) && !"gyroDataEvent".equals(strEvent)
				&& !"paymentStart".equals(strEvent) && !"exception".equals(strEvent)
				&& !"order".equals(strEvent)) {
			// Accepts event_1 through event_12 only; event_0, event_13 and event1 are rejected.
			if (!strEvent.matches("^event_([1-9]|1[0-2])$")) {
				Log.w(TAG, "setEvent Error: only surported eventName: event1 - event12");
				return;
			} else {
				// The marker key goes into a copy, so the caller's map is left as it is.
				extra = (extra == null) ? new HashMap<String, Object>() : new HashMap<>(extra);
				extra.put("_isReyunDefaultEvent", "1");
			}
		}

		try {
			JSONObject mydata = DataContextUtil.createBaseJson(m_context, m_appKey, strEvent);
			// 追加参数
			CommonUtil.AddMapToJSONObject(extra, mydata);
			//如果有网络，立马发送；若没有网络  当前订单先放入sqlite
			boolean needSendNow = (AppUtil.isNetworkAvailable(m_context) && !SEND_DATA_WITH_HEARTBEAT);
			long rid = addRecordToDbase("userEvent", mydata, needSendNow ? 1 : 0);
			if (needSendNow) {
				//如果有网络，立马发送当前订单
				HttpNetworkUtil.postJson(m_context, API.EVENT, mydata,
						new TrackingHttpListener("userEvent", m_context, rid),
						ReYunConst.BusinessType.Tracking);
			}
		} catch(Exception e) {
		}
    }

    /**
     * Parses the string and passes its top-level keys to setEvent; nested objects and arrays stay
     * as JSON values in the map. Invalid JSON is printed and nothing is sent.
     */
    public static void setEventJsonString(String eventName, String jsonString)
    {
        try {
            JSONObject json = new JSONObject(jsonString);
            setEvent(eventName, jsonToMap(json));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * Accepts any event name and sends the raw JSON string under "custom_param" in the context.
     * The parse below only validates the string and counts its keys.
     */
    public static void setCustomEventJsonString(String eventName, String jsonString)
    {
		if (m_context == null) {
			Log.w(TAG, "setEvent Error: Null context! Did you call the method 'initWithKeyAndChannelId'?");
			return;
		}
		if (!CommonUtil.checkAppid(m_appKey)) {
			Log.w(TAG, "setEvent Error: Invalid appKey! Did you call the method 'initWithKeyAndChannelId'?");
			return;
		}
		try {
			JSONObject jsonObject = new JSONObject(jsonString);
			int keyCount = 0;
			Iterator<?> keysItor = jsonObject.keys();
			while (keysItor.hasNext()) {
				keysItor.next();
				keyCount++;
			}
			// At most 20 top-level keys: 20 passes and 21 is rejected.
			if(keyCount > 20)
			{
				Log.w(TAG, "your jsonString cannot contains key-value-pairs more than 20");
				return;
			}
		}catch (JSONException e)
		{
			Log.e(TAG, "your jsonString is invalid with error:" + e.getMessage());
			return;
		}

		try {
			JSONObject mydata = DataContextUtil.createBaseJson(m_context, m_appKey, eventName);
			mydata.getJSONObject("context").put("custom_param", jsonString);
			//如果有网络，立马发送；若没有网络  当前订单先放入sqlite
			boolean needSendNow = (AppUtil.isNetworkAvailable(m_context) && !SEND_DATA_WITH_HEARTBEAT);
			// All custom events are stored with "customEvent" as their "what", whatever eventName
			// is.
			long rid = addRecordToDbase("customEvent", mydata, needSendNow ? 1 : 0);
			if (needSendNow) {
				//如果有网络，立马发送当前订单
				HttpNetworkUtil.postJson(m_context, API.CUSTOMEVENT, mydata,
						new TrackingHttpListener("customEvent", m_context, rid),
						ReYunConst.BusinessType.Tracking);
			}
		} catch(Exception e) {
		}
	}

	/**
	 * Copies only the top-level entries into a new HashMap; a JSONException partway through
	 * returns the keys copied so far.
	 */
	private static Map<String, Object> jsonToMap(JSONObject json)
	{
		Map<String, Object> map = new HashMap<>();
		Iterator<String> it =json.keys();
		try {
			while(it.hasNext()){
				String key = it.next();
				map.put(key, json.get(key));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return map;
	}

	//存库
	public static long addRecordToDbase(String what, JSONObject record, int priority) {
		try {
			byte[] byteDataArr = jsonObjToByteArray(record);
			ContentValues values = new ContentValues();
			values.put("what", what);
			values.put("value", byteDataArr);
			values.put("priority", priority);
			// Returned row ids are what event listeners and deleteRecordFromDatabase receive.
			ReYunDatabaseUtil dbUtil = ReYunDatabaseUtil.getInstance(m_context, ReYunConst.BusinessType.Tracking);
			return dbUtil.insert(values);
		} catch (Exception e) {
			CommonUtil.printWarningLog(TAG, "Exception in addRecordToDbase:" + e.getMessage());
		}
		return -1;
	}

	/**
	 * Returns null on any exception; sendFailureRecord treats that like an empty result.
	 */
	private static ReYunDatabaseUtil.QueryData queryRecordFromDatabase(int maxCount) {
		try {
			ReYunDatabaseUtil dbUtil = ReYunDatabaseUtil.getInstance(m_context, ReYunConst.BusinessType.Tracking);
			return dbUtil.queryDataFromWithLimit(maxCount);
		} catch (Exception e) {
		}
		return null;
	}

	public static void deleteRecordFromDatabase(long id) {
		try {
			ReYunDatabaseUtil dbUtil = ReYunDatabaseUtil.getInstance(m_context, ReYunConst.BusinessType.Tracking);
			// The id is turned into a string because deleteFromById takes the id as text.
			dbUtil.deleteFromById(String.valueOf(id));
		} catch (Exception e) {
			CommonUtil.printWarningLog(TAG, "Exception in deleteRecordFromDatabase:" + e.getMessage());
		}
	}

    //json 转 utf-8 字节数组
	private static byte[] jsonObjToByteArray(JSONObject obj) {
        byte[] bytes = null;
		if (obj != null) {
			try {
                bytes = obj.toString().getBytes("utf-8");
			} catch (Exception e) {
			}
		}
		return bytes;
	}

	/**
	 * 应用是否在前台
	 */
	public static boolean isAppOnForeground() {
		boolean back = false;
		if (m_context != null) {
			try {
				// Returns a handle to a system-level service by its name.
				ActivityManager pActivityManager = (ActivityManager) m_context
						.getSystemService(Context.ACTIVITY_SERVICE);
				if (pActivityManager != null) {
					// Return a list of the application processes that are running.
					List<ActivityManager.RunningAppProcessInfo> list = pActivityManager.getRunningAppProcesses();
					if (list != null) {
						for (ActivityManager.RunningAppProcessInfo appProcess : list) {
							if (appProcess.processName == null) {
								if (ReYunConst.DebugMode) {
									Log.w(TAG, "appProcess.processName is null!");
								}
								// The first process with a null name ends the scan with false,
								// even if the app's own entry comes later.
								return back;
							}
							if (m_context == null) {
								if (ReYunConst.DebugMode) {
									Log.w(TAG, "=====m_context is null!====");
								}
								return back;
							}
							if (appProcess.processName.equals(m_context.getPackageName())) {
								back = appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
								break;
							}
						}
					}
				}
			} catch (Exception e) {
				CommonUtil.printLog(TAG, "isAppOnForeground!" + e.getMessage());
			}
		}
		return back;
	}

	//主动退出
	public static void exitSdk() {
		isSDKInited = false;
		//清除队列中剩余的消息
		if (myTimehandler != null) {
			// Removing the time handler's messages drops a pending install/startup pass that has
			// not run yet.
			myTimehandler.removeCallbacksAndMessages(null);
		}

        ReYunWorkHandler.getInstance(ReYunConst.BusinessType.Tracking).postRunnableWithDelaySafely(new Runnable() {
            @Override
            public void run() {
                // This clears work tasks queued at that moment, inside the delayed task itself.
                ReYunWorkHandler.getInstance(ReYunConst.BusinessType.Tracking).clearTasks();
                ReYunScreenObserver.getInstance(ReYunConst.BusinessType.Tracking).stopScreenStateUpdate(m_context);
                // Below API 14 the broadcast receiver is unregistered; otherwise the polling
                // thread is interrupted. Until the next init, isSdkExit keeps any polling thread
                // from reporting.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH && my_homeBtnReceiver != null) {
                    m_context.unregisterReceiver(my_homeBtnReceiver);
                    my_homeBtnReceiver = null;
                } else if (m_catchHomeBtnThread != null) {
                    m_catchHomeBtnThread.interrupt();
                    m_catchHomeBtnThread.close();
                    isSdkExit = true;
                    m_catchHomeBtnThread = null;
                }
                // 清除 timer 的引用
                if (m_heartBeatTimer != null) {
                    // A cancelled Timer cannot schedule again, so the field is nulled and
                    // startHeartBeat builds a new one.
                    m_heartBeatTimer.cancel();
                    m_heartBeatTimer = null;
                }
                // After m_context is nulled below, most event methods return early until init runs
                // again.
                my_homeBtnReceiver = null;
                // 清除SDK持有的Application Context
                m_context = null;
            }
        },500);
	}

	/**
	 * Daemon thread that polls every 500 ms. When the app leaves the foreground, it posts one
	 * message to myhandler, waits until the app is back, posts message 1 and polls again;
	 * exitSdk's interrupt makes it return.
	 */
	static class CatchHomeBtnThread extends Thread {
		private volatile boolean isThreadRun = true;

		@Override
		public void run() {
			// Holding this object's monitor is what allows wait(500) below; without it wait throws
			// IllegalMonitorStateException.
			synchronized (this) {
				// Without GET_TASKS the thread ends at once, so the app's leaving the foreground
				// is never detected this way.
				if (!CommonUtil.checkPermissions(m_context, "android.permission.GET_TASKS")) {
					if (ReYunConst.DebugMode) {
						Log.w(TAG, "======== lost permission android.permission.GET_TASKS =========");
					}
					return;
				}
				while (isThreadRun) {
					try {
						sleep(500);
						// Keeps polling while in the foreground or after exit, so it posts nothing
						// in either case.
						if (isAppOnForeground() || isSdkExit) {
							continue;
						}
						// One message is posted per trip to the background; the wait loop below
						// then holds the thread until the app returns.
						myhandler.sendMessage(myhandler.obtainMessage());
					} catch (InterruptedException e) {
						isThreadRun = false;
						return;
					}
					//已通知退到后台，等待回到前台后重启心跳
					try {
						// Rechecks every 500 ms; an interrupt ends the thread here without posting
						// the restart message.
						do {
							wait(500);
						} while (!isAppOnForeground());
					} catch (InterruptedException e) {
						return;
					}
					myhandler.sendMessage(myhandler.obtainMessage(1));
				}
			}
		}

		/**
		 * The flag is checked only at the top of the loop, so exitSdk also interrupts to end a
		 * sleep or wait early.
		 */
		public void close() {
			isThreadRun = false;
		}
	}

	//home按钮的广播接受者
	private static class HomeBtnBroadcastReceiver extends BroadcastReceiver {
		private String action = null;
		final String SYSTEM_HOME_KEY = "homekey";
		final String SYSTEM_RECENT_APPS = "recentapps";

		@Override
		public void onReceive(Context context, Intent intent) {
			action = intent.getAction();
			boolean isequal = Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(action);
			if (isequal && isAppOnForeground()) {
				String reason = intent.getStringExtra("reason");
				if (reason != null) {
					if (reason.equals(SYSTEM_HOME_KEY)) {
						CommonUtil.printLog(TAG, "=========== pressed home button ===========");
						stopHeartBeat();
					} else if (reason.equals(SYSTEM_RECENT_APPS)) {
						CommonUtil.printLog(TAG, "=========== long pressed home button ===========");
					}
				}
			}
		}
	}

	//通过broadcast 方式进行监听
	private static void sdkListenerHomeBtn() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
		my_homeBtnReceiver = new HomeBtnBroadcastReceiver();
		// Registered with the application context; exitSdk unregisters it below API 14.
		m_context.registerReceiver(my_homeBtnReceiver, intentFilter);
	}

    //处理库中存的数据
	private static Handler mydbhandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// 取出失败的内容，重新拼成json格式发送请求到api
			final ReYunDatabaseUtil.QueryData data = (ReYunDatabaseUtil.QueryData) msg.obj;
			JSONObject params = new JSONObject();
			try {
				JSONArray jsonArray = new JSONArray(data.jsonStr);

				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject jsonObj = jsonArray.getJSONObject(i);
					JSONObject contextObject = jsonObj.getJSONObject("context");
					// Overwrites the advertising id and device id in each record's context, so
					// rows stored earlier carry the current values.
					contextObject.put("_gaid", DataContextUtil.getADID());
					contextObject.put("_deviceid", CommonUtil.getDeviceID(m_context));
				}

				// The batch body has the shape {"from":"tkioglobal","data":[record, ...]}.
				params.put("from", VALUE_FROM);
				params.put("data", jsonArray);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			ReYunHttp.IReYunHttpListener batchListener
				= new ReYunHttp.IReYunHttpListener() {
				@Override
				public void onFailure(Throwable exception, String responseBody) {
					//处理失败
					CommonUtil.printLog(TAG, "############sendFailureRecord  failure ############ " + responseBody);
				}

				@Override
				public void onSuccess(int respCode, JSONObject responseBody) {
					try {
						// Only a reply with status 0 deletes the rows: {"status":0} deletes, while
						// {"status":1} or a reply without "status" keeps them.
						if(responseBody.isNull("status") || responseBody.optInt("status") != 0) {
							CommonUtil.printErrLog(TAG, "Request Failed:" + responseBody.toString());
							return;
						}
						ReYunDatabaseUtil dbUtil = ReYunDatabaseUtil.getInstance(m_context,
								ReYunConst.BusinessType.Tracking);
						for (int i = 0, size = data.idList.size(); i < size; i++) {
							dbUtil.deleteFromById(data.idList.get(i));
						}
						CommonUtil.printLog(TAG, "==============sendFailureRecord  SUCCESS =========="
								+ responseBody.toString());

					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			};
			//批量处理发送
			HttpNetworkUtil.postBatchJson(m_context,API.BATCH, params, batchListener, ReYunConst.BusinessType.Tracking);
		}
	};

	//发失败的 1.没网络 2.没有组装完整的 3，发送失败了的
	private static void sendFailureRecord(int count) {
		CommonUtil.printLog("TAG", "发送本地缓存的数据");
		try {
			ReYunDatabaseUtil.QueryData data = queryRecordFromDatabase(count);
			if (data == null || data.idList == null
					|| data.idList.size() == 0) {
				Log.i(TAG, "There is no more data need to resend.");
			} else {
				// The message's what is 1, arg1 holds count and obj holds the query result;
				// mydbhandler reads only obj.
				mydbhandler.sendMessage(mydbhandler.obtainMessage(1, count,
						0, data));
			}
		} catch (Exception e) {
			CommonUtil.printLog(TAG, "sendFailureRecord!" + e.getMessage());
		}
	}

	/**
	 * Replaces m_context with the argument, so passing null clears it and leaves the timer
	 * untouched. Otherwise it stops any running heartbeat and schedules a fresh one.
	 */
	public static void startHeartBeat(Context context){
		//先获取 context 保证为最新
		m_context = context;
		//判空
		if (m_context != null) {
			//先关闭
			stopHeartBeat();

			// stopHeartBeat has just nulled both fields in this thread, so normally a new Timer
			// and TimerTask are built here.
			if (m_heartBeatTimer == null) {
				m_heartBeatTimer = new Timer(true);
			} else {
				//关闭
				m_heartBeatTimer.cancel();
				//new timer
				m_heartBeatTimer = new Timer(true);
			}
			if (my_timerTask == null) {
				//new run
				my_timerTask = new TimerTask() {
					@Override
					public void run() {
						//执行发送
						sendFailureRecord(10);
					}
				};
			}

			if (m_heartBeatTimer != null && my_timerTask != null) {
				//开始循环
				try {
					// The first flush comes after 1000 ms, then one every HEART_BEAT_TIME: outside
					// debug mode, starting at 0 gives flushes at 1 s, 301 s, 601 s and so on.
					m_heartBeatTimer.schedule(my_timerTask, 1000, HEART_BEAT_TIME);
				} catch (Exception e) {

				}
			}
		}
	}
	//停止心跳
	public static void stopHeartBeat()
	{
		CommonUtil.printLog(TAG, "=============停下来了===========");
		// Cancelling the Timer discards its scheduled tasks, and the task is cancelled as well so
		// it is never reused.
		if(m_heartBeatTimer != null){
			m_heartBeatTimer.cancel();
			m_heartBeatTimer = null;
		}
		if(my_timerTask != null)
		{
			my_timerTask.cancel();
			my_timerTask = null;
		}
	}
	//用于开发者内部调试
	public static void setDebugMode(boolean val)
	{
		// Changes the DebugMode checks read later, such as the logging in isAppOnForeground, but
		// not HEART_BEAT_TIME, which was fixed when the class loaded.
		ReYunConst.DebugMode = val;
	}

	//支付渠道
	public enum PymentType {
		UNIONPAY,APPLE,FREE,GOOGLE
	}

	//货币类型
	public enum CurrencyType {
		CNY,HKD,JPY,CAD,KRW,GBP,TWD,USD,EUR,VND,BRL
	}


}
