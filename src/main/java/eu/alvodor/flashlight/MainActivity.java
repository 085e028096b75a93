package eu.alvodor.flashlight;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.format.Time;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.List;

public class MainActivity extends Activity
{
	public static final String PREFERENCES_NAME = "FlashlightPreferences";
	/**
	 * Indexed by nightLightColor. The order must match colorItemNames in showNightLightDialog,
	 * because the spinner position is stored as this index.
	 */
	final int[] colorItemCodes = { Color.RED, Color.GREEN, Color.BLUE, Color.CYAN, Color.MAGENTA, Color.YELLOW, 0xFFFFB000, Color.WHITE };
	/**
	 * Minutes, indexed by nightLightDurationMin. The order must match periodMinItemNames. Index 0
	 * means no time limit.
	 */
	final int[] periodMinItemCodes = { 0, 15, 30, 45, 60, 90, 120, 150, 180, 210, 240, 300, 360 };

	RelativeLayout curMainLayout = null;
	ImageButton curFlashButton = null;
	ImageButton curRotateButton = null;
	ImageButton curNightLightButton = null;
	AdView curAdView = null;
	
	boolean flashState = false;
	boolean isScreenFlashExists = false;
	boolean isFlashEnabled = false;
	boolean isScreenEnabled = false;
	/**
	 * Shared by flash screen mode and night light to restore the user's brightness.
	 */
	int lastScreenBrightnessMode = 0;
	int lastScreenBrightnessLevel = 0;
	
	Camera deviceCamera = null;
	Camera.Parameters cameraParameters = null;
	PowerManager powerManager = null;
	PowerManager.WakeLock pmWakeLock = null;
	Window activityWindow = null;
	
	boolean isNightLight = false;
	boolean decreaseIntensity = true; // false = keep initial power, true = decrease from initial power to zero
	int nightLightColor = 1; // 0 = Red, 1 = Green, 2 = Blue, 3 = Cyan, 4 = Magenta, 5 = Yellow, 6 = Gold, 7 = White
	int nightLightDurationMin = 5; // Index in periodMinItemCodes (0 = Never)
	int nightLightInitialPower = 255; // 0..255
	/**
	 * Seconds since the epoch, set when the timer thread starts.
	 */
	long nightLightStartTimeSec = 0; // TimeStamp
	boolean isApplicationRated = false;
	
	final Handler threadHandler = new Handler();
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		
		curMainLayout = (RelativeLayout) findViewById(R.id.mainLayout);
		curFlashButton = (ImageButton) findViewById(R.id.switchButton);
		curRotateButton = (ImageButton) findViewById(R.id.rotateButton);
		curNightLightButton = (ImageButton) findViewById(R.id.nightLightButton);
		curAdView = (AdView) findViewById(R.id.adView);
		
		deviceCamera = getCameraInstance();
		cameraParameters = getCameraParameters();
		powerManager = getPowerManager();
		activityWindow = getActivityWindow();
		
		initFullScreenMode();
		initTranslucentStatus();
		screenHideNavigation();

		// A flash counts as present only if a back camera opened and reported at least one flash
		// mode.
		isScreenFlashExists = deviceCamera != null && cameraParameters != null;

		getApplicationSetup();
		getPreferences();

		// Release the camera opened for the flash check
		cameraParameters = null;
		try { if (deviceCamera != null) deviceCamera.release(); } catch(Exception ex) {}
		deviceCamera = null;

		// Switch flash ON
		onSwitchButtonClicked(null);
		
