/*
 * Callbacks that NativeProxyActivity invokes on bitmangoext.niListener to report camera, album,
 * share, alert and permission outcomes.
 */
package com.selvevik.bitmangoext;

public interface NativeInterfaceListener {
	public void OnPermissionGranted(int resultCode);
	public void selectAlbumSucceeded(String filePath);
	public void selectAlbumCanceled();
	public void takePhotoSucceeded(String filePath);
	public void takePhotoCanceled();
	public void showShareClosed(boolean isOpened);
	
	public void alertButtonClicked(String buttonIndex);
	public void alertButtonCanceled();
}
