/*
 * Holds one list of event data items. The accessors are named event_data_list but read and write
 * the field event_data, storing the given reference as is.
 */
package com.quasavo.lib.restapi.result.data;

import com.quasavo.lib.content.EventDataItem;

import java.util.List;

public class EventDataResult {

    private List<EventDataItem> event_data;

    public List<EventDataItem> getEvent_data_list() {
        return event_data;
    }

    public void setEvent_data_list(List<EventDataItem> event_data) {
        this.event_data = event_data;
    }
}
