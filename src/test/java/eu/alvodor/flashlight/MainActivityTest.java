/*
 * Robolectric tests that drive MainActivity through its lifecycle, its buttons and its dialogs.
 * They check the effects from outside: the flash mode on a shadow camera's parameters, the system
 * screen brightness settings, the latest wake lock, the keep-screen-on window flag, the layout
 * background and the saved preferences. Each test starts from a phone with automatic brightness at
 * level 100, no cameras and a set clock. The night light tests run the activity's timer thread in
 * real time, advance the shadow clock, and idle the main looper so that whatever the thread posts
 * actually runs.
 */
package eu.alvodor.flashlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.Spinner;

import com.google.android.gms.ads.AdView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
	/**
	 * Short names for the platform constants that the assertions compare against.
	 */
	static final int BACK = Camera.CameraInfo.CAMERA_FACING_BACK;
	static final int MANUAL = Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL;
	/**
	 * The user's own brightness setup is automatic mode, so a return to USER_MODE and USER_LEVEL
	 * shows that the app restored it rather than leaving its own manual setting.
	 */
	static final int USER_MODE = Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC;
	static final int USER_LEVEL = 100;
	static final String OFF = Camera.Parameters.FLASH_MODE_OFF;
	static final String TORCH = Camera.Parameters.FLASH_MODE_TORCH;

	Context context;
	ContentResolver resolver;

	@Before
	public void setUpPhone()
	{
		context = RuntimeEnvironment.getApplication();
		resolver = context.getContentResolver();
		Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE, USER_MODE);
		Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS, USER_LEVEL);
		// Cameras registered by an earlier test are cleared, so a test without addCamera runs with
		// no camera, which means screen light only.
		ShadowCamera.clearCameraInfo();
		SystemClock.setCurrentTimeMillis(1_800_000_000_000L); // a phone's clock shows a date
	}

	/** Adds camera 0 facing the given way, offering the given flash modes. */
	static Camera.Parameters addCamera(int facing, String... flashModes)
	{
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = facing;
		// The info is always registered under id 0, so a second call replaces the first camera's
		// info instead of adding a camera.
		ShadowCamera.addCameraInfo(0, info);
		Camera camera = Camera.open(0);
		Camera.Parameters parameters = camera.getParameters();
		// With no flash modes given, the camera reports an empty set, which the tests treat as a
		// camera without a usable flash.
		shadowOf(parameters).setSupportedFlashModes(flashModes);
		camera.release();
		// Tests read the flash mode from these returned parameters after the activity has run.
		return parameters;
	}

	static ActivityController<MainActivity> launch()
	{
		// setup() runs create, start and resume, so the activity is resumed and its light is
		// already on when this returns.
		return Robolectric.buildActivity(MainActivity.class).setup();
	}

	SharedPreferences preferences()
	{
		return context.getSharedPreferences(MainActivity.PREFERENCES_NAME, Context.MODE_PRIVATE);
	}

	void assertBrightness(int mode, int level) throws Exception
	{
		assertEquals(mode, Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE));
		assertEquals(level, Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS));
	}

	static void click(MainActivity activity, int id)
	{
		activity.findViewById(id).performClick();
		// Idling runs any work the click posted to the main looper before the test asserts.
		ShadowLooper.idleMainLooper();
	}

	static void press(int button)
	{
		// Always presses a button on the most recently shown dialog, so it must be called right
		// after the dialog in question appears.
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		ShadowLooper.idleMainLooper();
	}

	static int imageOf(MainActivity activity, int id)
	{
		// Gives the resource id the button's drawable was created from, which can then be compared
		// with R.drawable ids.
		return shadowOf(((ImageButton) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	static int backgroundOf(MainActivity activity)
	{
		// Assumes the background is a ColorDrawable and throws ClassCastException otherwise.
		return ((ColorDrawable) activity.findViewById(R.id.mainLayout).getBackground()).getColor();
	}

	static boolean keepsScreenOn(MainActivity activity)
	{
		return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
	}

	static boolean wakeLockHeld()
	{
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		// No wake lock created yet yields null, and that counts as not held.
		return lock != null && lock.isHeld();
	}

	/** Chooses in the night light setup dialog shown and presses OK. */
	static void startNightLight(int color, int period, boolean dimming)
	{
		AlertDialog setup = ShadowAlertDialog.getLatestAlertDialog();
		((Spinner) setup.findViewById(R.id.colorSelect)).setSelection(color);
		((Spinner) setup.findViewById(R.id.periodSelect)).setSelection(period);
		((CheckBox) setup.findViewById(R.id.edtDecreaseIntensity)).setChecked(dimming);
		// In the setup dialog OK is the negative button. The positive button is Cancel there, and
		// in the rate dialog it is "Not now".
		press(DialogInterface.BUTTON_NEGATIVE);
	}

	/** The night light's timer thread works in real time: waits for it, running what it posts. */
	static void waitFor(BooleanSupplier condition) throws Exception
	{
		// Polls every 50 ms for up to 10 seconds of real time. Each round idles the main looper,
		// so posts from the timer thread run between checks.
		for (long end = System.nanoTime() + 10_000_000_000L; !condition.getAsBoolean(); Thread.sleep(50))
		{
			assertTrue("timed out", System.nanoTime() < end);
			ShadowLooper.idleMainLooper();
		}
	}

	int level()
	{
		// -1 is returned when the setting is missing or can't be read as an integer.
		return Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS, -1);
	}

	/** Starts the app as its launcher does. This is the README's start command. */
	@Test
	public void startsFromLauncherWithTheLightOn()
	{
		Camera.Parameters flash = addCamera(BACK, "off", "on", "torch");
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());

		// Built from the launcher's intent instead of a bare one, so the resolved entry point is
		// what gets exercised.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();

		assertEquals(TORCH, flash.getFlashMode());
		assertTrue(wakeLockHeld());
		assertTrue(keepsScreenOn(activity));
	}

	@Test
	public void switchButtonTurnsTheLightOffAndOn() throws Exception
	{
		Camera.Parameters flash = addCamera(BACK, "off", "torch");
		// The test comment gives this stored mode as flash and screen, so both the torch and full
		// brightness are expected at start.
		preferences().edit().putBoolean("isScreenEnabled", true).commit(); // flash and screen
		MainActivity activity = launch().get();
		// Read before the click, so the released camera can still be checked afterwards.
		Camera camera = activity.deviceCamera;
		assertEquals(TORCH, flash.getFlashMode());
		assertBrightness(MANUAL, 255);

		click(activity, R.id.switchButton);
		assertEquals(OFF, flash.getFlashMode());
		assertTrue(shadowOf(camera).isReleased());
		assertBrightness(USER_MODE, USER_LEVEL);
		assertFalse(wakeLockHeld());
		assertEquals(R.drawable.button_on, imageOf(activity, R.id.switchButton));

		click(activity, R.id.switchButton);
		assertEquals(TORCH, flash.getFlashMode());
		assertBrightness(MANUAL, 255);
		assertEquals(R.drawable.button_invis, imageOf(activity, R.id.switchButton));
	}

	@Test
	public void rotateButtonCyclesTheModesAndKeepsTheChoice() throws Exception
	{
		Camera.Parameters flash = addCamera(BACK, "off", "torch");
		ActivityController<MainActivity> first = launch();
		MainActivity activity = first.get();
		// The rotate button is shown only while a flash camera is present and the light is on.
		// After switching off it becomes invisible.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.rotateButton).getVisibility());
		assertEquals(R.drawable.button_off, imageOf(activity, R.id.switchButton));

		click(activity, R.id.rotateButton); // screen
		assertEquals(OFF, flash.getFlashMode());
		assertBrightness(MANUAL, 255);
		click(activity, R.id.rotateButton); // flash and screen
		assertEquals(TORCH, flash.getFlashMode());
		assertBrightness(MANUAL, 255);
		click(activity, R.id.rotateButton); // flash
		assertEquals(TORCH, flash.getFlashMode());
		assertBrightness(USER_MODE, USER_LEVEL);
		click(activity, R.id.rotateButton); // screen, kept for the next start
		// The first activity is torn down, so the second launch has to take the screen mode from
		// the saved preferences.
		first.pause().stop().destroy();

		activity = launch().get();
		assertEquals(OFF, flash.getFlashMode());
		assertBrightness(MANUAL, 255);
		click(activity, R.id.switchButton);
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.rotateButton).getVisibility());
	}

	@Test
	public void nightLightDimsAndEndsByItself() throws Exception
	{
		MainActivity activity = launch().get();
		click(activity, R.id.nightLightButton);
		// Not rated yet, so the first dialog is the rate prompt, which lacks the setup spinner.
		// "Not now" then leads on to the setup dialog.
		assertNull(ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.colorSelect));
		press(DialogInterface.BUTTON_POSITIVE); // Not now
		startNightLight(2, 1, true); // blue, 15 minutes, dimming
		assertEquals(Color.BLUE, backgroundOf(activity));
		assertBrightness(MANUAL, 255);
		assertTrue(wakeLockHeld());

		// Waits until the thread has recorded its start, so that the clock advances are counted
		// from that start.
		waitFor(() -> activity.nightLightStartTimeSec != 0);
		ShadowSystemClock.advanceBy(Duration.ofMinutes(5));
		// The expected 170 equals 255 × 10/15, the share of the 15-minute period left after 5
		// minutes.
		waitFor(() -> level() == 170);
		ShadowSystemClock.advanceBy(Duration.ofMinutes(10));
		// After the full 15 minutes the night light ends on its own. It hands brightness back to
		// the user's settings, releases the wake lock and shows the "on" button again.
		waitFor(() -> level() == USER_LEVEL);
		assertBrightness(USER_MODE, USER_LEVEL);
		assertFalse(wakeLockHeld());
		assertEquals(R.drawable.button_on, imageOf(activity, R.id.switchButton));
	}

	@Test
	public void rateOpensTheStorePageAndIsRemembered()
	{
		MainActivity activity = launch().get();
		click(activity, R.id.nightLightButton);
		// The negative button of the rate prompt is "Rate". It starts a view intent on the store's
		// details page for this package.
		press(DialogInterface.BUTTON_NEGATIVE); // Rate

		Intent store = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=eu.alvodor.flashlight", store.getDataString());
		click(activity, R.id.nightLightButton);
		// Once rated, the next press opens the setup dialog directly.
		assertNotNull(ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.colorSelect));
	}

	@Test
	public void leavingTurnsTheLightAndTheNightLightOff() throws Exception
	{
		Camera.Parameters flash = addCamera(BACK, "off", "torch");
		// Marked as rated, so the night light button goes straight to the setup dialog.
		preferences().edit().putBoolean("isApplicationRated", true).commit();
		ActivityController<MainActivity> controller = launch();
		controller.pause();
		assertEquals(OFF, flash.getFlashMode());
		// Pausing both turns the torch off and drops the activity's camera reference.
		assertNull(controller.get().deviceCamera);
		assertFalse(wakeLockHeld());

		controller.resume();
		click(controller.get(), R.id.nightLightButton);
		startNightLight(0, 0, false);
		assertBrightness(MANUAL, 255);
		// Stopping during a night light also restores brightness, the wake lock and the screen-on
		// flag.
		controller.pause().stop();
		assertBrightness(USER_MODE, USER_LEVEL);
		assertFalse(wakeLockHeld());
		assertFalse(keepsScreenOn(controller.get()));
	}

	@Test
	public void adBannerIsRequestedAndHidesWhileTheScreenIsLit()
	{
		// With no camera registered the screen is the light, and the banner stays hidden until the
		// light is switched off.
		MainActivity activity = launch().get(); // no camera: the screen is lit
		AdView banner = activity.findViewById(R.id.adView);
		assertTrue(banner.isLoading());
		assertEquals(View.INVISIBLE, banner.getVisibility());
		click(activity, R.id.switchButton);
		assertEquals(View.VISIBLE, banner.getVisibility());
	}

	@Test
	public void withoutAFlashModeOnlyTheScreenLights() throws Exception
	{
		Camera.Parameters flash = addCamera(BACK, "auto", "on", "off"); // no torch
		launch();
		// Without "torch" among the modes, the expected mode is "on" instead.
		assertEquals(Camera.Parameters.FLASH_MODE_ON, flash.getFlashMode());

		// Camera 0 is registered again with no flash modes, which leaves only the white screen and
		// no rotate button.
		addCamera(BACK); // no flash mode
		MainActivity activity = launch().get();
		assertBrightness(MANUAL, 255);
		assertEquals(Color.WHITE, backgroundOf(activity));
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.rotateButton).getVisibility());

		ShadowCamera.clearCameraInfo();
		// A torch on a front-facing camera still counts as no flash.
		addCamera(Camera.CameraInfo.CAMERA_FACING_FRONT, "off", "torch");
		activity = launch().get();
		assertBrightness(MANUAL, 255);
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.rotateButton).getVisibility());
	}

	/** A camera whose driver refuses the flash parameters, as some phones' do. */
	@Implements(Camera.class)
	public static class RefusingCamera extends ShadowCamera
	{
		/**
		 * Holds the shadow whose setParameters was called, so the test can check that this camera
		 * was released.
		 */
		static RefusingCamera refused;

		@Implementation
		@Override
		protected void setParameters(Camera.Parameters parameters)
		{
			refused = this;
			throw new RuntimeException("setParameters failed");
		}
	}

	@Test
	@Config(shadows = RefusingCamera.class)
	public void aFlashThatRefusesItsParametersLetsTheCameraGoAndLightsTheScreen() throws Exception
	{
		addCamera(BACK, "off", "torch");
		launch();
		// A non-null value here also proves that setParameters was reached.
		assertTrue(RefusingCamera.refused.isReleased());
		assertBrightness(MANUAL, 255);
	}

	@Test
	public void periodNeverNeitherDimsNorEnds() throws Exception
	{
		preferences().edit().putBoolean("isApplicationRated", true).commit();
		MainActivity activity = launch().get();
		click(activity, R.id.nightLightButton);
		startNightLight(0, 0, true); // red, never
		waitFor(() -> activity.nightLightStartTimeSec != 0);
		ShadowSystemClock.advanceBy(Duration.ofHours(8));
		// Gives the real-time timer thread a chance to act on the 8 hours. With period "never",
		// brightness and color must stay unchanged.
		Thread.sleep(1500);
		ShadowLooper.idleMainLooper();
		assertBrightness(MANUAL, 255);
		assertEquals(Color.RED, backgroundOf(activity));

		// Pressing the night light button while one is running ends it and restores the default
		// background.
		click(activity, R.id.nightLightButton);
		assertBrightness(USER_MODE, USER_LEVEL);
		assertEquals(context.getColor(R.color.appl_background), backgroundOf(activity));
	}

	@Test
	public void withoutDimmingThePowerStaysUntilTheEnd() throws Exception
	{
		preferences().edit().putBoolean("isApplicationRated", true).commit();
		MainActivity activity = launch().get();
		click(activity, R.id.nightLightButton);
		startNightLight(1, 1, false); // green, 15 minutes
		waitFor(() -> activity.nightLightStartTimeSec != 0);
		ShadowSystemClock.advanceBy(Duration.ofMinutes(10));
		// Ten of the 15 minutes without dimming leave full brightness, and the level only returns
		// at the end.
		Thread.sleep(1500);
		assertBrightness(MANUAL, 255);
		ShadowSystemClock.advanceBy(Duration.ofMinutes(5));
		waitFor(() -> level() == USER_LEVEL);
	}

	@Test
	public void unreadableBrightnessLeavesTheLightsOff() throws Exception
	{
		// Stored as null, so reading the brightness as an integer fails.
		Settings.System.putString(resolver, Settings.System.SCREEN_BRIGHTNESS, null);
		preferences().edit().putBoolean("isApplicationRated", true).commit();
		MainActivity activity = launch().get(); // no camera: screen light only
		// Unreadable brightness leaves the light off: the "on" button is shown, with no wake lock
		// and no keep-screen-on flag.
		assertEquals(R.drawable.button_on, imageOf(activity, R.id.switchButton));
		assertFalse(wakeLockHeld());
		assertFalse(keepsScreenOn(activity));

		click(activity, R.id.nightLightButton);
		startNightLight(2, 1, true);
		// Even a night light setup doesn't change the background or take a wake lock in this
		// state.
		assertEquals(context.getColor(R.color.appl_background), backgroundOf(activity));
		assertFalse(wakeLockHeld());
	}

	@Test
	public void setupIsReadBackAtTheNextStartAndCancelChangesNothing() throws Exception
	{
		preferences().edit().putBoolean("isApplicationRated", true).commit();
		ActivityController<MainActivity> first = launch();
		click(first.get(), R.id.nightLightButton);
		startNightLight(4, 2, false); // magenta, 30 minutes
		click(first.get(), R.id.nightLightButton); // ends it
		click(first.get(), R.id.nightLightButton);
		((Spinner) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.colorSelect)).setSelection(6);
		press(DialogInterface.BUTTON_POSITIVE); // Cancel
		assertEquals(context.getColor(R.color.appl_background), backgroundOf(first.get()));
		first.pause().stop().destroy();

		MainActivity activity = launch().get();
		click(activity, R.id.nightLightButton);
		AlertDialog setup = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(4, ((Spinner) setup.findViewById(R.id.colorSelect)).getSelectedItemPosition());
		assertEquals(2, ((Spinner) setup.findViewById(R.id.periodSelect)).getSelectedItemPosition());
		assertFalse(((CheckBox) setup.findViewById(R.id.edtDecreaseIntensity)).isChecked());
	}

	@Test
	public void rateFallsBackToTheWebPageAndStaysUnratedWhenNeitherOpens()
	{
		// From here, starting an activity that no activity resolves fails, so neither the store
		// nor the web page opens yet.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		MainActivity activity = launch().get();
		click(activity, R.id.nightLightButton);
		press(DialogInterface.BUTTON_NEGATIVE); // Rate, with no store and no browser
		// A rate attempt that failed leaves the app unrated.
		assertFalse(preferences().getBoolean("isApplicationRated", false));

		Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=eu.alvodor.flashlight"));
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new ActivityInfo();
		browser.activityInfo.packageName = "browser";
		browser.activityInfo.name = "Browser";
		// Only the http details page resolves, to a registered browser, so Rate falls back to it
		// and is then remembered.
		shadowOf(context.getPackageManager()).addResolveInfoForIntent(web, browser);
		click(activity, R.id.nightLightButton);
		// Still unrated, so the rate prompt appears again instead of the setup dialog.
		assertNull(ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.colorSelect));
		press(DialogInterface.BUTTON_NEGATIVE); // Rate
		assertEquals(web.getData(), shadowOf(activity).getNextStartedActivity().getData());
		assertTrue(preferences().getBoolean("isApplicationRated", false));
	}
}
