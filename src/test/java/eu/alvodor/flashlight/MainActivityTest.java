package eu.alvodor.flashlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.WindowManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
	static final int USER_MODE = Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC;
	static final int USER_LEVEL = 100;

	Context context;
	ContentResolver resolver;

	@Before
	public void setUpPhone()
	{
		context = RuntimeEnvironment.getApplication();
		resolver = context.getContentResolver();
		Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE, USER_MODE);
		Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS, USER_LEVEL);
		ShadowCamera.clearCameraInfo();
	}

	/** Adds camera 0 facing the given way; with flash modes given, they replace Robolectric's. */
	static Camera.Parameters addCamera(int facing, String... flashModes)
	{
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = facing;
		ShadowCamera.addCameraInfo(0, info);
		Camera camera = Camera.open(0);
		Camera.Parameters parameters = camera.getParameters();
		if (flashModes.length > 0) shadowOf(parameters).setSupportedFlashModes(flashModes);
		camera.release();
		return parameters;
	}

	/** Starts the app as its launcher does. This is the README's start command. */
	@Test
	public void startsFromLauncherWithTheLightOn() throws Exception
	{
		Camera.Parameters flash = addCamera(Camera.CameraInfo.CAMERA_FACING_BACK, "off", "on", "torch");
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());

		MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();

		assertEquals(Camera.Parameters.FLASH_MODE_TORCH, flash.getFlashMode());
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
	}
}
