/*
 * Declares an empty class with no fields or methods.
 */
package com.quasavo.sentriapp.data;

public class NotificationParser {
}