		addAdView();
	}
	
	@Override
	protected void onPause()
	{
		// Leaving the activity turns the light off, which releases the camera, restores brightness
		// and drops the wake lock. onStop repeats this, and the guards make it a no-op if the
		// light is already off.
		if (flashState) onSwitchButtonClicked(null);
		if (isNightLight) switchNightLightOff();
		super.onPause();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		screenHideNavigation();
	}
	
	@Override
	protected void onStop()
	{
		if (flashState) onSwitchButtonClicked(null);
		if (isNightLight) switchNightLightOff();
		super.onStop();
	}

	@Override
	public void finish()
	{
		// Releases the camera if it is still held.
		super.finish();
		if (deviceCamera != null) // Finish camera
			deviceCamera.release();
	}

	/**
	 * Rotate button clicked
	 */
	public void onRotateButtonClicked(View v)
	{
		// Switch flash OFF (if it is ON)
		if (flashState)
		{
			// Turning the light off first makes flashState false, so refreshFlash below switches
			// it back on with the new mode.
			onSwitchButtonClicked(null);
			
			// Change Flash state
			if (isScreenFlashExists)
			{
				// Cycles flash only -> screen only -> flash and screen -> flash only. A state with
				// neither enabled goes to flash only.
				if (isFlashEnabled && isScreenEnabled)
				{
					isFlashEnabled = true;
					isScreenEnabled = false;
				}
				else if (isFlashEnabled)
				{
					isFlashEnabled = false;
					isScreenEnabled = true;
				}
				else if (isScreenEnabled)
				{
					isFlashEnabled = true;
					isScreenEnabled = true;
				}
				else
				{
					isFlashEnabled = true;
					isScreenEnabled = false;
				}
				refreshFlash();
			}
			else
			// No camera flash, only the screen light
			{
				// Without a camera flash the only possible mode is screen light.
				if (!isScreenEnabled)
				{
					isScreenEnabled = true;
					refreshFlash();
				}
			}
			
			// Save Flash state
			setPreferences();
		}
	}
	
	private void refreshFlash() // Switch OFF and switch ON flash or screen light
	{
		if (flashState) onSwitchButtonClicked(null);
		// flashState is read again after the first toggle, so the light always ends on if any
		// source is enabled.
		if (!flashState) onSwitchButtonClicked(null);
	}

	private void openAppStore()
	{
		// Open the store app, or the store web page if it is not available
		boolean isRated = true;
		String curPackageName = getPackageName();
		Uri uri = Uri.parse("market://details?id=" + curPackageName);
		Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
		try
		{
			startActivity(goToMarket);
		}
		catch (Exception ex)
		{
			try
			{
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + curPackageName)));
			}
			catch (Exception e) { isRated = false; }
		}
		
		// Remember that the application was rated
		if (isRated)
		{
			isApplicationRated = true;
			setApplicationSetup(); // SavePreferences
		}
    }
	
	private void showRateDialog()
	{
        final AlertDialog.Builder rateDialog = new AlertDialog.Builder(this);
        rateDialog.setTitle(R.string.message_rate_applicaton);
        rateDialog.setMessage(R.string.message_rate_application_please);
        
        // Add dialog views
    	View linearlayout = getLayoutInflater().inflate(R.layout.ratingdialog, null);
        rateDialog.setView(linearlayout);
        
        // Add Rate and Not now buttons
        rateDialog.setNegativeButton(R.string.button_Rate, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, final int id)
            {
            	// Open the application page in the store
            	openAppStore();
            	
        		// Close dialog
            	dialog.cancel();
            }
        });
        rateDialog.setPositiveButton(R.string.button_NotNow, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
    			// Close dialog
                dialog.dismiss();
                // Declining the rating goes straight to the night light setup. After rating, later
                // clicks open the setup directly.
                showNightLightDialog();
            }
        });

        // Show new dialog
        rateDialog.create();
        rateDialog.show();
        // Re-applies immersive mode after the dialog is shown.
        screenHideNavigation();
	}

	private void showNightLightDialog()
	{
		// Get colors and period list
		final Resources res = getResources(); 
		final String[] colorItemNames = new String[] {
				res.getString(R.string.color_Red),
				res.getString(R.string.color_Green),
				res.getString(R.string.color_Blue),
				res.getString(R.string.color_Cyan),
				res.getString(R.string.color_Magenta),
				res.getString(R.string.color_Yellow),
				res.getString(R.string.color_Gold),
				res.getString(R.string.color_White)
		};
		final String[] periodMinItemNames = new String[] {
				res.getString(R.string.period_Never),
				res.getString(R.string.period_15min),
				res.getString(R.string.period_30min),
				res.getString(R.string.period_45min),
				res.getString(R.string.period_1hour),
				res.getString(R.string.period_1hour_30min),
				res.getString(R.string.period_2hours),
				res.getString(R.string.period_2hours_30min),
				res.getString(R.string.period_3hours),
				res.getString(R.string.period_3hours_30min),
				res.getString(R.string.period_4hours),
				res.getString(R.string.period_5hours),
				res.getString(R.string.period_6hours)
		};

		// Set dialog layout
		final AlertDialog.Builder nightlightDialog = new AlertDialog.Builder(this);
        nightlightDialog.setTitle(R.string.message_nightlight_setup);
    	View linearlayout = getLayoutInflater().inflate(R.layout.nightlightsetup, null);
    	nightlightDialog.setView(linearlayout);

		// Fill Color list with values from Resources
        ArrayAdapter<String> colorAdapter = new ArrayAdapter<String>(this, R.layout.spinneritem, colorItemNames);
        colorAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        final Spinner edtColorSelect = (Spinner) linearlayout.findViewById(R.id.colorSelect);
        edtColorSelect.setAdapter(colorAdapter);
        // The stored index selects the spinner item, so it must be within the names array.
        edtColorSelect.setSelection(nightLightColor);
		// Fill Period list with values from Resources
        ArrayAdapter<String> periodAdapter = new ArrayAdapter<String>(this, R.layout.spinneritem, periodMinItemNames);
        periodAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        final Spinner edtPeriodSelect = (Spinner) linearlayout.findViewById(R.id.periodSelect);
        edtPeriodSelect.setAdapter(periodAdapter);
        edtPeriodSelect.setSelection(nightLightDurationMin);
        // Set Intensity check
        final CheckBox edtDecreaseIntensity = (CheckBox) linearlayout.findViewById(R.id.edtDecreaseIntensity);
        edtDecreaseIntensity.setChecked(decreaseIntensity);
        
        // Add OK and Cancel buttons
        nightlightDialog.setNegativeButton(R.string.button_OK, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, final int id)
            {
            	// Get values from layout
            	int curSelectedColor = edtColorSelect.getSelectedItemPosition();
            	// A negative position means nothing is selected, so the previous value is kept.
            	if (curSelectedColor >= 0)
            		nightLightColor = curSelectedColor;
            	int curSelectedPeriod = edtPeriodSelect.getSelectedItemPosition();
            	if (curSelectedPeriod >= 0)
            		nightLightDurationMin = curSelectedPeriod;
            	decreaseIntensity = edtDecreaseIntensity.isChecked();
            	setApplicationSetup(); // SavePreferences
            	
        		// Close dialog and make NightLight
            	dialog.dismiss();
            	switchNightLightOn();
            }
        });
        nightlightDialog.setPositiveButton(R.string.button_Cancel, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
            	// Close dialog
                dialog.cancel();
            }
        });

        // Show new dialog
        nightlightDialog.create();
        nightlightDialog.show();
        screenHideNavigation();
	}

	private void switchNightLightOn()
	{
		// On and off both run under the same lock, so they cannot interleave.
		synchronized (threadHandler)
		{
			// Show colored background
			if (!isNightLight)
			{
				// Turn the flash off first so its screen mode puts back the user's brightness.
				// Both modes save into lastScreenBrightnessMode/Level, so otherwise the night
				// light would record 255 as the value to restore.
				if (flashState) onSwitchButtonClicked(null);
			
				// Remember brightness state and set initial power
				try {
					lastScreenBrightnessMode = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE);
					lastScreenBrightnessLevel = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
					Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
					Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, nightLightInitialPower);
					// Night light is marked on only if every settings read and write succeeded. If
					// any of them throws, it stays off and no wake lock or timer is started.
					isNightLight = true;
				} catch(Exception ex) {
					isNightLight = false;
				}
			
				// Set colors
				setFlashButton();
			}
		
			if (isNightLight)
			{
				// Lock all (FULL_WAKE_LOCK | ACQUIRE_CAUSES_WAKEUP | ON_AFTER_RELEASE)
				try {
					if (powerManager != null)
						{ pmWakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "BrightLightTag"); pmWakeLock.acquire(); }
				} catch(Exception ex) {}
			
				// Keep the Display ON by newer way
				try {
					if (activityWindow != null)
						activityWindow.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); // Keep the Display ON
				} catch(Exception ex) {}
			
				// Start NightLight timer
				new Thread(new Runnable() { public void run()
				{
					Time curTime = new Time();
					curTime.setToNow();
					nightLightStartTimeSec = curTime.toMillis(false) / 1000;
					int nightLightCurPower = nightLightInitialPower;
					int nightLightNewPower = nightLightInitialPower;
					// Timer loop
					while (isNightLight)
					{
						try
						{	// If period is defined and time is expired (turn off)
							// Index 0 (Never) means no expiry and no dimming, so the brightness
							// stays at the initial power.
							if (nightLightDurationMin > 0)
							{
						    	curTime.setToNow();
						    	long curTimeSec = curTime.toMillis(false) / 1000;
						    	// Minutes from periodMinItemCodes are turned into seconds to
						    	// compare with the elapsed time.
						    	if ( (curTimeSec - nightLightStartTimeSec) >= (periodMinItemCodes[nightLightDurationMin] * 60) )
						    	{
						    		// Period expired, turn off
									if (isNightLight) { threadHandler.post(new Runnable() { public void run()
									{
										switchNightLightOff();
									}}); }
						    	}
						    	else
							    // If need to decrease intensity, set new brightness
								if (decreaseIntensity && (curTimeSec - nightLightStartTimeSec) > 0)
								{
									// Calculate and show new intensity
									nightLightNewPower = nightLightInitialPower - (int) (nightLightInitialPower * (curTimeSec - nightLightStartTimeSec) / (periodMinItemCodes[nightLightDurationMin] * 60));
									if (nightLightNewPower != nightLightCurPower)
									{
										try { Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, nightLightNewPower); nightLightCurPower = nightLightNewPower; } catch(Exception ex) {}
									}
								}
							}
							// Expiry and brightness are checked once per second. Any exception in
							// the loop is swallowed and the loop keeps running.
							Thread.sleep(1000); // Sleep 1 sec
						} catch(Exception ex) {}
					}
				}}).start();
			}
		}
	}

	private void switchNightLightOff()
	{
		synchronized (threadHandler)
		{
			// Remove background
			if (isNightLight)
			{
				// Resore brightness state
				try {
					Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, lastScreenBrightnessMode);
					Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, lastScreenBrightnessLevel);
				} catch(Exception ex) {}
				isNightLight = false;
	
				// Set colors
				setFlashButton();

				// Release wake lock
				try {
					if (pmWakeLock != null) pmWakeLock.release();
				} catch(Exception ex) {}
				pmWakeLock = null;
				
				// Don't keep Display ON by newer way
				try {
					if (activityWindow != null)
						activityWindow.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); // Clear
				} catch(Exception ex) {}
				
			}
		}
	}
	
	/**
	 * On Night Light button clicked
	 */
	public void onNightLightButtonClicked(View v)
	{
		if (isNightLight)
			switchNightLightOff();
		else
			if (isApplicationRated)
				showNightLightDialog(); // Application is rated, show NightLight
			else
				showRateDialog(); // Application is not rated, show dialog. If user cancelled rate, show NightLight by button click

	}

	
	/**
	 * Switch button clicked
	 */
	public void onSwitchButtonClicked(View v)
	{
		// The night light is turned off first so the user's brightness is back in place before
		// screen mode saves it again.
		if (isNightLight) switchNightLightOff();
		if (isFlashEnabled || isScreenEnabled)
		{
			// Toggle light state
			flashState = !flashState;

			// Change button visibility
			setFlashButton();
			
			// Switch the camera flash
			if (isFlashEnabled)
			{
				try {
					if (!flashState)
					{
						if (cameraParameters != null)
						{
							cameraParameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
							cameraParameters = null;
						}
						if (deviceCamera != null)
						{
							try { deviceCamera.stopPreview(); } catch(Exception ex) {}
							// The camera is released on every switch-off and opened again on the
							// next switch-on.
							deviceCamera.release();
							deviceCamera = null;
						}
					}
					else
					{
						if (deviceCamera == null) deviceCamera = getCameraInstance();
						if (deviceCamera != null)
						{
							if (cameraParameters == null) cameraParameters = getCameraParameters();
							if (cameraParameters != null)
							{
								List<String> curSupportedFlashModes = cameraParameters.getSupportedFlashModes();
								// Torch mode is used when supported; otherwise FLASH_MODE_ON is
								// used.
								if (curSupportedFlashModes != null && curSupportedFlashModes.contains(Camera.Parameters.FLASH_MODE_TORCH))
									cameraParameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
								else
									cameraParameters.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
								deviceCamera.setParameters(cameraParameters);
								try {
									deviceCamera.startPreview();
								} catch(Exception ex) {}
							}
						}
					}
				} catch(Exception ex) {
					isFlashEnabled = false; isScreenEnabled = true;
					// With the flash disabled no switch-off reaches the camera, so it is let go here.
					cameraParameters = null;
					try { if (deviceCamera != null) deviceCamera.release(); } catch(Exception e) {}
					deviceCamera = null;
				}
			}
			
			// Switch Screen-light on
			if (isScreenEnabled)
			{
				if (flashState)
				{
					// Remember brightness state and set maximum
					try {
						// Saves the current brightness before forcing manual mode at 255, so
						// switching off can restore it.
						lastScreenBrightnessMode = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE);
						lastScreenBrightnessLevel = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
						Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
						Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 255);
					} catch(Exception ex) { isScreenEnabled = false; }
				}
				else
				{
					// Resore brightness state
					try {
						Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, lastScreenBrightnessMode);
						Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, lastScreenBrightnessLevel);
					} catch(Exception ex) {}
				}
			}
		}
		// If no light source is enabled, switch off
		if (!isFlashEnabled && !isScreenEnabled)
		{
			flashState = false;
			setFlashButton();
		}
		
		// Lock button lit until click
		if (flashState)
		{
			// Lock all (FULL_WAKE_LOCK | ACQUIRE_CAUSES_WAKEUP | ON_AFTER_RELEASE)
			try {
				if (powerManager != null)
					{ pmWakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "BrightLightTag"); pmWakeLock.acquire(); }
			} catch(Exception ex) {}

			// Keep the Display ON by newer way
			try {
				if (activityWindow != null)
					activityWindow.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); // Keep the Display ON
			} catch(Exception ex) {}
			
		} else {
			// Release lock
			try {
				if (pmWakeLock != null) pmWakeLock.release();
			} catch(Exception ex) {}
			pmWakeLock = null;
			
			// Don't keep Display ON by newer way
			try {
				if (activityWindow != null)
					activityWindow.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); // Clear
			} catch(Exception ex) {}
		}
		
	}
	
	
	public void setFlashButton()
	{
		// Set button color
		if (isNightLight)
		{
			// Set colored background
			curFlashButton.setImageResource(R.drawable.button_invis);
			// nightLightColor must be a valid index, 0..7.
			curFlashButton.setBackgroundColor(colorItemCodes[nightLightColor]);
			curRotateButton.setBackgroundColor(colorItemCodes[nightLightColor]);
			curNightLightButton.setBackgroundColor(colorItemCodes[nightLightColor]);
			curMainLayout.setBackgroundColor(colorItemCodes[nightLightColor]);
			// Hide others
			curRotateButton.setVisibility(View.INVISIBLE);
			curAdView.setVisibility(View.INVISIBLE);
		}
		else
		{
			// Set default parameters
			curFlashButton.setImageResource(flashState ? (isScreenEnabled ? R.drawable.button_invis : R.drawable.button_off) : R.drawable.button_on);
			curFlashButton.setBackgroundResource(flashState && isScreenEnabled ? R.color.appl_light : R.color.appl_background);
			curRotateButton.setBackgroundResource(flashState && isScreenEnabled ? R.color.appl_light : R.color.appl_background);
			curNightLightButton.setBackgroundResource(flashState && isScreenEnabled ? R.color.appl_light : R.color.appl_background);
			curMainLayout.setBackgroundResource(flashState && isScreenEnabled ? R.color.appl_light : R.color.appl_background);
			// Set component visibility
			curRotateButton.setVisibility(isScreenFlashExists && flashState ? View.VISIBLE : View.INVISIBLE);
			curAdView.setVisibility(flashState && isScreenEnabled ? View.INVISIBLE : View.VISIBLE);
		}
		screenHideNavigation();
	}


	/** A safe way to get an instance of the back-facing Camera object. */
	public Camera getCameraInstance()
	{
		Camera curCamera = null;
		try
		{
			// Select back camera
            Camera.CameraInfo cinfo = new Camera.CameraInfo();
            // Uses the first back-facing camera that opens. Returns null if there is none or none
            // opens.
            for (int i = 0; i < Camera.getNumberOfCameras(); i++)
            {
	            Camera.getCameraInfo(i, cinfo);
	            if (cinfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
	                try {
	                    curCamera = Camera.open(i);
	                    if (curCamera != null) break;
	                } catch (Exception e) { curCamera = null; }
	            }
            }
		} catch (Exception ex) { curCamera = null; }
		return curCamera;
	}
	
	private Camera.Parameters getCameraParameters()
	{
		Camera.Parameters curCameraParameters = null;
		if (deviceCamera != null)
		{
			try
			{
				curCameraParameters = deviceCamera.getParameters();
				List<String> curSupportedFlashModes = curCameraParameters.getSupportedFlashModes();
				// A null or empty list of modes is treated as no flash.
				if (curSupportedFlashModes == null || curSupportedFlashModes.isEmpty()) curCameraParameters = null; // No flash modes supported
			} catch (Exception ex) { curCameraParameters = null; }
		}
		return curCameraParameters;
	}

	private PowerManager getPowerManager()
	{
		PowerManager curPowerManager = null;
		try {
		    curPowerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		} catch (Exception ex) {}
		return curPowerManager;
	}
	
	private Window getActivityWindow()
	{
		Window curWindow = null;
		try {
		    curWindow = getWindow();
		} catch (Exception ex) {}
		return curWindow;
	}
	
	private void initFullScreenMode()
	{
		try {
			if (activityWindow != null)
				activityWindow.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN); // Set full-screen mode
		} catch (Exception ex) {}
	}
	
	@TargetApi(Build.VERSION_CODES.KITKAT)
	private void initTranslucentStatus()
	{
		try {
			// From KitKat on, a translucent status bar replaces full-screen mode.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && activityWindow != null)
			{
				// Unset Full screen mode -- set Translucent mode
				activityWindow.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN); // Unset Full screen mode
				activityWindow.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS); // Set Translucent mode
			}
		} catch (Exception ex) {}
	}
	
	
	@TargetApi(Build.VERSION_CODES.KITKAT)
	private void screenHideNavigation()
	{
		try {
			// Re-applied after dialogs and button updates so the navigation bar stays hidden.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
				// Works only on API >= 19
				curMainLayout.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
		} catch (Exception ex) {}
	}

	
	/**
	 * Read application preferences
	 */
	private void getApplicationSetup()
	{
	    // Initialize or read application setup
		SharedPreferences curPreferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		// Prefs: rated
		isApplicationRated = curPreferences.getBoolean("isApplicationRated", false);
		// Prefs (Night light): intensity,color,duration,
		decreaseIntensity = curPreferences.getBoolean("decreaseIntensity", true); // false = keep initial power, true = decrease from initial power to zero
		nightLightColor = curPreferences.getInt("nightLightColor", 1); // Index in colorItemCodes
		nightLightDurationMin = curPreferences.getInt("nightLightDurationMin", 5); // Index in periodMinItemCodes (0 = Never)
	}

	private void setApplicationSetup()
	{
	    // Save application setup
	    SharedPreferences curPreferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		SharedPreferences.Editor curEditor = curPreferences.edit();
		// General setup
		curEditor.putBoolean("isApplicationRated", isApplicationRated);
		// Night light
		curEditor.putBoolean("decreaseIntensity", decreaseIntensity);
		curEditor.putInt("nightLightColor", nightLightColor);
		curEditor.putInt("nightLightDurationMin", nightLightDurationMin);

		// Writes synchronously before returning.
		curEditor.commit();
	}

	private void getPreferences()
	{
	    // Initialize or read preferences
		SharedPreferences curPreferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		// Flash or Screen state
		isFlashEnabled = isScreenFlashExists ? curPreferences.getBoolean("isFlashEnabled", true) : false; // Camera flash only if it exists
		// At least one light source is always enabled after loading.
		isScreenEnabled = isFlashEnabled ? curPreferences.getBoolean("isScreenEnabled", false) : true; // Without camera flash, use the screen light
		
		// Fix preferences
		setPreferences();
	}

	
	private void setPreferences()
	{
	    // Save preferences
	    SharedPreferences curPreferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		SharedPreferences.Editor curEditor = curPreferences.edit();
		// Flash state
		curEditor.putBoolean("isFlashEnabled", isFlashEnabled);
		curEditor.putBoolean("isScreenEnabled", isScreenEnabled);

		curEditor.commit();
	}

	private void addAdView()
	{
		try {

		    // Get AdView
		    AdView adFragment = (AdView) findViewById(R.id.adView);
	
		    // Create an ad request.
		    AdRequest.Builder adBuilder = new AdRequest.Builder();
	
		    // Register the test device, if one is configured
		    if (!getResources().getString(R.string.ad_test_device_id).isEmpty())
		    	adBuilder.addTestDevice(getResources().getString(R.string.ad_test_device_id));
	
		    AdRequest adRequest = adBuilder.build();
	
		    // Start loading the ad in the background.
		    adFragment.loadAd(adRequest);
		    
		} catch (Exception ex) {}

	}
}
