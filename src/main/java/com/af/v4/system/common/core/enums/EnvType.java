package com.af.v4.system.common.core.enums;

/**
 * 运行环境类型
 *
 */
public enum EnvType {
	/**
	 * 本地环境
	 */
	LOCAL,
	/**
	 * 生产环境
	 */
	PROD
}
