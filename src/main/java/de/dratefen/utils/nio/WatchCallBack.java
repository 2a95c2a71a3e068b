package de.dratefen.utils.nio;

import java.nio.file.Path;

/**
 * Has a single method, so it can be given as a lambda.
 */
public interface WatchCallBack {

	/**
	 * Method, which will be called when a file has been changed
	 * @param path path to the modified file or directory
	 */
	void modified(Path path);
}
