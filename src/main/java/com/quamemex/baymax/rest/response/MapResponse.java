/*
 * Response body whose data is a map, with setters that return this so calls can be chained, plus a
 * helper that turns an exception into an error response.
 */
package com.quamemex.baymax.rest.response;

import com.quamemex.baymax.exception.BayMaxBaseException;
import com.quamemex.baymax.support.ResponseCodeProperties;

import java.util.HashMap;
import java.util.Map;

/**
 * 用于返回Map类型数据的结果
 */
public class MapResponse extends BaseResponse{

    private static final long serialVersionUID = 1L;
    
    private Map<Object, Object> data;
    
    /**
     * 进行初始化
     * 
     * @return
     */
    public static MapResponse build_2() {
        return new MapResponse();
    }
    
    /**
     * 获取data
     * 
     * @return data
     */
    public Map<Object, Object> getData() {
        return data;
    }
    
    /**
     * 设置data
     * 
     * @param data
     */
    public MapResponse setData(Map<Object, Object> data) {
        this.data = data; return this;
    }

    /**
     * 向Map中添加的K-V
     * 
     * @param key
     * @param value
     */
    public MapResponse setDate(Object key, Object value) {
        // The HashMap is created on first use, so a response built without data can be filled key
        // by key; a repeated key replaces its earlier value.
        if(data == null) {
            data = new HashMap<>();
        }
        data.put(key, value);
        return this;
    }

    /**
     * 设置返回码
     * 
     * @param retcode
     */
    public MapResponse setRetcode(int retcode) {
        super.setRetcode(retcode);
        return this;
    }

    /**
     * 设置返回信息
     * 
     * @param msg
     */
    public MapResponse setMsg(String msg) {
        super.setMsg(msg);
        return this;
    }

    /**
     * 设置返回异常信息
     * 
     * @param e
     */
	public MapResponse renderResponse(Exception e) {
        // Reads nothing from this object and returns a new MapResponse. A BayMaxBaseException
        // supplies its own code and cause message; any other exception gets code 50000 with its
        // text from ResponseCodeProperties.
        MapResponse mapResponse;
        if( e instanceof BayMaxBaseException) {
            BayMaxBaseException exception = (BayMaxBaseException) e;
            mapResponse = MapResponse.build_2();
            mapResponse.setRetcode( exception.getRetCode() ).setMsg(exception.getCauseMessage());
            return mapResponse;
        }
        mapResponse = MapResponse.build_2();
        mapResponse.setRetcode(50000).setMsg(ResponseCodeProperties.getProperty(50000));
        return mapResponse;
     }

    /**
     * Static alias of build_2, typed as BaseResponse, so the chaining setters need a cast or
     * build_2.
     */
    public static BaseResponse build() {
        return build_2();
    }
}
