package com.quamemex.baymax.rest.response;

import com.quamemex.baymax.support.ResponseCodeProperties;

/**
 * 返回 data 为 Object 的pojo
 */
public class DataResponse extends BaseResponse {
	
	private static final long serialVersionUID = 6694167955587004958L;
	
	private Object data;
	
	/**
	 * 进行初始化
	 * 
	 * @return DataResponse
	 */
    public static DataResponse build_2() {
        return new DataResponse();
	}

	/**
	 * 对参数为空的情况进行默认值设置
	 *
	 * @return DataResponse
	 */
	public static DataResponse emptyParamter() {
		DataResponse dataResponse = new DataResponse();
		// The message for code 50002 comes from ResponseCodeProperties.
		dataResponse.setRetcode(50002).setMsg(ResponseCodeProperties.getProperty(50002));
		return dataResponse;
	}

	/**
	 * @return the data
	 */
	public Object getData() {
		return data;
	}

	/**
	 * @param data the data to set
	 */
	public DataResponse setData(Object data) {
		this.data = data;
		return this;
	}

	/**
	 * @param retcode the retcode to set
	 */
	public DataResponse setRetcode(int retcode) {
		// Overridden only to narrow the return type so chained calls stay DataResponse.
		super.setRetcode(retcode);
		return this;
	}

	/**
	 * @param msg the msg to set
	 */
	public DataResponse setMsg(String msg) {
		super.setMsg(msg);
		return this;
	}

	/**
	 * Typed as BaseResponse; call build_2 to keep the DataResponse setters available for chaining.
	 */
	public static BaseResponse build() {
		return build_2();
	}
}
