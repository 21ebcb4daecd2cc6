/*
 * String map of event report parameters; setters store the id and the report time as decimal text.
 */
package com.quasavo.lib.restapi;

import java.util.HashMap;

/**
 * Request key map for event report
 */

public class EventRequestKeyMap extends HashMap<String, String>{
  public void setQuasavoId(String id){
    this.put("quasavo_id", id);
  }

  public void setReportTime(long time){
    String report_time = String.valueOf(time);
    this.put("reported_time", report_time);
  }

}
