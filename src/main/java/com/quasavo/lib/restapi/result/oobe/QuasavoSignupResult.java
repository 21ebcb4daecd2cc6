/*
 * Declares no fields or methods, so an instance carries no data.
 */
package com.quasavo.lib.restapi.result.oobe;

public class QuasavoSignupResult {
}
