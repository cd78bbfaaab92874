// Stand-in for the game's platform layer interface com.galrodex.platform.IThirdPlatform, which the
// game's own platform code ships; here only the methods ThirdPlatform implements.
package com.galrodex.platform;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

public interface IThirdPlatform {

    void onPause();

    void onResume();

    void onStop();

    void onStart();

    void initThirdSdk();

    String getChannelName();

    boolean supportSwitchAccount();

    void onDestroy();

    void onConfigurationChanged(Configuration configuration);

    void GameToPlatformLogout();

    void preventIndulge();

    void reqSpringGameFBAct(int mbShow_FaceBook, boolean isFreeCaptcha);

    boolean quickLogin();

    void attachBaseContext(Context baseContext);

    void onNewIntent(Intent intent);

    void onBackPressed();

    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);

    void initWithInstance(Activity instance, Bundle savedInstanceState);

    int login();

    void doSdkPay(String roleId, String productName, String desc, int money, float pcoins, String extraData);

    void onActivityResult(int requestCode, int resultCode, Intent intent);

    int exitGame();

    void onSaveInstanceState(Bundle outState);

    String getSdkCountryInfo();

    void DealMessage(int code, String body);
}
