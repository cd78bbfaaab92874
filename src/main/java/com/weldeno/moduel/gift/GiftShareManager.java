/*
 * Claims share rewards through UserRequestApi.sendGift after a review prompt, an Instagram share,
 * a Zalo share or a browser visit, and reports each outcome to an OnGiftShareListener on the UI
 * thread. Instagram and Zalo give no direct success signal, so the result is inferred. For
 * Instagram it comes from how long the user stayed away before onActivityResult is called. For
 * Zalo it comes from a result broadcast, plus a lifecycle watch that treats a return without a
 * broadcast as a cancel. The Zalo state sits in static fields that track one share at a time.
 * cleanup removes it and is called by each new Zalo share, the broadcast handler, the cancel check
 * and the activity's destruction.
 */
package com.weldeno.moduel.gift;

import android.app.Activity;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.core.content.FileProvider;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.weldeno.http.IRequestListener;
import com.weldeno.listener.OnGiftShareListener;
import com.weldeno.moduel.account.UserRequestApi;
import com.weldeno.moduel.google.GoogleCoreMgr;
import com.weldeno.moduel.web.WebActivity;
import com.weldeno.ui.widget.CHToast;
import com.weldeno.utils.FileUtil;
import com.weldeno.utils.LogUtil;
import com.rallero.api.R;
import com.rallero.api.RalleRo;
import com.zing.zalo.zalosdk.oauth.FeedData;
import com.zing.zalo.zalosdk.oauth.OpenAPIService;

import java.io.File;
import java.util.Map;

import org.json.JSONObject;

public class GiftShareManager {

    /**
     * volatile so the double-checked lock in getInstance publishes a fully built instance to other
     * threads.
     */
    private static volatile GiftShareManager instance;
    // 共用的状态跟踪字段
    private static BroadcastReceiver currentReceiver;
    /**
     * Set by the Zalo receiver as soon as a matching broadcast arrives; the delayed cancel check
     * reads it to tell a reply apart from a silent return.
     */
    private static boolean hasReceivedBroadcast;
    /**
     * Set when the sharing activity pauses, so only a resume after that pause counts as coming
     * back from Zalo.
     */
    private static boolean isNavigatedAway;
    /**
     * Pending cancel check, held so cleanup can remove it from mainHandler before it runs.
     */
    private static Runnable cancelRunnable;
    /**
     * Pending failure report; cleanup does not remove it, so a posted failure still runs after the
     * receiver is unregistered.
     */
    private static Runnable failRunnable;
    /**
     * Bound to the main looper, so both delayed checks run on the UI thread.
     */
    private final static Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Held so cleanup can unregister exactly the callbacks registered by the last Zalo share.
     */
    private static Application.ActivityLifecycleCallbacks lifecycleCallbacks;


    /**
     * Listener of the latest Instagram share, kept because the result is only judged later in
     * onActivityResult; a new share overwrites it.
     */
    private OnGiftShareListener onInsGiftShareListener;

    private GiftShareManager() {
    }

    /**
     * The first check, without the lock, skips synchronisation once the instance exists; the
     * second check, under the lock, stops two threads from each creating one.
     */
    public static GiftShareManager getInstance() {
        if (instance == null) {
            synchronized (GiftShareManager.class) {
                if (instance == null) {
                    instance = new GiftShareManager();
                }
            }
        }
        return instance;
    }

    /**
     * 分享给Google Review
     */
    public void goToComment(Activity activity, int giftType, OnGiftShareListener onGiftShareListener) {
        LogUtil.debugLog("new_goToComment:" + giftType);
        // The review flow is launched for every gift type. The reward request is sent only for
        // types 0 and 14, always as type 14, and at once without waiting for the review outcome.
        // For other types the listener is never called.
        GoogleCoreMgr.getInstance().launchReviewFlow(activity);
        if (giftType == 0 || giftType == 14) {
            UserRequestApi.sendGift(14, new IRequestListener<Map<String, String>>() {

                @Override
                public void success(Map<String, String> data) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (onGiftShareListener != null) {
                                onGiftShareListener.onSuccess();
                            }
                        }
                    });
                }

