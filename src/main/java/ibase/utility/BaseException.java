package ibase.utility;

public class BaseException extends Exception {
	public BaseException(Exception cause) {
		super(cause);
	}
}
