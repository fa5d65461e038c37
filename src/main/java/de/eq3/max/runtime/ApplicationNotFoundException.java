/*
 * Checked exception declared by Executor.run, carrying no message or fields.
 */
package de.eq3.max.runtime;

public class ApplicationNotFoundException extends Exception {

	private static final long serialVersionUID = 5985360517927675934L;

}
