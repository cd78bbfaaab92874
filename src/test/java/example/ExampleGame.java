/*
 * Drives one game session under Robolectric against a local HTTP backend. GameApplication starts
 * the SDK, and the test grants permissions and creates the manifest's content providers by hand.
 * It then points the MG_Server_Url meta-data at the local server, saves a signed-in account and
 * sets the role data. It builds a GameActivity and calls its ThirdPlatform for init, login,
 * entering the game, paying, exiting and a share result. Progress is judged by polling the
 * server's recorded requests and PlatformInterface.messages while the main looper runs.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import androidx.startup.InitializationProvider;

import com.facebook.internal.FacebookInitProvider;
import com.galrodex.platform.PlatformInterface;
import com.galrodex.thirdPlatform.ThirdPlatform;
import com.rallero.api.RalleRo;
import com.weldeno.local.UserDBHelper;
import com.weldeno.moduel.login.LoginUserInfo;
import com.weldeno.muufloat.EasyFloatInitializer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.function.BooleanSupplier;

import stub.backend.BackendStub;

/**
 * The example: a game's part and no more, under Robolectric. Not part of the test run; see README.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleGame.GameApplication.class)
public class ExampleGame {

    /** The game's Application: the SDK's start-up call. */
    public static class GameApplication extends Application {
        @Override
        public void onCreate() {
            super.onCreate();
            // Robolectric creates this class as the application because of the @Config on the
            // test, so the SDK start-up runs before the test body.
            RalleRo.appStartUp(this);
        }
    }

    /** The game's Activity: it loads the platform plug-in and forwards to it. */
    public static class GameActivity extends Activity {
        /**
         * Package-private so the test can drive the plug-in through game.platform; each Activity
         * instance has its own.
         */
        final ThirdPlatform platform = new ThirdPlatform();

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Runs after super.onCreate, so the plug-in gets a fully created Activity and the same
            // saved state.
            platform.initWithInstance(this, savedInstanceState);
        }

        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            // Every result reaches the plug-in after the base class has handled it; the test also
            // calls the plug-in's onActivityResult directly.
            platform.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // What Android does and Robolectric leaves out: permissions and the manifest's providers.
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        // Each call creates the provider under the given authority and runs its onCreate, as
        // Android would at process start.
        Robolectric.setupContentProvider(InitializationProvider.class, "com.rallero.api.androidx-startup");
        Robolectric.setupContentProvider(FacebookInitProvider.class, "com.rallero.api.FacebookInitProvider");
        Robolectric.setupContentProvider(EasyFloatInitializer.class, "com.rallero.api.muufloat-initializer");

        // getUrl and getPort read the bound socket, so they are valid only after start().
        BackendStub server = new BackendStub(0);
        server.start();
        // Writes into the package info that Robolectric's package manager hands out, so any later
        // meta-data lookup for this package sees the local server address.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putString("MG_Server_Url", server.getUrl());
        print("server stand-in at " + server.getUrl());

        // A player who signed in before: the saved account lets login run without UI.
        LoginUserInfo saved = new LoginUserInfo();
        // Creates the Facebook-type account the server would make on a first sign-in; copying its
        // auto token lets the server's token login recognise the saved user.
        saved.userId = server.addAccount("1", "fb-example-player");
        saved.userName = "player";
        saved.autoToken = server.autoTokenOf(saved.userId);
        saved.accountType = "1";
        UserDBHelper.saveUser(app, saved);

        // These values are what the server stores on game/enterGame; the lookup with "s1" and
        // "role-1" later reads that stored role back.
        PlatformInterface.setRoleID("role-1");
        PlatformInterface.setRoleName("Hero");
        PlatformInterface.setLevel("3");
        PlatformInterface.setAreaID("s1");
        PlatformInterface.setAreaName("Server 1");

        // setup() takes the Activity through create, start and resume, so the platform's init
        // starts here.
        GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
        waitFor(() -> !server.requests("sdk/init").isEmpty());
        // Runs main-looper tasks due within the next 3.5 s of looper time, so delayed work after
        // init can reach the server before the device-active requests are counted.
        idle(3500);
        print("init: sdk/init answered, device-active requests " + server.requests("stat/deviceActive").size());

        // The int result is not checked; success is seen only as a message recorded by
        // PlatformInterface.
        game.platform.login();
        waitFor(() -> !PlatformInterface.messages.isEmpty());

        // The effect of code 12 is observed only on the server: the test waits for a
        // game/enterGame request and then reads back the stored role.
        game.platform.DealMessage(12, "");
        waitFor(() -> !server.requests("game/enterGame").isEmpty());
        idle(500);
        print("enter game: server holds role " + server.role(saved.userId, "s1", "role-1"));

        game.platform.doSdkPay("role-1", "Gem pack", "60 gems", 1, 0.99f,
                "{\"PlatformID\":\"gems_60\",\"OrderID\":\"game-order-1\"}");
        idle(1000);
        print("pay: requested; Play Billing is unavailable on this host, so no purchase completes");

        game.platform.exitGame();
        idle(500);
        // Takes the most recently shown dialog; the button id is resolved by name at run time, so
        // the test needs no compiled reference to the SDK's resources.
        android.app.Dialog exitDialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        exitDialog.findViewById(app.getResources().getIdentifier("ch_dialog_logout_ok", "id", app.getPackageName()))
                .performClick();
        idle(1000);

        // Feeds a successful result with no data intent straight to the plug-in under the SDK's
        // Instagram share request code.
        game.platform.onActivityResult(RalleRo.REQUEST_SHARE_INSTAGRAM_CODE, Activity.RESULT_OK, null);
        idle(100);
        print("the game heard: " + PlatformInterface.messages);
        server.stop();
    }

    private static void print(String line) {
        System.out.println("[example] " + line);
    }

    /**
     * Advances the paused main looper's clock by millis and runs every task that falls due on the
     * way.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
    }

    /**
     * Polls in real time for up to 15 s, idling the looper every 20 ms so work posted from network
     * threads gets to run. On timeout it returns without an error, so the later prints show how
     * far the session got. The last idle runs anything posted just as the condition turned true.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
