/*
 * Offers info, debug and error logging entry points, but every method body is empty, so calls
 * produce no output.
 */
package com.dalvovio.oneworld.common;

public class Logger {

    public static void i(String prefix, String msg){
    }

    public static void d(String prefix, String msg){
    }

    public static void e(String prefix, String msg){
    }

    public static void e(String prefix, String msg, Throwable throwable) {
    }
}
