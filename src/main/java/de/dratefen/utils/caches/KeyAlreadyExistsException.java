package de.dratefen.utils.caches;

/**
 * this exception will be thrown if an external key will be used twice.
 */
public class KeyAlreadyExistsException extends Exception {
	/**
	 * Thrown when an external key is already mapped to another cache entry.
	 */
	private static final long serialVersionUID = 715224362894259926L;

	public KeyAlreadyExistsException(String message) {
		super(message);
	}
}
