package cn.m4399.operate.api;

import cn.m4399.operate.support.data.DataListener;

/**
 * Receives a result code, its message and the data. The public face of the internal
 * DataListener, so the service providers take it as it is.
 */
public interface OpeDataListener<T> extends DataListener<T> {
}
