package com.quasavo.lib.restapi.result.data;

import com.quasavo.lib.content.TrendingDataItem;

import java.util.List;

/**
 * Trend response data. data_type is a primitive int and reads as 0 when unset. quasavo_id,
 * data_scale and trending_data stay null until set.
 */
public class TrendingDataResult {
    private String quasavo_id;
    private int data_type;
    private String data_scale;
    private List<TrendingDataItem> trending_data;

    public String getQuasavo_id() {
        return quasavo_id;
    }

    public void setQuasavo_id(String quasavo_id) {
        this.quasavo_id = quasavo_id;
    }

    public int getData_type() {
        return data_type;
    }

    public void setData_type(int data_type) {
        this.data_type = data_type;
    }

    public String getData_scale() {
        return data_scale;
    }

    public void setData_scale(String scale) {
        this.data_scale = scale;
    }

    public List<TrendingDataItem> getTrending_data() {
        return trending_data;
    }

    public void setTrending_data(List<TrendingDataItem> trending_data) {
        this.trending_data = trending_data;
    }

}
