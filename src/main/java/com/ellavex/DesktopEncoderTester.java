/*
 * Entry point with an empty main; launching it does nothing.
 */
package com.ellavex;

/**
 * Testing stub.
 */
public class DesktopEncoderTester {

    public static void main(String[] args) {
    }
}
