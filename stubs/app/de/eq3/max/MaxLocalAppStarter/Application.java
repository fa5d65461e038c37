/*
 * Stand-in for the application that the launcher's start script starts; that application is
 * another program, not part of this project. It writes its class path as one line to started.txt
 * in its working folder, so that a start can be checked.
 */
package de.eq3.max.MaxLocalAppStarter;

import java.io.FileWriter;
import java.io.IOException;

public class Application {

	public static void main(String[] args) throws IOException {
		FileWriter writer = new FileWriter("started.txt");
		writer.write(System.getProperty("java.class.path") + "\n");
		writer.close();
	}
}
