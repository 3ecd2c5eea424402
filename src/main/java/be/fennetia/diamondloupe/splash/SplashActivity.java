package be.fennetia.diamondloupe.splash;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import be.fennetia.diamondloupe.LoginActivity;
import be.fennetia.diamondloupe.MainActivity;
import be.fennetia.diamondloupe.R;
import be.fennetia.diamondloupe.util.SharedPreferencesController;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

public class SplashActivity extends Activity {

	private final long SPLASH_DELAY = 2000;
	private Timer timer;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Fabric.with(this, new Crashlytics());
		setContentView(R.layout.activity_splash);
		
		// after a couple of seconds we will switch to the MainActivity or LoginActivity
		TimerTask startTask = new TimerTask() {
			@Override
			public void run() {
				// close the splashActivity
				SplashActivity.this.finish();

				//TODO: remove test date
				Calendar testDate = Calendar.getInstance();
				testDate.set(2015, 3, 29);
				Calendar currentDate = Calendar.getInstance();
				boolean testDateBeforeCurrentDate = testDate.before(currentDate);

				Intent intent = null;
				// show login or main activity depending on login status
				// or show main activity when deadline date has passed
				if (isUserLoggedIn() || testDateBeforeCurrentDate) {
					intent = new Intent(getApplicationContext(), MainActivity.class);
				} else {
					intent = new Intent(getApplicationContext(), LoginActivity.class);
				}
				startActivity(intent);
			}
		};
		// run the task after SPLASH_DELAY milliseconds, unless the splash is left before
		timer = new Timer();
		timer.schedule(startTask, SPLASH_DELAY);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		timer.cancel();
	}
	
	private boolean isUserLoggedIn() {
		return SharedPreferencesController.isLoggedIn(this);
	}
}