                @Override
                public void failed(int errorCode, String message) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (onGiftShareListener != null) {
                                onGiftShareListener.onError(errorCode, message);
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * Time the user left for Instagram, set just before the share intent is launched.
     */
    private long leaveTime = 0;
    /**
     * Set by openInstagramShare before the launch and read by onActivityResult.
     */
    private boolean isWaitingForShareResult = false;

    public void onActivityResult(Activity activity) {
        if (isWaitingForShareResult) {
            // Cleared first, so a repeated onActivityResult without a new share does nothing and
            // cannot claim the gift twice.
            isWaitingForShareResult = false;
            // 以离开时长判断分享是否完成
            if ((System.currentTimeMillis() - leaveTime) >= 3000L) {
                // Example: returning 4000 ms after leaving claims gift 15, while returning after
                // 2500 ms goes to the cancel branch.
                UserRequestApi.sendGift(15, new IRequestListener<Map<String, String>>() {
                    @Override
                    public void success(Map<String, String> data) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (onInsGiftShareListener != null) {
                                    onInsGiftShareListener.onSuccess();
                                }
                                CHToast.show(activity, activity.getResources().getString(R.string.fb_share_success));
                            }
                        });
                    }

                    @Override
                    public void failed(int errorCode, String message) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (onInsGiftShareListener != null) {
                                    onInsGiftShareListener.onError(errorCode, message);
                                }
                                CHToast.show(activity, activity.getResources().getString(R.string.fb_share_fail) + " " + errorCode + ":" + message);
                            }
                        });
                    }
                });
            } else {
                // A visit that is too short is reported as a cancel with code -1012, the same code
                // the Zalo cancel check uses.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (onInsGiftShareListener != null) {
                            onInsGiftShareListener.onError(-1012, activity.getResources().getString(R.string.fb_share_cancel));
                        }
                        CHToast.show(activity, activity.getResources().getString(R.string.fb_share_cancel));
                    }
                });
            }

        }
    }

    /**
     * Instagram分享
     */
    public void openInstagramShare(Activity context, String shareImgUrl, OnGiftShareListener onGiftShareListener) {
        // Stored before the download starts, because the outcome is reported later from
        // onActivityResult, not from this method.
        onInsGiftShareListener = onGiftShareListener;
        // Glide fetches the image as a File; the copy to the share folder and the Instagram launch
        // both happen in onResourceReady.
        Glide.with(context)
                .downloadOnly()
                .load(shareImgUrl)
                .into(new CustomTarget<File>() {
                    @Override
                    public void onResourceReady(File resource, Transition<? super File> transition) {
                        File shareJpg = FileUtil.saveToShareFolder(context, resource);
                        // If the copy fails, nothing is launched and the listener is not called.
                        if (shareJpg != null) {
                            // 记录离开时间
                            leaveTime = System.currentTimeMillis();
                            // The timestamp and flag are set before the launch, so they are in
                            // place whenever onActivityResult arrives.
                            isWaitingForShareResult = true;
                            executeInstagramShare(context, shareJpg);
                        }
                    }

                    @Override
                    public void onLoadCleared(Drawable placeholder) {
                    }

                    @Override
                    public void onLoadFailed(Drawable errorDrawable) {
                        // A failed download reports code -1011 with the same text as the toast.
                        context.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                CHToast.show(context, context.getResources().getString(R.string.string_img_load_err));
                                if (onGiftShareListener != null) {
                                    onGiftShareListener.onError(-1011, context.getResources().getString(R.string.string_img_load_err));
                                }
                            }
                        });
                    }
                });
    }


    /**
     * 执行Instagram分享逻辑
     *
     * @param activity 发起分享的Activity
     * @param file     要分享的图片文件
     */
    private void executeInstagramShare(Activity activity, File file) {
        // 1. 通过FileProvider转换文件URI为Content Uri
        Uri uri = FileProvider.getUriForFile(
                activity,
                activity.getPackageName() + ".fileprovider",
                file
        );
        // 2. 创建分享Intent
        Intent intent = new Intent(Intent.ACTION_SEND);
        // getUriForFile above needs a FileProvider declared under the package name plus
        // .fileprovider that covers the share folder; otherwise it throws outside the try below.
        intent.setType("image/*"); // 指定分享类型为图片
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.setPackage("com.instagram.android");  // 指定分享到Instagram应用
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); // 临时授予读取权限
        // 3.授予Instagram应用对图片URI的读取权限，确保能读取分享的内容
        activity.grantUriPermission("com.instagram.android", uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // 4. 使用startActivityForResult启动分享，接收返回结果
        try {
            // If the launch throws, isWaitingForShareResult stays true from openInstagramShare.
            activity.startActivityForResult(intent, RalleRo.REQUEST_SHARE_INSTAGRAM_CODE);
        } catch (ActivityNotFoundException e) {
            // Instagram应用未安装时的处理
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // setPackage limits the intent to Instagram, so a missing app shows up as
                    // ActivityNotFoundException; the listener is not called.
                    CHToast.show(activity, activity.getResources().getString(R.string.string_no_install_instagram));
                }
            });
        } catch (Exception e) {
            // 其他未知异常的处理
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Any other launch error appends the exception message to the toast, again
                    // without calling the listener.
                    CHToast.show(activity, activity.getResources().getString(R.string.string_share_instagram_error) + e.getMessage());
                }
            });
        }
    }

    /**
     * Zalo 分享结果广播的 Action
     */
    private static final String ZALO_ACTION = "com.zing.zalo.shareFeedResultInfo";

    /**
     * Zalo 分享，通过广播和页面生命周期判断分享结果
     *
     * @param activity           页面Activity
     * @param shareUrl           分享链接
     * @param customContent      自定义内容
     * @param onGiftShareListener 回调接口
     */
    public void openZaloShare(Activity activity, String shareUrl, String customContent, OnGiftShareListener onGiftShareListener) {
        // Nothing starts for a null or finishing activity, and the listener is not called.
        if (activity == null || activity.isFinishing()) return;
        LogUtil.debugLog("openZaloShare:" + shareUrl);

        // The receiver and lifecycle callbacks are registered on the Application, so cleanup can
        // still unregister them after the activity is gone.
        Application application = activity.getApplication();
        Context context = application.getApplicationContext();

        // 每次分享前，如果上次的没处理完，强行清理防内存泄漏
        cleanup(application);

        // Both flags are static, so they are reset here to keep a previous share's values out of
        // this share's checks.
        hasReceivedBroadcast = false;
        isNavigatedAway = false;

        // 接收 Zalo 分享结果广播
        currentReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent data) {
                // The flag is set before any parsing or activity check, so even an unreadable
                // result counts as a reply for the cancel check.
                if (data != null && ZALO_ACTION.equals(data.getAction())) {
                    hasReceivedBroadcast = true;
                    try {
                        String result = null;
                        // A missing extra leaves result null, so nothing is reported, although the
                        // finally block still runs cleanup.
                        if (data.getExtras() != null) result = data.getExtras().getString("result");
                        LogUtil.debugLog("截获 Zalo 广播: " + result);

                        // 页面状态校验
                        if (activity.isFinishing() || activity.isDestroyed()) return;

                        if (result != null) {
                            JSONObject jsonObject = new JSONObject(result);
                            // Missing keys default to error_code -1 and send_action 0, so only an
                            // explicit error_code 0 with send_action 1 is a success. For example,
                            // error_code 0 with send_action 0 is reported as a failure with code
                            // 0.
                            int errorCode = jsonObject.optInt("error_code", -1);
                            int sendAction = jsonObject.optInt("send_action", 0);

                            if (errorCode == 0 && sendAction == 1) {
                                // 分享成功后领取礼包
                                UserRequestApi.sendGift(9, new IRequestListener<Map<String, String>>() {
                                    @Override
                                    public void success(Map<String, String> data) {
                                        // The activity is checked again when the reply arrives,
                                        // since it may have finished meanwhile; in that case
                                        // nothing is reported.
                                        if (activity.isFinishing()) return;
                                        activity.runOnUiThread(() -> {
                                            if (onGiftShareListener != null) onGiftShareListener.onSuccess();
                                            CHToast.show(activity, activity.getResources().getString(R.string.fb_share_success));
                                        });
                                    }
                                    @Override
                                    public void failed(int code, String msg) {
                                        if (activity.isFinishing()) return;
                                        activity.runOnUiThread(() -> {
                                            if (onGiftShareListener != null) onGiftShareListener.onError(code, msg);
                                            CHToast.show(activity, activity.getResources().getString(R.string.fb_share_fail) + " " + code + ":" + msg);
                                        });
                                    }
                                });
                            } else if (!activity.isFinishing()) {
                                // The failure is reported 500 ms later on the UI thread, with
                                // send_action as the listener's code and error_code in the toast.
                                // The cleanup in the finally block does not cancel it.
                                failRunnable = () -> activity.runOnUiThread(() -> {
                                    if (onGiftShareListener != null) {
                                        onGiftShareListener.onError(sendAction, application.getResources().getString(R.string.fb_share_fail));
                                    }
                                    CHToast.show(activity, activity.getResources().getString(R.string.fb_share_fail) + " " + errorCode + ":" + sendAction);
                                });
                                mainHandler.postDelayed(failRunnable, 500);
                            }
                        }
                    } catch (Exception ex) {
                        // A parse error is only logged; no listener call is made.
                        LogUtil.debugLog("解析拦截的 Zalo 广播失败");
                    } finally {
                        // 处理完毕立刻清理广播和回调
                        cleanup(application);
                    }
                }
            }
        };

        // 注册广播接收器
        IntentFilter filter = new IntentFilter(ZALO_ACTION);
        try {
            // RECEIVER_EXPORTED is passed on API 33 and above so a broadcast sent by the Zalo app
            // can reach this receiver; older versions use the two-argument overload.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(currentReceiver, filter, Context.RECEIVER_EXPORTED);
            } else {
                context.registerReceiver(currentReceiver, filter);
            }
        } catch (Exception e) {
            // A failed registration is only logged; the share still launches, and the lifecycle
            // check can still report a cancel.
            LogUtil.debugLog("注册 Zalo 广播异常: " + e.getMessage());
        }

        // 注册生命周期监听器，判断用户是否从 Zalo 返回
        lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity a, Bundle savedInstanceState) {}
            @Override
            public void onActivityStarted(Activity a) {}
            @Override
            public void onActivityPaused(Activity a) {
                // 当用户拉起 Zalo 时，原本的 Activity 会被切换到后台
                if (activity == a) isNavigatedAway = true;
            }
            @Override
            public void onActivityResumed(Activity a) {
                // Only a resume that follows a pause of this same activity schedules the check.
                // The 500 ms delay gives the Zalo broadcast time to arrive first.
                if (activity == a && isNavigatedAway) {
                    cancelRunnable = () -> {
                        // Example: the user returns from Zalo and no broadcast arrives within 500
                        // ms, so onError(-1012) is called and cleanup runs.
                        if (!hasReceivedBroadcast) {
                            LogUtil.debugLog("未收到Zalo广播，判定为用户取消了分享");
                            if (onGiftShareListener != null) {
                                onGiftShareListener.onError(-1012, application.getResources().getString(R.string.fb_share_cancel));
                            }
                            if (!activity.isFinishing()) {
                                CHToast.show(activity, activity.getResources().getString(R.string.fb_share_cancel));
                            }
                            // 触发取消情况，也要立刻释放并清理资源
                            cleanup(application);
                        }
                    };
                    mainHandler.postDelayed(cancelRunnable, 500);
                }
            }
            @Override
            public void onActivityStopped(Activity a) {}
            @Override
            public void onActivitySaveInstanceState(Activity a, Bundle outState) {}
            @Override
            public void onActivityDestroyed(Activity a) {
                // 如果界面被销毁，清除所有关联，防止内存泄露
                if (activity == a) {
                    // cleanup here also removes a pending cancel check, so no cancel is reported
                    // for a destroyed activity.
                    cleanup(application);
                }
            }
        };
        // Registered before shareFeed, so the pause caused by opening Zalo is seen.
        application.registerActivityLifecycleCallbacks(lifecycleCallbacks);

        // 拉起 Zalo
        FeedData feedData = new FeedData();
        // Link and message are set together, and only for a non-empty URL; the app name is always
        // set.
        if (!TextUtils.isEmpty(shareUrl)) {
            feedData.setLink(shareUrl);
            feedData.setMsg(customContent);
        }
        String appName = getAppName(context);
        feedData.setAppName(appName);

        // 向 Zalo发起分享意图
        OpenAPIService.getInstance().shareFeed(activity, feedData, null, true);
    }

    /**
     * labelRes is 0 when the label is not a resource, and getString then throws, so the package
     * name is used instead.
     */
    private static String getAppName(Context context) {
        try {
            return context.getString(context.getApplicationInfo().labelRes);
        } catch (Exception e) {
            return context.getPackageName();
        }
    }

    /**
     * 清理所有Zalo分享相关的内存引用、广播和监听器
     */
    private static void cleanup(Application application) {
        // 1. 移除取消判定的延时任务
        if (cancelRunnable != null) {
            // Each reference is nulled after its step, so a second call finds nothing to undo.
            // failRunnable and the two flags are left as they are.
            mainHandler.removeCallbacks(cancelRunnable);
            cancelRunnable = null;
        }
        // 2. 注销全局广播监听
        if (currentReceiver != null) {
            try {
                // Exceptions are ignored because the receiver may never have been registered, and
                // unregistering an unregistered receiver throws.
                application.getApplicationContext().unregisterReceiver(currentReceiver);
            } catch (Exception ignored) {}
            currentReceiver = null;
        }
        // 3. 注销生命周期监听
        if (lifecycleCallbacks != null) {
            try {
                application.unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
            } catch (Exception ignored) {}
            lifecycleCallbacks = null;
        }
    }

    /**
     * The browser is opened and the gift of the given type is requested at once, without waiting
     * for anything to happen on the page. The success or failure toast follows on the UI thread.
     */
    public void openBrowser(Activity activity, String shareUrl, int giftType, OnGiftShareListener onGiftShareListener) {
        WebActivity.openByBrowser(activity, shareUrl);
        UserRequestApi.sendGift(giftType, new IRequestListener<Map<String, String>>() {

            @Override
            public void success(Map<String, String> data) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (onGiftShareListener != null) {
                            onGiftShareListener.onSuccess();
                        }
                        CHToast.show(activity, activity.getResources().getString(R.string.fb_share_success));
                    }
                });
            }

            @Override
            public void failed(int errorCode, String message) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (onGiftShareListener != null) {
                            onGiftShareListener.onError(errorCode, message);
                        }
                        CHToast.show(activity, activity.getResources().getString(R.string.fb_share_fail) + " " + errorCode + ":" + message);
                    }
                });
            }
        });
    }
}
