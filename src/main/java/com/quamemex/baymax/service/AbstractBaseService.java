package com.quamemex.baymax.service;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 所有的 Service 的基类
 * 负责初始化 log
 * 该类 内容可以继续扩展 .....
 */
public abstract class AbstractBaseService {

    /** 自动初始化 Log 实例化对象 */
    protected Log log = LogFactory.getLog( getClass() );

}
