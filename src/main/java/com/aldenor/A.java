/*
 * Program entry point that only constructs a SplashScreen and returns.
 */
package com.aldenor;

public class A {
	public static void main(String[] args) {
		new SplashScreen();
	}
}
