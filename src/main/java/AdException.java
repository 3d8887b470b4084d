/**
 * Checked exception that carries no message or cause.
 */
public final class AdException extends Exception {

	public AdException() {
	}
}
