/* Stand-in for the outside TransactException: the checked exception that a failed login throws. */
package net.taldatec.transaction;

public class TransactException extends Exception {
	public TransactException(String message) {
		super(message);
	}
}
