/*
 * Checks the module map that ModuleMapper builds for each environment, started through
 * ResourceExample with tenant standard. Under LOCAL the modules are base, acme and user, in that
 * order. Under PROD, remote is added before user. Each value is a map of strings, so acme's mapped
 * virtual modules are kept as JSON array text.
 */
package com.af.v4.system.common.resource.mapper;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.af.v4.system.common.core.enums.EnvType;

import example.ResourceExample;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ModuleMapperTest {

	private static Map<String, Map<String, String>> load(EnvType envType) {
		return ResourceExample.start("standard", envType, Path.of("src/test/resources/liuli.json")).getBean(ModuleMapper.class).getMap();
	}

	@Test
	void localTenantsComeFromDirectoriesBetweenImportsAndModules() {
		Map<String, Map<String, String>> map = load(EnvType.LOCAL);
		// Comparing List.copyOf(keySet()) checks the order as well, so the map must keep insertion
		// order.
		assertEquals(List.of("base", "acme", "user"), List.copyOf(map.keySet()));
		assertEquals("lib", map.get("base").get("path"));
		assertEquals("tenants", map.get("acme").get("path"));
		assertEquals("[\"acme2\"]", map.get("acme").get("mappingVisualModules"));
	}

	@Test
	void otherTenantsComeFromTenantsJson() {
		assertEquals(List.of("base", "acme", "remote", "user"), List.copyOf(load(EnvType.PROD).keySet()));
	}
}
