package ibase.webitm.utility;

public class ITMException extends Exception {
    public ITMException(Exception cause) {
        super(cause);
    }
}
