/*
 * Resource kinds, each carrying the element name its mapping file uses; LOGIC, "logic", is the
 * only one.
 */
package com.af.v4.system.common.resource.enums;

/**
 * 资源类型
 *
 */
public enum ResourceType {
	/**
	 * 逻辑
	 */
	LOGIC("logic");

	/**
	 * 映射文件中的元素名
	 */
	private final String value;

	ResourceType(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
