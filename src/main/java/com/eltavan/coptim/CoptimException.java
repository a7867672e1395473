/*
 * Checked exception for optimizer errors, carrying only a message.
 */
package com.eltavan.coptim;

/**
 * Eccezione sollevata dall'ottimizzatore.
 */
public class CoptimException extends Exception {
	
	public CoptimException(String message) {
		super(message);
	}
}
