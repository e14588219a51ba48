/*
 * Builds a static, insertion-ordered map from module name to its settings, read from the root
 * module.xml when the bean is constructed. For each module.xml, import elements are loaded first
 * by recursing into "<name>/module.xml". Next, for the root file only, come tenant modules, taken
 * from /tenants.json outside LOCAL or from the subfolders of /tenants/ in LOCAL. The file's own
 * module elements are added last. AbstractResourceMapper walks this map in order to find each
 * module's mapping file.
 */
package com.af.v4.system.common.resource.mapper;

import com.af.v4.system.common.core.enums.EnvType;
import com.af.v4.system.common.core.exception.ServiceException;
import com.af.v4.system.common.core.service.ApplicationService;
import com.af.v4.system.common.plugins.io.IOTools;
import com.af.v4.system.common.plugins.json.JsonTools;

import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * 模块映射
 *
 */
@Component
public class ModuleMapper {
	
	private static final Logger LOGGER = LoggerFactory.getLogger( ModuleMapper.class );
	
	/**模块引导文件名 */
	private static final String MODULE_FILE_NAME = "module.xml";

	/**辅助模块资源文件名 */
	private static final String EXTRA_RESOURCE_FILE_NAME = "/resource.json";

	/**XML定义中为module的标签定义 */
	private static final String MODULE_NAME = "module";
	
	/**XML定义中为import的标签定义 */
	private static final String IMPORT_NAME = "import";

	private static final String BASE_TENANT_PATH = "/tenants/";

	private static final String BASE_TENANT_CONFIG_PATH = "/tenants.json";

	/**
	 * 记录模块地图(模块的定义信息：名字、路径、是否上传功能)
	 */
	private static Map<String,Map<String,String>> map;

	private final ApplicationService applicationService;

	/**
	 * map is static yet replaced here, so each new instance resets the shared map and loads it
	 * again.
	 */
	public ModuleMapper(ApplicationService applicationService) {
		this.applicationService = applicationService;
		map = new LinkedHashMap<>(8);
		this.loadModuleBootstrap(MODULE_FILE_NAME,true);
	}

	public Map<String,Map<String,String>> getMap( ) {
		return map;
	}
	
	/**
	 * 解析租户模块
	 */
	private void parseTenantModule() {

		// Outside LOCAL, each element's toString is a tenant name. Any failure is only logged, so
		// startup goes on with no tenant modules.
		if(applicationService.getEnvType() != EnvType.LOCAL){
			try {
				final JSONArray modules = JsonTools.readJsonArrayFile(BASE_TENANT_CONFIG_PATH);
				modules.forEach(moduleObj -> {
					final String moduleName = moduleObj.toString();
					this.addTenantModule(moduleName);
				});
			}catch (Exception e){
				LOGGER.error("通过读取JSON配置加载租户模块失败",e);
			}
		}else{
			// 本地环境：扫描租户目录下的子目录作为租户模块
			try {
				URL url = ModuleMapper.class.getResource(BASE_TENANT_PATH);
				// If the folder is not on the classpath the URL is null and no tenants are added.
				if(url != null){
					Path dir = Paths.get(url.toURI());
					try (Stream<Path> stream = Files.list(dir)) {
						stream.filter(Files::isDirectory)
								.map(Path::getFileName)
								.map(Path::toString)
								.forEach(this::addTenantModule);
					}
				}
			} catch (IOException e) {
				LOGGER.error("通过读取目录加载租户模块失败",e);
			} catch (URISyntaxException e) {
				LOGGER.error("URI语法错误", e);
			}
		}
	}

	private void addTenantModule(String moduleName){
		final Map<String, String> module = new HashMap<>(3);
		module.put("path", AbstractResourceMapper.TENANT_MODULE_NAME);
		// resource.json is optional: any RuntimeException while reading it is ignored and the
		// tenant is still registered, only without visual modules. The array is stored as a string
		// because map values are Strings, and loadMap parses it back.
		try {
			JSONObject resourceJson = JsonTools.readJsonFile(BASE_TENANT_PATH + moduleName + EXTRA_RESOURCE_FILE_NAME);
			JSONArray mappingVisualModules = resourceJson.optJSONArray("mappingVisualModules");
			if (mappingVisualModules != null) {
			    final String mappingVisualModulesStr = mappingVisualModules.toString();
			    module.put("mappingVisualModules",  mappingVisualModulesStr);
			    LOGGER.info(">>> 模块：[{}]加载虚拟映射模块{}",moduleName,mappingVisualModulesStr);
			}
		} catch (RuntimeException ignored){}
		map.put(moduleName, module);
		LOGGER.info(">>> 模块：[{}]加载完成", moduleName);
	}

	/**
	 * 解析模块定义文件 (import)
	 * @param root 根元素
	 */
	private void parseImportModule(Element root) {
		List<Element> importElements = root.elements( IMPORT_NAME );
		if (!importElements.isEmpty()) {
			for(Element elm:importElements) {
				//获取属性值(库中路径)
				String name = elm.attribute("name").getValue();
				LOGGER.info("====从模块集[{}]导入模块====",name);
				// Imported files load with isRoot false, so the tenant scan runs only once, for
				// the root file. Imports can nest.
				this.loadModuleBootstrap(name+"/"+MODULE_FILE_NAME,false);
			}
		}
	}
	
	/**
	 * 解析模块定义文件 (module)
	 * @param root 根元素
	 */
	private void parseProjectModule(Element root) {
		Iterator<Element> it = root.elementIterator( MODULE_NAME );
		while( it.hasNext() ) {
			final Element elm = it.next();
			final String name = elm.attribute("name").getValue();
			// Missing upload or path attributes store null values, while a missing name attribute
			// fails.
			final String upload = elm.attributeValue("upload");
			final String path = elm.attributeValue("path");
			final Map<String, String> module = new HashMap<>(3);
			module.put("upload", upload);
			module.put("path", path);
			map.put(name, module);
			LOGGER.info(">>> 模块：[{}]加载完成", name);
		}
	}
	
	/**
	 * 读取XML模块文件并加载
	 * @param path XML文件所在路径
	 */
	private void loadModuleBootstrap(String path,boolean isRoot) {
		// If the file is missing, the error callback throws a ServiceException with code 506.
		IOTools.getStream(path,(stream)->{
			try {
				//读取XML
				SAXReader reader = new SAXReader();
				Document document = reader.read(stream);
				//加载XML
				Element root = document.getRootElement();
				//提前读取import属性，放置到最高优先级加载
				this.parseImportModule(root);
				// Because of this order, imported modules come first in the map, then tenants,
				// then the root's own modules. A name that is put again replaces its settings but
				// keeps its first position.
				if(isRoot){
					LOGGER.info("====从租户目录导入模块====");
					this.parseTenantModule();
					LOGGER.info("====从本地目录导入模块====");
				}
				//项目模块
				this.parseProjectModule(root);
			} catch (DocumentException e) {
				throw new RuntimeException(e);
			}
		},(errorPath)->{
			throw new ServiceException("模块定义文件["+MODULE_FILE_NAME+"]未找到，相关路径："+errorPath, 506);
		});
	}
}
