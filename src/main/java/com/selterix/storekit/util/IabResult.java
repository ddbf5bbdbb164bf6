package com.selterix.storekit.util;

/**
 * Outcome of an IabHelper operation: a billing response code (0 is success, negative codes are the
 * helper's own) and a message for logs.
 */
public class IabResult {

	/* Variables ======================================================================== */
	private final int m_nResponse;
	private final String m_sMessage;
	
	
	/* Constructor ====================================================================== */
	public IabResult(int nResponse, String sMessage) {
		m_nResponse = nResponse;
		m_sMessage = sMessage;
	}
	
	
	/* Public Methods =================================================================== */
	public int getResponse() { return m_nResponse; }
	public String getMessage() { return m_sMessage; }
	
	public boolean isSuccess() { return m_nResponse == 0; }
	public boolean isFailure() { return !isSuccess(); }
	
	@Override
	public String toString() {
		return "IabResult: " + m_sMessage + " (response: " + m_nResponse + ")";
	}
}
