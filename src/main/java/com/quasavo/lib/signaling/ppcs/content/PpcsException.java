/*
 * A checked exception for PPCS failures whose four constructors pass a message, a cause, both or
 * neither to Exception.
 */
package com.quasavo.lib.signaling.ppcs.content;

public class PpcsException extends Exception {
  public PpcsException() {
    super();
  }

  public PpcsException(String detailMessage) {
    super(detailMessage);
  }

  public PpcsException(String detailMessage, Throwable throwable) {
    super(detailMessage, throwable);
  }

  public PpcsException(Throwable throwable) {
    super(throwable);
  }
}
