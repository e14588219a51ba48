/*
 * Checks that the logic data cache key is the prefix "LogicDataCache@", then the logic name, then
 * "-" and the parameter JSON.
 */
package com.af.v4.system.common.resource.constant;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class CacheKeyTest {

	@Test
	void logicDataCacheKey() {
		assertEquals("LogicDataCache@getUser-{\"id\":1}", CacheKey.getLogicDataCacheKey("getUser", "{\"id\":1}"));
	}
}
