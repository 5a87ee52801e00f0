package com.quamemex.baymax.rest.response;

import com.quamemex.baymax.support.ResponseCodeProperties;

public class PageResponse extends DataResponse {

	private static final long serialVersionUID = 1L;

	/**
	 * totalsize and totalpage start at 0 and are set independently; neither is derived from the
	 * other.
	 */
	private int totalsize;

	private int totalpage;

	/**
	 * 初始化对象
	 * 
	 * @return PageResponse
	 */
	public static PageResponse build() {
		return new PageResponse();
	}

	/**
	 * @return PageResponse
	 */
    public static PageResponse emptyParamter_2() {
        PageResponse dataResponse = new PageResponse();
        dataResponse.setRetcode(50002).setMsg( ResponseCodeProperties.getProperty(50002) );
		return dataResponse;
	}

	/**
	 * @return the totalsize
	 */
	public int getTotalsize() {
		return totalsize;
	}

	/**
	 * @param totalsize the totalsize to set
	 */
	public PageResponse setTotalsize(int totalsize) {
		this.totalsize = totalsize;
		return this;
	}

	/**
	 * @return the totalpage
	 */
	public int getTotalpage() {
		return totalpage;
	}

	/**
	 * @param totalpage the totalpage to set
	 */
	public PageResponse setTotalpage(int totalpage) {
		this.totalpage = totalpage;
		return this;
	}

	/**
	 * @param data the data to set
	 */
	public PageResponse setData(Object data) {
		super.setData(data);
		return this;
	}

	/**
	 * @param retcode the retcode to set
	 */
	public PageResponse setRetcode(int retcode) {
		super.setRetcode(retcode);
		return this;
	}

	public PageResponse setMsg(String msg) {
		super.setMsg(msg);
		return this;
	}

	/**
	 * Hides DataResponse.build_2 so PageResponse.build_2() still yields a PageResponse, though
	 * typed as DataResponse.
	 */
	public static DataResponse build_2() {
		return build();
	}

	public static DataResponse emptyParamter() {
		return emptyParamter_2();
	}

}
