package com.quasavo.lib.restapi;

import java.io.Serializable;

/**
 * The generic class for receiving REST response
 *
 * The structure of the response:
 * {
 * "result_code": 0,
 * "result_message": "ok",
 * "result_data": "{}"
 * }
 * <p/>
 * This is the outer wrapper; the actual response data is the json string value of "result_data".
 *
 * @param <T> the data type of the result_data.
 */

public class ResponseObject<T> implements Serializable {
  private static final String TAG = "ResponseObject";

  private int result_code;
  private String result_message;
  /**
   * Java serialization of this object succeeds only if the result_data value is itself
   * serializable.
   */
  private T result_data;


  public ResponseObject() {
  }


  /**
   * Returns 0 until the object is populated, since an int field defaults to zero.
   */
  public int getResult_code() {
    return result_code;
  }

  public String getResult_message() {
    return result_message;
  }

  public T getResult_data() {
    return result_data;
  }


  @Override
  public String toString() {
    // A null message or null data prints as "null".
    return "ResponseObject{" +
        "result_code=" + result_code +
        ", result_message='" + result_message + '\'' +
        ", result_data=" + result_data +
        '}';
  }
}
