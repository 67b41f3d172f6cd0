package com.zalvira.wearei3.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;

import androidx.appcompat.app.AppCompatActivity;

import com.zalvira.wearei3.R;

/**
 * Splash screen that opens RTPIActivity 3 seconds after resuming, and finishes when that activity
 * returns.
 */
public class StartActivity extends AppCompatActivity {
  private Handler splashHandler = new SplashHandler();

  private void handleOnBackButton() {
    finish();
  }

  /**
   * Any result, whatever its request code, ends the splash, so leaving the main screen also leaves
   * this one.
   */
  protected void onActivityResult(int paramInt1, int paramInt2, Intent paramIntent) {
    finish();
  }

  public void onCreate(Bundle paramBundle) {
    super.onCreate(paramBundle);
    // 1 is Window.FEATURE_NO_TITLE, and it must precede setContentView.
    requestWindowFeature(1);
    setContentView(R.layout.main);
  }

  public boolean onKeyDown(int paramInt, KeyEvent paramKeyEvent) {
    // 4 is KEYCODE_BACK and 3 is KEYCODE_HOME.
    if ((paramInt == 4) || (paramInt == 3))
    {
      handleOnBackButton();
      return true;
    }
    return super.onKeyDown(paramInt, paramKeyEvent);
  }

  protected void onResume() {
    super.onResume();
    Message localMessage = new Message();
    localMessage.what = 0;
    // Queued on every resume and removed on pause, so only a splash still showing launches.
    splashHandler.sendMessageDelayed(localMessage, 3000L);
  }

  protected void onPause() {
    super.onPause();
    splashHandler.removeMessages(0);
  }

  class SplashHandler extends Handler {
    SplashHandler() {
    }

    public void handleMessage(Message paramMessage) {
      // The message code is read but not used.
      int i = paramMessage.what;
      super.handleMessage(paramMessage);
      Intent localIntent = new Intent(StartActivity.this.getApplicationContext(), RTPIActivity.class);
      StartActivity.this.startActivityForResult(localIntent, 9999);
    }
  }
}
