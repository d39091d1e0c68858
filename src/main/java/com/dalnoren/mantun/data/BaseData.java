package com.dalnoren.mantun.data;

import java.io.Serializable;

/**
 * Reply envelope of every shop request: code 1 = success, msg is shown to the user.
 */
public class BaseData implements Serializable {
	public int code;
	public String msg;
}
