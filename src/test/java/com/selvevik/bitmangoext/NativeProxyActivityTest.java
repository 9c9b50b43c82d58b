package com.selvevik.bitmangoext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class NativeProxyActivityTest {
	/**
	 * Each listener callback as its name plus its arguments, in call order.
	 */
	private final List<String> calls = new ArrayList<>();

	@Before
	public void listen() {
		bitmangoext.niListener = (NativeInterfaceListener) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { NativeInterfaceListener.class }, (proxy, method, args) -> {
					// Callbacks without arguments, such as takePhotoCanceled, are recorded by name
					// alone.
					calls.add(method.getName() + (args == null ? "" : Arrays.toString(args)));
					return null;
				});
	}

	private static Intent request(String type) {
		return new Intent(RuntimeEnvironment.getApplication(), NativeProxyActivity.class).putExtra("type", type);
	}

	private static ActivityController<NativeProxyActivity> start(Intent request) {
		return Robolectric.buildActivity(NativeProxyActivity.class, request).setup();
	}

	private static void writeJpeg(File file, int width, int height, int orientation) throws Exception {
		try (FileOutputStream out = new FileOutputStream(file)) {
			// A blank bitmap is enough, since only the size and the EXIF tag matter.
			Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		ExifInterface exif = new ExifInterface(file.getPath());
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
		exif.saveAttributes();
	}

	private static String size(String path) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Reads only the dimensions, without decoding the pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		return options.outWidth + "x" + options.outHeight;
	}

	/** Takes a 400x300 photo with the given EXIF orientation and returns what the listener heard. */
	private String takePhoto(int width, int height, int orientation, int resultCode) throws Exception {
		ShadowActivity proxy = shadowOf(start(request("camera").putExtra("width", width).putExtra("height", height).putExtra("fileName", "photo")).get());
		Intent camera = proxy.getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// The test writes the photo where the camera intent's EXTRA_OUTPUT points, before
		// returning the result.
		File photo = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		writeJpeg(photo, 400, 300, orientation);
		proxy.receiveResult(camera, resultCode, null);
		// Takes the first callback, since one photo should produce exactly one.
		return calls.remove(0);
	}

	@Test
	public void cameraPhotoIsCroppedToTheRequestedSizeOrCanceled() throws Exception {
		String path = takePhoto(200, 150, ExifInterface.ORIENTATION_NORMAL, Activity.RESULT_OK);
		// 19 is the length of "takePhotoSucceeded[", so what follows, up to the closing "]", is
		// the path.
		assertEquals("takePhotoSucceeded[", path.substring(0, 19));
		// The 400x300 photo comes back at the requested 200x150.
		assertEquals("200x150", size(path.substring(19, path.length() - 1)));

		assertEquals("takePhotoCanceled", takePhoto(200, 150, ExifInterface.ORIENTATION_NORMAL, Activity.RESULT_CANCELED));
	}

	@Test
	public void photoTurnedByExifComesBackRotated() throws Exception {
		String path = takePhoto(300, 400, ExifInterface.ORIENTATION_ROTATE_90, Activity.RESULT_OK);
		// With ROTATE_90 the 400x300 photo comes back as 300x400, matching the request.
		assertEquals("300x400", size(path.substring(19, path.length() - 1)));
	}

	@Test
	public void photoIsStillCroppedWhenTheProcessWasKilledWhileTheCameraWasOpen() throws Exception {
		Intent camera = request("camera").putExtra("width", 200).putExtra("height", 150).putExtra("fileName", "photo");
		ActivityController<NativeProxyActivity> before = start(camera);
		Intent capture = shadowOf(before.get()).getNextStartedActivity();
		Bundle saved = new Bundle();
		// Save the state while the camera is open, as Android does before it kills the process.
		before.pause().stop().saveInstanceState(saved);
		// Reset every static field to 0 or null, so only the saved Bundle can carry the request
		// over.
		for (Field field : NativeProxyActivity.class.getDeclaredFields()) {
			if (Modifier.isStatic(field.getModifiers())) {
				field.setAccessible(true);
				field.set(null, field.getType() == int.class ? (Object) 0 : null);
			}
		}
		// The listener is gone too, and the crop must still happen with no one to report to.
		bitmangoext.niListener = null;

		// Rebuilt from the saved Bundle, as the system recreates it for the camera result.
		ActivityController<NativeProxyActivity> after = Robolectric.buildActivity(NativeProxyActivity.class, camera).setup(saved);
		File photo = new File(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		writeJpeg(photo, 400, 300, ExifInterface.ORIENTATION_NORMAL);
		shadowOf(after.get()).receiveResult(capture, Activity.RESULT_OK, null);
		after.pause().stop().destroy();
		assertEquals("200x150", size(photo.getPath()));
	}

	private void pickFromAlbum(Uri picked) {
		ShadowActivity proxy = shadowOf(start(request("album").putExtra("width", 100).putExtra("height", 100).putExtra("fileName", "avatar")).get());
		Intent chooser = proxy.getNextStartedActivity();
		// The album request is wrapped in a chooser, with the GET_CONTENT intent as its
		// EXTRA_INTENT.
		assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
		proxy.receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
	}

	@Test
	public void albumPickIsCopiedResizedOrCanceledWithoutAFile() throws Exception {
		File source = new File(RuntimeEnvironment.getApplication().getCacheDir(), "source.jpg");
		writeJpeg(source, 400, 300, ExifInterface.ORIENTATION_NORMAL);
		pickFromAlbum(Uri.fromFile(source));
		// The copy is named fileName plus .jpg in the external files dir.
		String copy = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "avatar.jpg").getAbsolutePath();
		assertEquals(Arrays.asList("selectAlbumSucceeded[" + copy + "]"), calls);
		assertEquals("100x100", size(copy));
		// The source file itself is left at 400x300.
		assertEquals("400x300", size(source.getPath()));

		calls.clear();
		// A Uri that cannot be read reports a cancel, with no path.
		pickFromAlbum(Uri.fromFile(new File(source.getParent(), "missing.jpg")));
		assertEquals(Arrays.asList("selectAlbumCanceled"), calls);
	}

	@Test
	public void shareReportsWhetherTheChooserWasShown() {
		Intent share = request("share").putExtra("title", "My score").putExtra("text", "1200 points");
		ActivityController<NativeProxyActivity> shown = start(share);
		Intent chooser = shadowOf(shown.get()).getNextStartedActivity();
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("My score", send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("1200 points", send.getStringExtra(Intent.EXTRA_TEXT));
		// The result arrives after pause and stop, as when the chooser covered the activity.
		shown.pause().stop();
		shadowOf(shown.get()).receiveResult(chooser, Activity.RESULT_OK, null);
		shown.destroy();

		ActivityController<NativeProxyActivity> notShown = start(share);
		// Here RESULT_CANCELED arrives while the activity is still resumed, and it reports false.
		shadowOf(notShown.get()).receiveResult(shadowOf(notShown.get()).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
		notShown.pause().stop().destroy();

		assertEquals(Arrays.asList("showShareClosed[true]", "showShareClosed[false]"), calls);
	}

	@Test
	public void alertReportsTheClickedButtonsIndexOrCancel() {
		Intent alert = request("alert").putExtra("title", "Quit?").putExtra("text", "Progress is saved")
				.putExtra("buttons", new String[] { "Yes", "No", "Later" });
		NativeProxyActivity clicked = start(alert).get();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Progress is saved", shadowOf(dialog).getMessage());
		// The negative button reports index 1, the second of the three labels.
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// Idle the looper so the click handler runs before finishing is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(clicked.isFinishing());

		NativeProxyActivity canceled = start(alert).get();
		ShadowAlertDialog.getLatestAlertDialog().cancel();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(canceled.isFinishing());

		assertEquals(Arrays.asList("alertButtonClicked[1]", "alertButtonCanceled"), calls);
	}

	private void askPermission(int[] grantResults) {
		NativeProxyActivity proxy = start(request("permission").putExtra("permission", "android.permission.READ_EXTERNAL_STORAGE")).get();
		ShadowActivity.PermissionsRequest request = shadowOf(proxy).getLastRequestedPermission();
		assertEquals(Arrays.asList("android.permission.READ_EXTERNAL_STORAGE"), Arrays.asList(request.requestedPermissions));
		// The shadow only records the request, so the result is delivered by hand.
		proxy.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, grantResults);
		assertTrue(proxy.isFinishing());
	}

	@Test
	public void permissionReportsTheGrantResultAndEmptyAsDenied() {
		askPermission(new int[] { PackageManager.PERMISSION_GRANTED });
		askPermission(new int[] { PackageManager.PERMISSION_DENIED });
		// An empty result array counts as denied and reports -1, like PERMISSION_DENIED.
		askPermission(new int[0]);
		assertEquals(Arrays.asList("OnPermissionGranted[0]", "OnPermissionGranted[-1]", "OnPermissionGranted[-1]"), calls);
	}
}
