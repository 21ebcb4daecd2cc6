/*
 * Declares an empty class with no fields or methods.
 */
package com.quasavo.videostream.common;

public class Logger {
}
