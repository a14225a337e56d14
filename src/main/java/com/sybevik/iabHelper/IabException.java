package com.sybevik.iabHelper;

/**
 * Exception thrown when something went wrong with in-app billing. An IabException has
 * associated with it an IabResult (an error).
 */
public class IabException extends Exception {
    IabResult mResult;
    
    public IabException(IabResult r) {
        this(r, null);
    }
    
    public IabException(int response, String message) {
        this(new IabResult(response, message));
    }

    /**
     * Every other constructor ends here. So the exception message is always the IabResult's
     * message, and mResult is always set.
     */
    public IabException(IabResult r, Exception cause) {
        super(r.getMessage(), cause);
        mResult = r;
    }
    
    public IabException(int response, String message, Exception cause) {
        this(new IabResult(response, message), cause);
    }
    
    /** Returns the IabResult (error) that this exception signals. */
    public IabResult getResult() { return mResult; }
}
