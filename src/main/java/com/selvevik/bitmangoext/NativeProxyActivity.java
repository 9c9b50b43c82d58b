/*
 * Runs one native request chosen by the "type" extra (camera capture, gallery pick, text share,
 * alert dialog or runtime permission), reports the outcome through the static
 * bitmangoext.niListener and finishes itself. Camera and gallery images go through
 * resizeAndCropImage: decoded at a reduced sample size, turned upright from EXIF, center-cropped
 * to the width and height extras and saved as JPEG to fileName.jpg in the app's external files
 * directory. For sharing, which returns no usable result, onStop, onActivityResult and onDestroy
 * together decide whether the chooser led elsewhere.
 */
package com.selvevik.bitmangoext;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class NativeProxyActivity extends Activity{
	
	/**
	 * Request codes that route results in onActivityResult and onRequestPermissionsResult.
	 */
	private final int OPEN_CAMERA = 111;
	private final int OPEN_GALLERY = 222;
	private final int OPEN_SHARE = 333;
	private final int OPEN_PERMISSION = 444;
	/**
	 * Read from the intent on every create, so they are set again when the activity is re-created
	 * after its process was killed.
	 */
	private static int targetHeight;
	private static int targetWidth;
	/**
	 * The camera is told to write to the file named from fileName and handlePhoto rebuilds the
	 * same path from it, so it must not change between the two.
	 */
	private static String fileName;
	private static String type;
	/**
	 * Set by onStop when the activity stops before the share result arrives; onDestroy reports it.
	 */
	boolean isShareOpened = false;
	boolean isReachedActivityResult = false;
	
	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		// The intent must carry extras and a non-null "type"; otherwise these reads or the type
		// checks below throw.
		targetWidth = this.getIntent().getExtras().getInt("width");
		targetHeight = this.getIntent().getExtras().getInt("height");
		fileName = this.getIntent().getExtras().getString("fileName");
		type = this.getIntent().getExtras().getString("type");
		// A re-created activity does not launch the request again; the pending result still
		// arrives through onActivityResult.
		if (savedInstanceState == null) {
			if( type.equals("camera")){
				try { 
					Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					File photoFile = createImageFile();
					// The camera writes the full photo to this file, so handlePhoto reads the file
					// and ignores the returned intent.
					cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
					startActivityForResult(cameraIntent, OPEN_CAMERA);
				} catch (IOException e) {
					Log.v("NativeInterface","takePhoto error : " + e.getMessage());
				}
			}
			else if( type.equals("album")){
				Intent intent = new Intent();
				intent.setType("image/*");
				intent.setAction(Intent.ACTION_GET_CONTENT);
				startActivityForResult(Intent.createChooser(intent, "Select Picture"), OPEN_GALLERY);
				
			}
			else if( type.equals("share")){

				String title = this.getIntent().getExtras().getString("title");
				String text = this.getIntent().getExtras().getString("text");
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, title);
				shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
				
				
				// The chooser's result code says nothing about whether text was shared, so
				// onActivityResult only records that it arrived.
				startActivityForResult(Intent.createChooser(shareIntent, "Share"), OPEN_SHARE);
				
			}
			else if( type.equals("alert")){

				String[] buttons = this.getIntent().getExtras().getStringArray("buttons");
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(this.getIntent().getExtras().getString("title"));
				builder.setMessage(this.getIntent().getExtras().getString("text"));
				DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// BUTTON_POSITIVE, BUTTON_NEGATIVE and BUTTON_NEUTRAL are -1, -2 and -3, so
						// -1 - which is the label's index in "buttons".
						bitmangoext.niListener.alertButtonClicked(String.valueOf(-1 - which));
						finish();
					}
				};
				// buttons needs at least one label; entries past the third are never shown.
				builder.setPositiveButton(buttons[0], onClick);
				if(buttons.length > 1) builder.setNegativeButton(buttons[1], onClick);
				if(buttons.length > 2) builder.setNeutralButton(buttons[2], onClick);
				// Back or a touch outside the dialog ends here instead of in onClick.
				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						bitmangoext.niListener.alertButtonCanceled();
						finish();
					}
				});
				builder.show();
			}
			else if( type.equals("permission")){
				requestPermissions(new String[]{ this.getIntent().getExtras().getString("permission") }, OPEN_PERMISSION);
			}
		}
	}
	
	@Override
	public void onStop() {
		super.onStop();
		if(type.equals("share")){
			// Once the result has come back, the stop caused by finish() must not mark the share
			// as opened.
			if( !isReachedActivityResult ){
				isShareOpened = true;
			}
		}
	}
	
	@Override
	public void onDestroy() {
		if(type.equals("share")){
			if( bitmangoext.niListener != null){
				if(isShareOpened){
					// true means the activity was stopped while the share chooser was still
					// pending.
					bitmangoext.niListener.showShareClosed(true);
				}else{
					bitmangoext.niListener.showShareClosed(false);
				}
			}
		}
		super.onDestroy();
	}
	
	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		try {
			// Anything the handlers throw, including from a null niListener, lands in the catch,
			// which sends the cancel callback for that request.
			if (requestCode == this.OPEN_CAMERA) {
				handlePhoto(resultCode, data);
			} else if (requestCode == this.OPEN_GALLERY) {
				handleAlbum(resultCode, data);
			} else if (requestCode == this.OPEN_SHARE) {
				isReachedActivityResult = true;
			}
		} catch (Exception e) {
			Log.v("NativeInterface", "onActivityResult error : " + e.getMessage());
			if (bitmangoext.niListener == null) {
				// No listener is set, as after the process was killed while the request was open.
			} else if (requestCode == this.OPEN_CAMERA) {
				bitmangoext.niListener.takePhotoCanceled();
			} else if (requestCode == this.OPEN_GALLERY) {
				bitmangoext.niListener.selectAlbumCanceled();
			} else if (requestCode == this.OPEN_SHARE) {
				bitmangoext.niListener.showShareClosed(false);
			}
		}
		// Every result finishes the activity, including request codes it does not know.
		this.finish();
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode == this.OPEN_PERMISSION && bitmangoext.niListener != null) {
			// An empty result means the request was interrupted, which counts as denied.
			bitmangoext.niListener.OnPermissionGranted(grantResults.length > 0 ? grantResults[0] : PackageManager.PERMISSION_DENIED);
		}
		this.finish();
	}
	
	private void handlePhoto(int resultCode, Intent data) {
		

		if (resultCode == Activity.RESULT_OK) {
			try {
				// The camera's output path is rebuilt and the photo is resized in place, the
				// cropped JPEG writing over the original.
				File photoFile = createImageFile();
				String filePath = photoFile.getAbsolutePath();
				filePath = this.resizeAndCropImage(filePath, filePath);
				// resizeAndCropImage returns the literal "" on failure, which this reference
				// comparison matches because string literals are interned.
				if(filePath != null && filePath != ""){
						bitmangoext.niListener.takePhotoSucceeded(filePath);
				}else{
						bitmangoext.niListener.takePhotoCanceled();
				}
			} catch(IOException e){
				Log.v("NativeInterface","handlePhoto error : " + e.getMessage());
			}
			
		} else {
			bitmangoext.niListener.takePhotoCanceled();
		}
	}
	

	//start sub functions -----------------------------------------------------------
	
	private void handleAlbum(int resultCode, Intent data) {
		
		if (resultCode == Activity.RESULT_OK) {
			
			try {
				// getFilePath returns null for URI kinds it does not handle, which ends in
				// selectAlbumCanceled.
				String sourceFilePath = this.getFilePath(data.getData()); 
				if(sourceFilePath != "" && sourceFilePath != null) {
					File destFile = createImageFile();
					String destFilePath = destFile.getAbsolutePath();
					// The picked file stays untouched; the result goes to the fileName.jpg file.
					String outFilePath = this.resizeAndCropImage(sourceFilePath, destFilePath);
					if(outFilePath != null && outFilePath != ""){
						bitmangoext.niListener.selectAlbumSucceeded(outFilePath);
					}else{
						bitmangoext.niListener.selectAlbumCanceled();
					}					
				}else{
					bitmangoext.niListener.selectAlbumCanceled();					
				}
			} catch(IOException e){
				Log.v("NativeInterface","handleAlbum error : " + e.getMessage());
			}
		} else {
			bitmangoext.niListener.selectAlbumCanceled();
		}
	}
	
	private File createImageFile() throws IOException {
		
		File path = getExternalFilesDir(null);
		
		if(!path.exists()) path.mkdir();
		// The same fileName always yields the same file, so each new result overwrites the last.
		return new File(path + "/" + fileName + ".jpg");
	}


	private String resizeAndCropImage(String sourceFilePath, String destFilePath) {
		FileOutputStream fos = null;
		
		try {
			
			BitmapFactory.Options bitmapFactoryOptions = new BitmapFactory.Options();
		    // The first pass reads only the image size without allocating pixels.
		    bitmapFactoryOptions.inJustDecodeBounds = true;
	
		    BitmapFactory.decodeFile(sourceFilePath, bitmapFactoryOptions);
	
		    int photoWidth = bitmapFactoryOptions.outWidth;
		    int photoHeight = bitmapFactoryOptions.outHeight;
		    // Integer division: a 4000x3000 photo with a 1000x1000 target gives min(4, 3) = 3,
		    // which the decoder rounds down to a power of two, so it decodes at 2000x1500. A photo
		    // smaller than the target gives 0, treated as 1; a zero target throws
		    // ArithmeticException, caught below so the result is "".
		    int scaleFactor = Math.min(photoWidth / targetWidth, photoHeight/ targetHeight);
		    
		    bitmapFactoryOptions.inJustDecodeBounds = false;
		    bitmapFactoryOptions.inSampleSize = scaleFactor;
		    bitmapFactoryOptions.inPurgeable = true;
		    
		    Bitmap sourceBitmap = BitmapFactory.decodeFile(sourceFilePath, bitmapFactoryOptions);
		    // Rotation comes before the crop so the crop is taken from the upright image.
		    sourceBitmap = this.rotateBitmap(sourceFilePath,sourceBitmap);
		    Bitmap destBitmap = cropCenterBitmap(sourceBitmap, targetWidth, targetHeight);
		    
			fos = new FileOutputStream(destFilePath);
			destBitmap.compress(Bitmap.CompressFormat.JPEG , 100, fos);
		    
			// If flush or close in the finally block throws, its return "" replaces this path.
			return destFilePath;
		} catch (Exception e) {
			Log.v("NativeInterface","resizeAndCropImage error : " + e.getMessage());
		} finally {
			try {
				// fos is still null if an error happened before it was opened.
				if (fos != null) {
					fos.flush();
					fos.close();
				}
			} catch (IOException e) {
				Log.v("NativeInterface","resizeAndCropImage FileOutputStream flush error : " + e.getMessage());
				return "";
			}
		}
		return "";
	}
	
	public Bitmap cropCenterBitmap(Bitmap photoBitmap, int width, int height){
        if(photoBitmap == null)
            return null;
        
        int w = photoBitmap.getWidth();
        int h = photoBitmap.getHeight();

        // 크롭할 사이즈가 원본 이미지보다 큰 경우 크롭하지 않는다.
        if(w >= width || h >= height){
        	// Trace with a 2000x1500 image and a 1000x1000 target: x = 500, y = 250, size
        	// 1000x1000. With 800x1500, only the height is cut: x = 0, y = 250, size 800x1000.
        	int x = w>width ? (w-width)/2 : 0;
            int y = h>height ? (h-height)/2 : 0;
        	int cw = width>w ? w : width;
            int ch = height>h ? h : height;        	
            photoBitmap = Bitmap.createBitmap(photoBitmap, x, y, cw, ch);
        }
        
        return photoBitmap;
    }

	private File getAlbumDir() {
		File storageDir = null;

		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

			storageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "photos");

			if (storageDir != null) {
				// mkdirs returns false when the folder already exists, so only a folder that still
				// does not exist yields null.
				if (!storageDir.mkdirs()) {
					if (!storageDir.exists()) {
						return null;
					}
				}
			}
		} else {	
			Log.v("NativeInterface","External storage not Mounted");
		}

		return storageDir;
	}
	
	/**
	 * Returns the DATA column of the first row of the query on uri, or null when uri is null or no
	 * cursor comes back.
	 */
	private String getPath(Uri uri) {
		if (uri == null) { return null; }

		Cursor cursor = managedQuery(uri, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
	
		if (cursor != null) {
			int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			cursor.moveToFirst();
			return cursor.getString(column_index);
		}

		return null;
	}

	private Bitmap rotateBitmap(String fileFullPath, Bitmap sourceBitmap) {
		try {
			ExifInterface exif = new ExifInterface(fileFullPath);
		    int rotation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
		    int rotationInDegrees = exifOrientationToDegrees(rotation);
		    return rotate(sourceBitmap, rotationInDegrees);
		} catch(Exception e) {
		    // Any failure reading EXIF leaves the bitmap as decoded.
		    return sourceBitmap;
		}
	}

	
	public int exifOrientationToDegrees(int exifOrientation)
	{
		if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) { return 90; }
		else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) {  return 180; }
		else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {  return 270; }
	    // Flipped and transposed orientations, and unknown values, count as no rotation.
	    return 0;
	} 	

	public Bitmap rotate(Bitmap bitmap, int degrees)
	{
		if (degrees != 0 && bitmap != null) {
			Matrix m = new Matrix();
			m.setRotate(degrees, (float) bitmap.getWidth() / 2, (float) bitmap.getHeight() / 2);
			try {
				// Rotating about the center, createBitmap sizes the output to the rotated bounds,
				// so 90 and 270 swap width and height; the source is recycled only when a new
				// bitmap came back.
				Bitmap converted = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
				if (bitmap != converted) {
					bitmap.recycle();
					bitmap = converted;
				} 
			} 
			catch(OutOfMemoryError ex) {
				// 메모리가 부족하여 회전을 시키지 못할 경우 그냥 원본을 반환합니다.
			} 
		}
		return bitmap;
	}
	
	@SuppressLint("NewApi")
	public String getFilePath(Uri uri){
		// Cases are tried in order: the photos-app authority from isGooglePhotoUri, whose last
		// path segment is taken as the path; media-provider document URIs on KitKat and later;
		// URIs whose first path segment is "external"; then file URIs. Anything else returns null.
		String path = null;
		final boolean needToCheckUri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
		if( isGooglePhotoUri(uri))
		{
			path = uri.getLastPathSegment();
		} else if( needToCheckUri && DocumentsContract.isDocumentUri(this, uri) && isMediaDocument(uri)){
			String docId = DocumentsContract.getDocumentId(uri);
			// A document id of the form "image:42" splits into the type "image" and row id "42";
			// for other types contentUri stays null.
			String[] split = docId.split(":");
			String type = split[0];
			Uri contentUri = null;
			if("image".equals(type)){
				contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
			}
			
			String selection = "_id=?";
			String[] selectionArgs = new String[]{ split[1] };
			path = getDataColumn(contentUri,selection, selectionArgs);
		}  else if( isPathSDCardType(uri)){
			// For a path such as external/images/media/42 the last segment, "42", is the row id in
			// the images table.
			String docId = uri.getLastPathSegment();
			Uri contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
			
			String selection = "_id=?";
			String[] selectionArgs = new String[] { docId };
			
			path = getDataColumn(contentUri, selection, selectionArgs);
		} else if("file".equalsIgnoreCase(uri.getScheme())){
			path = uri.getPath();
		}
		
		return path;
	}
	
	public String getDataColumn(Uri uri, String selection, String[] selectionArgs){
		Cursor cursor = null;
		final String column = MediaStore.Images.Media.DATA;
		final String[] projection = { column };
		try {

			cursor = getContentResolver().query(uri, projection, selection, selectionArgs, null);
			if(cursor == null){
				return null;
			}
			// Returns null when the query yields no cursor or no row; the finally block closes the
			// cursor on every path.
			if(!cursor.moveToFirst()){
				return null;
			}
			final int column_index = cursor.getColumnIndexOrThrow(column);
			
			return cursor.getString(column_index);
		} finally {
			if(cursor != null){
				cursor.close();
			}
		}
	}

	public boolean isMediaDocument(Uri uri){
		return "com.android.providers.media.documents".equals(uri.getAuthority());
		
	}
	public boolean isPathSDCardType(Uri uri){
		// A URI with no path segments makes get(0) throw IndexOutOfBoundsException.
		return "external".equals(uri.getPathSegments().get(0));
	}
	public boolean isGooglePhotoUri(Uri uri){
		return "com.google.android.apps.photos.content".equals(uri.getAuthority());
	}
	
	//end sub functions ---------------------------------------------------------------
	
}
