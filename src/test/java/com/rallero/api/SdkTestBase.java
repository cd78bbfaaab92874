package com.rallero.api;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import androidx.startup.InitializationProvider;

import com.facebook.internal.FacebookInitProvider;
import com.galrodex.platform.PlatformInterface;
import com.weldeno.local.MuuInstance;
import com.weldeno.local.SdkSession;
import com.weldeno.local.UserDBHelper;
import com.weldeno.moduel.login.LoginUserInfo;
import com.weldeno.moduel.init.MuuFloatClass;
import com.weldeno.muufloat.EasyFloatInitializer;
import com.weldeno.utils.GameOnlineTimeManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import stub.backend.BackendStub;

/**
 * Starts the server stand-in, points the MG_Server_Url setting at it and does what Android would
 * do that Robolectric leaves out (permissions, the manifest's content providers). Process-wide
 * SDK state lives on between tests of one sandbox, so it is reset here.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {
    protected Application app;
    protected BackendStub server;

    @Before
    public void startServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.POST_NOTIFICATIONS);
        Robolectric.setupContentProvider(InitializationProvider.class, "com.rallero.api.androidx-startup");
        Robolectric.setupContentProvider(FacebookInitProvider.class, "com.rallero.api.FacebookInitProvider");
        Robolectric.setupContentProvider(EasyFloatInitializer.class, "com.rallero.api.muufloat-initializer");
        server = new BackendStub(0);
        server.start();
        setMeta("MG_Server_Url", server.getUrl());
        SdkSession.clear();
        RalleRo.isLogin = false;
        MuuInstance.getInstance().setApp(app);
        MuuInstance.getInstance().setCertRealName(false);
        MuuInstance.getInstance().setReCert(false);
        MuuInstance.getInstance().setCertInfoBean(null);
        PlatformInterface.messages.clear();
        // The tap debounce keeps its last tap time across tests, while Robolectric's clock starts again.
        java.lang.reflect.Field lastClick = com.weldeno.utils.ViewUtil.class.getDeclaredField("lastClickTime");
        lastClick.setAccessible(true);
        lastClick.setLong(null, -1000000L);
    }

    @After
    public void stopServer() {
        MuuFloatClass.getInstance().closeFloatWindow();
        MuuFloatClass.getInstance().exitApp();
        GameOnlineTimeManager.getInstance().stop();
        server.stop();
    }

    /** Changes a manifest meta-data setting at run time. */
    protected void setMeta(String key, String value) {
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putString(key, value);
    }

    /** Runs the main looper until the condition holds (network answers arrive from other threads). */
    protected void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A returning player: an account the server knows, saved in the local DB with its auto-login token. */
    protected String saveAccount(String thirdId) {
        LoginUserInfo user = new LoginUserInfo();
        user.userId = server.addAccount("1", thirdId);
        user.userName = "fb_" + user.userId;
        user.autoToken = server.autoTokenOf(user.userId);
        user.accountType = "1";
        UserDBHelper.saveUser(app, user);
        return user.userId;
    }

    protected Activity startActivity() {
        return Robolectric.buildActivity(Activity.class).setup().get();
    }
}
