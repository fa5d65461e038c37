/*
 * Prints a fixed greeting to standard output and does nothing else.
 */
package de.eq3.max;

public class App {
	public static void main(String[] args) {
		System.out.println("Hello World!");
	}
}
