package butt.wifisdaccess;

/**
 * Interface to listen to download progress
 */
public interface DownloadProgressListener {
	/**
	 * Called after some part of the file has been downloaded
	 * @param totalBytes bytes currently downloaded
	 * @param totalSize total file size in bytes
	 */
	public void progress(int totalBytes, int totalSize);
	
	/**
	 * Called when download finished
	 * @param totalBytes bytes downloaded
	 * @param totalSize total file size
	 */
	public void finished(int totalBytes, int totalSize);
}
