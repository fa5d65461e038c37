/*
 * Stand-in for the WinFoldersJava JNI library, a Windows-only library that can't be had here.
 * Only the member that the launcher calls: the Java side of the native method that the
 * WinFoldersJava DLL, which Executor loads from lib\, implements.
 */
package com.catnapgames.winfolders;

public class WinFoldersJava {

	public static native String getSpecialFolderPath(int csidl);
}
