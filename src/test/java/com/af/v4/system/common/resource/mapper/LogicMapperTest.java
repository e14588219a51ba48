/*
 * Tests LogicMapper through full Spring contexts started by ResourceExample.start on classpath
 * test resources and a JSON config file, plus one mapper built by hand. The tests cover tenant
 * precedence, errors for missing aliases, source text, config-center resources and their
 * rebuilding by version, lookups while entries are being added, and the start-up failure on a
 * duplicate alias. Each start builds a new context that is never closed.
 */
package com.af.v4.system.common.resource.mapper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.af.v4.system.common.core.enums.EnvType;
import com.af.v4.system.common.core.exception.ServiceException;
import com.af.v4.system.common.core.service.ApplicationService;
import com.af.v4.system.common.resource.mapper.AbstractResourceMapper.CommonResource;

import example.ResourceExample;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.BeanCreationException;

class LogicMapperTest {

	/**
	 * Every call builds a new context, so mapper state never carries over from one test to the
	 * next.
	 */
	private static LogicMapper start(String tenantName) {
		return ResourceExample.start(tenantName, EnvType.LOCAL, Path.of("src/test/resources/liuli.json")).getBean(LogicMapper.class);
	}

	@Test
	void tenantResourceComesBeforePlainOne() {
		// One alias resolves per tenant: standard gets the user module's file, acme gets its
		// tenant directory's file, and acme2 gets the same file because acme maps it.
		assertEquals("user/logic/hello.logic", start("standard").getResource("hello").getPath());
		assertEquals("tenants/acme/logic/hello.logic", start("acme").getResource("hello").getPath());
		// acme maps the virtual module acme2
		assertEquals("tenants/acme/logic/hello.logic", start("acme2").getResource("hello").getPath());
	}

	@Test
	void missingResource() {
		LogicMapper mapper = start("standard");
		// For a missing alias, the one-argument getResource throws with code 400, while the
		// three-argument form with these flags returns null.
		assertEquals(400, assertThrows(ServiceException.class, () -> mapper.getResource("nothing")).getCode());
		assertNull(mapper.getResource("nothing", false, true));
		assertFalse(mapper.hasResource(null));
		assertTrue(mapper.hasResource("hello"));
	}

	@Test
	void rootResource() {
		CommonResource resource = start("standard").getResource("root");
		assertEquals("logic/root.logic", resource.getPath());
		assertEquals("return \"root\";\n", resource.getSource());
	}

	@Test
	void sourceHasLfLineEnds() {
		// The expected source has LF line ends only and keeps its trailing newline.
		assertEquals("return \"hello\";\nlog.info(\"user\");\n", start("standard").getResource("hello").getSource());
	}

	@Test
	void cloudResource() {
		LogicMapper mapper = start("standard");
		CommonResource resource = mapper.getResource("cloud");
		// A resource that exists only in the config center gets the default cloud path, takes its
		// module and source from the JSON, and is stored in getAllMap under "liuliRes-" plus the
		// alias.
		assertEquals(AbstractResourceMapper.DEFAULT_CLOUD_DATA_PATH_VALUE, resource.getPath());
		assertEquals("cloudModule", resource.getModuleName());
		assertEquals("cloud.logic", resource.getLiuLiValue().getJSONObject("$configProp").getString("path"));
		assertEquals("return \"cloud\";", resource.getSource());
		assertEquals(resource, mapper.getAllMap().get("liuliRes-cloud"));
	}

	@Test
	void cloudResourceIsRebuiltOnlyForHigherVersion(@TempDir Path dir) throws IOException {
		Path file = dir.resolve("liuli.json");
		// The proxy rereads the file on each get, so rewriting it between lookups changes what the
		// mapper sees: version "1" twice gives the same instance, and version "2" gives a new one
		// with the new source.
		Files.writeString(file, cloudContent("1", "one"));
		LogicMapper mapper = ResourceExample.start("standard", EnvType.LOCAL, file).getBean(LogicMapper.class);
		CommonResource first = mapper.getResource("cloud");
		assertSame(first, mapper.getResource("cloud"));
		Files.writeString(file, cloudContent("2", "two"));
		CommonResource second = mapper.getResource("cloud");
		assertNotSame(first, second);
		assertEquals("two", second.getSource());
	}

	@Test
	void lookupsWhileCloudResourcesAreAdded() throws InterruptedException {
		// Built without Spring, so loadMap has to be called before any lookup.
		ApplicationService service = new ApplicationService("standard", EnvType.LOCAL);
		JSONObject content = new JSONObject(cloudContent("1", "c")).getJSONObject("cloud");
		// The proxy returns the same content for every alias that starts with "c", so each "c" + i
		// lookup adds a new config-center entry, 100000 in all.
		LogicMapper mapper = new LogicMapper(new ModuleMapper(service), service, alias -> alias.startsWith("c") ? content : null);
		mapper.loadMap();
		Thread writer = new Thread(() -> {
			for (int i = 0; i < 100000; i++) {
				mapper.getResource("c" + i);
			}
		});
		writer.start();
		// While the writer adds entries, the main thread keeps asserting that the file-based alias
		// hello is still found.
		while (writer.isAlive()) {
			assertTrue(mapper.hasResource("hello"));
		}
		writer.join();
	}

	/**
	 * Builds {"cloud": {"$globalProp": {"tenantAlias", "version"}, "$configProp": {}, "source"}},
	 * with the version given as a string.
	 */
	private static String cloudContent(String version, String source) {
		return new JSONObject().put("cloud", new JSONObject()
				.put("$globalProp", new JSONObject().put("tenantAlias", "standard").put("version", version))
				.put("$configProp", new JSONObject())
				.put("source", source)).toString();
	}

	@Test
	void sameAliasInTwoModulesStopsStart() {
		Thread thread = Thread.currentThread();
		ClassLoader loader = thread.getContextClassLoader();
		URL duplicate = loader.getResource("duplicate/");
		// duplicate/module.xml adds a module "copy" whose logic.xml repeats user's alias
		thread.setContextClassLoader(new URLClassLoader(new URL[]{duplicate}, loader) {
			// Searches the extra URL first and only then the parent, reversing parent-first
			// delegation, so duplicate/module.xml shadows the regular one for getResourceAsStream
			// as well.
			@Override
			public URL getResource(String name) {
				URL url = findResource(name);
				return url != null ? url : super.getResource(name);
			}
		});
		try {
			// The duplicate alias makes the context refresh fail, and the root cause of the
			// BeanCreationException is a ServiceException with code 506.
			BeanCreationException e = assertThrows(BeanCreationException.class, () -> start("standard"));
			assertEquals(506, ((ServiceException) e.getRootCause()).getCode());
		} finally {
			// Restores the original loader so later tests in the same thread see the normal
			// resources.
			thread.setContextClassLoader(loader);
		}
	}
}
