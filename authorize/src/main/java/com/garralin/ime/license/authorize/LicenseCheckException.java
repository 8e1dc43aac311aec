/*
 * Unchecked exception for a failed license check, so callers need no throws clause.
 */
package com.garralin.ime.license.authorize;

/**
 * 授权检测未通过
 */
public class LicenseCheckException extends RuntimeException {

	public LicenseCheckException(String message) {
		super(message);
	}
}
