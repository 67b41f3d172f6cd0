/*
 * Splash screen that shows the main layout and, after ZalviRaHelper.SPLASHTIME, launches
 * RTPIActivity for result. When that activity returns, this one finishes, so the splash is not
 * shown again. Back or Home finishes at once, and pausing cancels a pending launch.
 */
package com.zalvira.wearei3.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Window;

import androidx.appcompat.app.AppCompatActivity;

import com.zalvira.wearei3.R;
import com.zalvira.wearei3.ZalviRaHelper;

public class StartActivity extends AppCompatActivity {
  /**
   * Created with the activity, so it posts to the main thread's looper.
   */
  private Handler splashHandler = new SplashHandler();

  private void handleOnBackButton() {
    finish();
  }

  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Any result, including a cancel, finishes the splash.
    finish();
  }

  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Must precede setContentView.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.main);
  }

  public boolean onKeyDown(int keyCode, KeyEvent event) {
    if ((keyCode == KeyEvent.KEYCODE_BACK) || (keyCode == KeyEvent.KEYCODE_HOME))
    {
      handleOnBackButton();
      return true;
    }
    return super.onKeyDown(keyCode, event);
  }

  protected void onResume() {
    super.onResume();
    Message msg = new Message();
    // what 0 is the code onPause uses to remove this message.
    msg.what = 0;
    // Queued on every resume and removed on pause, so only a splash still showing launches.
    splashHandler.sendMessageDelayed(msg, ZalviRaHelper.SPLASHTIME);
  }

  protected void onPause() {
    super.onPause();
    // Leaving before the delay ends removes the queued launch.
    splashHandler.removeMessages(0);
  }

  class SplashHandler extends Handler {
    SplashHandler() {
    }

    public void handleMessage(Message msg) {
      super.handleMessage(msg);
      Intent intent = new Intent(StartActivity.this.getApplicationContext(), RTPIActivity.class);
      // The request code is not checked in onActivityResult, which finishes on any result.
      StartActivity.this.startActivityForResult(intent, 9999);
    }
  }
}
