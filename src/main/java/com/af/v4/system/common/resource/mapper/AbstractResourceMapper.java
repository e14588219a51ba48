/*
 * Builds, for one resource type, a registry that maps each alias to a resource object, and
 * resolves aliases against it at run time. At startup it reads the root mapping file, then the
 * mapping file of each module that ModuleMapper lists. Each matching XML element becomes a
 * resource through the subclass's buildResourceImpl. getResource tries each candidate alias as a
 * tenant-suffixed key, then as a plain key, then through the config proxy. Proxy results are
 * stored back into the same map and replaced only when their version rises. Content is read on
 * demand through CommonResource.getSource, and in PROD it is kept in a shared per-type Caffeine
 * cache.
 */
package com.af.v4.system.common.resource.mapper;

import cn.hutool.core.lang.Tuple;

import com.af.v4.system.common.core.enums.EnvType;
import com.af.v4.system.common.core.exception.ServiceException;
import com.af.v4.system.common.core.proxy.liuli.ILiuLiConfigServiceProxy;
import com.af.v4.system.common.core.service.ApplicationService;
import com.af.v4.system.common.plugins.io.IOTools;
import com.af.v4.system.common.resource.enums.ResourceType;
import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import jakarta.annotation.PostConstruct;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;
import org.json.JSONArray;
import org.json.JSONObject;
import org.jspecify.annotations.NonNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * 抽象资源映射器
 *
 */
@Component
public abstract class AbstractResourceMapper<T extends AbstractResourceMapper.CommonResource> {

	/**
	 * 公有云数据路径值
	 */
	public static final String DEFAULT_CLOUD_DATA_PATH_VALUE = "cloudData";

	protected static final Logger LOGGER = LoggerFactory.getLogger( AbstractResourceMapper.class );

	/**
	 * 标识是否为JUnit测试环境，true 则为 JUnit测试环境
	 */
	private static final boolean IS_JUNIT_TEST = isJUnitTest();

	/**
	 * Holds one content cache per ResourceType, keyed by resource alias. It is static, so every
	 * mapper instance of the same type shares one cache.
	 */
	private static final Map<ResourceType,Cache<@NonNull String,String>> CACHE_MAP = new EnumMap<>(ResourceType.class );

	static {
		for(ResourceType type : ResourceType.values()){
			// Every enum constant gets a cache capped at 100 entries, so getCache never returns
			// null for a known type.
			CACHE_MAP.put(type,Caffeine.newBuilder().maximumSize(100).build());
		}
	}

	/**
	 * 租户模块目录名
	 */
	public static final String TENANT_MODULE_NAME = "tenants";

	/**
	 * Walks the stack of the thread that first initialises this class and returns true if any
	 * frame's class is under org.junit. The result is fixed for the class's lifetime.
	 */
	private static boolean isJUnitTest() {
		for (StackTraceElement element : Thread.currentThread().getStackTrace()) {
			if (element.getClassName().startsWith("org.junit.")) {
				return true;
			}
		}
		return false;
	}

	/**
	 * A null value means the map is not yet loaded, and loadMap relies on this to run only once.
	 * Keys are plain aliases, alias@tenant for tenant modules, visual-module keys, and
	 * liuliRes-... keys for proxy results.
	 */
	protected volatile Map<String,T> allResourceMappingInfoMap;

	/**
	 * 获取该映射器映射动作代表的系统资源类型
	 * @return 资源类型 ResourceType
	 */
	public abstract ResourceType getResType();

	/**
	 * 获取资源映射定义文件名（各模块相关）
	 *
	 * @return 资源映射定义文件名
	 */
	public abstract String getFileName();

	/**
	 * 获取资源映射目录名
	 * @return 资源映射目录名
	 */
	public abstract String getFolderName();

	/**
	 * Only run-time additions from getResourceByLiuli take this lock; startup additions through
	 * addResMapping do not.
	 */
	private final Lock resMappingLock = new ReentrantLock();

	protected final ILiuLiConfigServiceProxy liuLiConfigServiceProxy;

	protected final ApplicationService applicationService;

	private final ModuleMapper moduleMapper;

	protected AbstractResourceMapper(ModuleMapper moduleMapper, ApplicationService applicationService, ILiuLiConfigServiceProxy liuLiConfigServiceProxy){
		this.moduleMapper = moduleMapper;
		this.applicationService = applicationService;
		this.liuLiConfigServiceProxy = liuLiConfigServiceProxy;
	}

	@PostConstruct
	protected void loadMap(){

		// Makes a second call a no-op once the registry exists.
		if(allResourceMappingInfoMap != null){
			return;
		}

		// 初始化资源集合Map
		allResourceMappingInfoMap = Collections.synchronizedMap(new LinkedHashMap<>(128));
		// 先加载根目录模块的资源
		putMapByRoot();
		// 遍历模块定义，逐个加载模块下的资源
		moduleMapper.getMap().forEach((key,value) -> {
			// A module's "path" is its parent folder, for example "tenants" for tenant modules,
			// and is passed on as the parent. mappingVisualModules arrives as a JSON array string
			// and is parsed here.
			String path = value.get("path");
			String mappingVisualModulesStr = value.get("mappingVisualModules");
			JSONArray mappingVisualModules = null;
			if(mappingVisualModulesStr != null){
				mappingVisualModules = new JSONArray(mappingVisualModulesStr);
			}
			// Any failure while loading a module is rethrown unchecked, so bean initialisation
			// fails instead of starting with a partial registry.
			try {
				putMapByModule(key, path, mappingVisualModules);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
	}

	private void putMapByRoot(){
		this.putMapByModule(null,null,null);
	}

	private void putMapByModule(String name, String parent, JSONArray mappingVisualModules){
		String fileName = getFileName();
		ResourceType resType = getResType();
		String path;
		if(parent == null){
			if(name == null){
				path = fileName;
			}else{
				path = name + "/" + fileName;
			}
		}else{
			path = parent +"/"+ name +"/" + fileName;
		}
		IOTools.getStream(path, (stream)-> {
			SAXReader reader = new SAXReader();
			Document document;
			try {
				document = reader.read(stream);
			} catch (DocumentException e) {
				throw new RuntimeException(e);
			}
			Element root = document.getRootElement();
			// Only direct children of the root whose tag equals the resource type's value become
			// resources.
			Iterator<Element> item = root.elementIterator(resType.getValue());
			while (item.hasNext()) {
				final Element element = item.next();
				buildLocalRes(element, name, parent, mappingVisualModules);
			}
		});
	}

	/**
	 * Returns the live registry itself, so callers see later run-time additions.
	 */
	public final Map<String,T> getAllMap(){ return allResourceMappingInfoMap; }

	/**
	 * 根据别名获取资源配置信息
	 * @param isThrowExceptionOnResourceNotFound 未找到资源时是否抛出异常
	 * @return 资源配置信息 CommonResource 对象
	 */
	public final T getResource(String key, Boolean isThrowExceptionOnResourceNotFound, Boolean enableLiuliConfig){
		// Any tenant other than "standard" or "standard_test" gets tenant lookups. For key
		// "getUser" under tenant "acme", each candidate is tried as "getUser@acme", then
		// "getUser", then the proxy with "getUser", and the first hit ends the loop.
		String[] candidateAlias = getCandidateAliasList(key);
		String tenantName = applicationService.getTenantName();
		boolean isTenant = !tenantName.equals("standard")&&!tenantName.equals("standard_test");
		T result = null;
		for(String alias : candidateAlias){
			if(isTenant){
				String aliasItem = alias + "@" + tenantName;
				if(allResourceMappingInfoMap.containsKey(aliasItem)){
					result = allResourceMappingInfoMap.get(aliasItem);
					break;
				}
			}
			if (allResourceMappingInfoMap.containsKey(alias)){
				result = allResourceMappingInfoMap.get(alias);
				break;
			}
			if(enableLiuliConfig){
				T res = getResourceByLiuli(alias);
				if (res != null) {
					result = res;
					break;
				}
			}
		}
		if(result!=null){
			if(LOGGER.isDebugEnabled()){
				LOGGER.debug("资源信息：{}",result.getJsonParams());
			}
			return result;
		}
		// With the flag false, a miss returns null rather than throwing.
		if(isThrowExceptionOnResourceNotFound) {
			throw new ServiceException(getResType()+"资源["+key+"]未找到", 400);
		}
		return null;
	}

	/**
	 * Looks up the alias through the config proxy and caches the result. The cache key is
	 * "liuliRes-" plus the alias, with "@" and the content's own tenantAlias appended unless that
	 * is "standard". For example, alias "getUser" with tenantAlias "acme" gives
	 * "liuliRes-getUser@acme".
	 */
	private T getResourceByLiuli(String alias){
		final JSONObject liuliContent = liuLiConfigServiceProxy.get(alias);
		if(liuliContent==null){
			return null;
		}
		String liuLiResKey = "liuliRes-" + alias;
		String resTenantName = liuliContent.getJSONObject("$globalProp").getString("tenantAlias");
		if(!resTenantName.equals("standard")){
			liuLiResKey = liuLiResKey + "@" + resTenantName;
		}
		Tuple tuple = this.reuseResourceObject(allResourceMappingInfoMap.get(liuLiResKey), liuliContent, alias);
		// Tuple slot 0 says whether the resource was newly built and slot 1 holds the resource.
		// Only a newly built one is written back, under the lock.
		T resource = tuple.get(1);
		if((Boolean) tuple.get(0)){
			this.safeAddResMapping(liuLiResKey,resource);
		}
		return resource;
	}

	/**
	 * 根据别名获取资源配置
	 * <p>安全获取，如果未获取成功，则会抛出异常</p>
	 *
	 * @param key 资源别名
	 * @return 资源配置
	 */
	public final T getResource( String key ) {
		return this.getResource( key, true, true );
	}

	public final boolean hasResource( String key ) {
		if(key == null){
			LOGGER.error("资源名不能为null");
			return false;
		}
		// Uses the non-throwing lookup with the proxy enabled, so the result is true when a local
		// or proxy resource exists.
		return Optional.ofNullable(this.getResource(key,false,true)).isPresent();
	}

	/**
	 * 根据原始别名获取候选别名
	 *
	 * @param originAlias 资源别名
	 * @return 候选别名数组
	 */
	@SuppressWarnings("SameReturnValue")
	protected String[] getCandidateAliasList(String originAlias) {
		// By default the only candidate is the alias itself; subclasses can override this to add
		// fallback aliases, which are tried in array order.
		return new String[]{originAlias};
	}

	/**
	 * 获取资源的实际 Key
	 * @param element 元素
	 * @param moduleName 模块名
	 * @param parentModuleName 父模块名
	 * @return Key
	 */
	private String getResRealKey(Element element, String moduleName, String parentModuleName){
		// A root-level resource has a null module name, which becomes "" so the startsWith check
		// below cannot fail.
		if(moduleName==null){
			moduleName = "";
		}
		String key = element.attribute( "alias" ).getValue();
		// 如果是JUnit测试环境，则对测试模块资源ID增加前缀 test_
		if (IS_JUNIT_TEST && moduleName.startsWith("test_")) {
			key = "test_" + key;
		}
		// For alias "a" in tenant module "acme" the key becomes "a@acme", which getResource
		// matches. Binary resources never get this suffix.
		if(!this.isBinaryResource() && Objects.equals(parentModuleName, TENANT_MODULE_NAME)){
			key = key + "@" + moduleName;
		}
		return key;
	}

	/**
	 * 获取本地映射文件的资源
	 * @param element 本地映射列表中的Element元素，包括alias属性和path属性
	 * @param moduleName 模块名
	 * @param parentModuleName 父模块名
	 * @param mappingVisualModules 虚拟映射模块数组，模块别名数组
	 */
	private void buildLocalRes(Element element, String moduleName, String parentModuleName, JSONArray mappingVisualModules) {
		// An element whose getResPath returns null is skipped entirely.
		String key = getResRealKey(element,moduleName,parentModuleName);
		String resPath = getResPath(element,moduleName,parentModuleName);
		if(resPath != null) {
			Map<String,Object> attrMap = element.attributes().stream().collect(Collectors.toMap(Node::getName, Attribute::getValue));
			T res = this.buildResource(moduleName, key, resPath, null, attrMap);
			this.addResMapping(key,res);
			// The same resource object is also registered under the key each visual module name
			// would produce. With parent "tenants" and visual module "acme2", alias "a" also maps
			// to "a@acme2". These extra keys go through addResMapping directly, without the
			// duplicate check, so they replace any existing entry.
			if(mappingVisualModules!=null){
				for (Object mappingVisualModule : mappingVisualModules) {
					String mappingKey = getResRealKey(element, mappingVisualModule.toString(), parentModuleName);
					this.addResMapping(mappingKey,res);
				}
			}
		}
	}

	private void addResMapping(String key,T resource){
		// A plain put that replaces any existing value under the key.
		this.allResourceMappingInfoMap.put(key, resource);
	}

	private void safeAddResMapping(String key,T resource){
		this.resMappingLock.lock();
		try {
			this.addResMapping(key,resource);
		}finally {
			this.resMappingLock.unlock();
		}
	}

	/**
	 * 根据资源别名，获取资源的内容
	 *
	 * @param resource 资源对象
	 * @return 内容
	 */
	private String getValueByResource(CommonResource resource) {
		// Binary types have no text content and fail here.
		if(this.isBinaryResource()){
			throw new ServiceException("二进制资源类型["+getResType()+"]不支持获取资源内容");
		}
		String filePath = resource.getPath();
		// 云端数据
		if (filePath.equals(DEFAULT_CLOUD_DATA_PATH_VALUE)) {
			return resource.getLiuLiValue().getString("source");
		} else if (this.applicationService.getEnvType() != EnvType.PROD) {
			return loadValueByResource(resource);
		}
		// 缓存
		return this.getCache().get(resource.getAlias(), s -> loadValueByResource(resource));
	}

	/**
	 * Line endings are turned from CRLF to LF before rewriteSource, so overriding rewriters only
	 * ever see LF.
	 */
	private String loadValueByResource(CommonResource resource) {
		String filePath = resource.getPath();
		String source = IOTools.readText(filePath);
		// 鉴于Windows换行符为CRLF问题，这里将其统一转为LF，不影响其他操作系统
		source = source.replace("\r\n", "\n");
		//重写源码
		source = this.rewriteSource(source);
		return source;
	}

	/**
	 * 获取资源配置文件的路径
	 *
	 * @param element Element（文档节点）
	 * @param moduleName 模块名
	 * @param parentModuleName 父模块名
	 * @return 资源配置文件的路径
	 */
	protected String getResPath(Element element, String moduleName, String parentModuleName) {
		Attribute pathAttribute = element.attribute( "path" );
		String path = pathAttribute.getValue();
		String folderName = this.getFolderName();
		// For example, module "user", folder "logic", path "a.logic" gives "user/logic/a.logic".
		// Under tenant "acme" it gives "tenants/acme/logic/a.logic", at the root "logic/a.logic".
		return (parentModuleName==null?(moduleName==null?"":moduleName+"/")+folderName+"/":parentModuleName+"/"+moduleName+"/"+folderName+"/")+path;
	}

	/**
	 * 构建资源对象，并校验资源是否重复注册
	 *
	 * @param moduleName 模块名
	 * @param key        Key
	 * @param path       资源路径
	 * @param attrMap    属性字典对象（键值对形式，xml节点上的属性名/值）
	 * @return 资源对象 CommonResource
	 */
	private T buildResource(String moduleName, String key, String path, JSONObject liuliValue, Map<String, Object> attrMap) {
		// The object is built before the duplicate check. Cloud-data entries skip the check
		// because proxy results replace each other by version.
		T resource = this.buildResourceImpl(moduleName, key, path, liuliValue, attrMap);
		if(!path.equals(DEFAULT_CLOUD_DATA_PATH_VALUE) && this.allResourceMappingInfoMap.containsKey(key)) {
			final T existingResource = this.allResourceMappingInfoMap.get(key);
			// 二进制资源路径相同时允许重复注册，否则视为资源重复注册
			if(!(this.isBinaryResource() && existingResource.getPath().equals(resource.getPath()))) {
				throw new ServiceException(this.getResType()+"资源["+key+"]重复注册："
						+"已存在资源："
						+"模块["+existingResource.getModuleName()+"],路径["+ existingResource.getPath()+ "];"
						+"待注册资源："
						+"模块["+resource.getModuleName()+"],路径["+ resource.getPath()+ "];", 506);
			}
		}
		return resource;
	}

	/**
	 * 具体构建资源对象实现
	 *
	 * @param moduleName 模块名
	 * @param key 资源别名
	 * @param path 路径
	 * @param attrMap 属性字典对象
	 * @return 子类资源对象 CommonResource
	 */
	protected abstract T buildResourceImpl(String moduleName, String key, String path, JSONObject liuliValue, Map<String,Object> attrMap);

	/**
	 * 重写源码
	 * @param source 源码
	 * @return 重写后的源码
	 */
	protected String rewriteSource(final String source){
		// By default the source is returned unchanged; binary types throw, and subclasses can
		// override this to transform text.
		if(this.isBinaryResource()){
			throw new ServiceException("二进制资源类型["+getResType()+"]不支持重写源");
		}
		return source;
	}

	/**
	 * 获取缓存对象
	 */
	private Cache<@NonNull String, String> getCache(){
		return CACHE_MAP.get(this.getResType());
	}

	/**
	 * 是否是二进制资源
	 * @return 是否是二进制类型，允许重复注册相同的资源
	 */
	protected boolean isBinaryResource(){
		return false;
	}

	public boolean isSupportCompile(){
		return true;
	}

	/**
	 * Decides whether a cached proxy resource can be reused. If the cached version is "3" and the
	 * new one is "4", isNew is true and the resource is rebuilt; a new version of "3" keeps the
	 * cached object. A missing version counts as 0 when cached but 1 when new, so 1 > 0 and it is
	 * rebuilt. A non-numeric version makes Integer.parseInt throw.
	 */
	private Tuple reuseResourceObject(T resource,final JSONObject liuliContent,final String alias){
		final JSONObject globalProp = liuliContent.getJSONObject("$globalProp");
		// The module name comes from $globalProp "module", or null if it is absent. The attributes
		// come from $configProp, and the path is set to the cloud-data marker.
		final Supplier<T> func = () -> this.buildResource(globalProp.optString("module",null),alias,DEFAULT_CLOUD_DATA_PATH_VALUE,liuliContent,liuliContent.getJSONObject("$configProp").toMap());
		if(resource==null){
			return new Tuple(true,func.get());
		}
		int existingVersion = Integer.parseInt(resource.getLiuLiValue().getJSONObject("$globalProp").optString("version","0"));
		int newVersion = Integer.parseInt(globalProp.optString("version","1"));
		boolean isNew = newVersion>existingVersion;
		return new Tuple(isNew,isNew?func.get():resource);
	}

	/**
	 * 资源通用对象
	 */
	static public class CommonResource{

		/**
		 * 所属映射器
		 */
		private final AbstractResourceMapper<?> mapper;

		/**
		 * 模块名
		 */
		private final String moduleName;

		/**
		 * 唯一别名
		 */
		private final String alias;

		/**
		 * 资源路径
		 */
		private final String path;

		/**
		 * Raw proxy content for cloud resources; buildLocalRes passes null, so it is null for
		 * resources read from local files.
		 */
		private final JSONObject liuLiValue;

		/**
		 * Package-private, so only subclasses in this package can construct resources.
		 */
		CommonResource(AbstractResourceMapper<? extends CommonResource> mapper, String moduleName, String alias, String path, JSONObject liuLiValue){
			this.mapper = mapper;
			this.moduleName = moduleName;
			this.alias = alias;
			this.path = path;
			this.liuLiValue = liuLiValue;
		}

		/**
		 * 获取资源别名
		 *
		 * @return 资源别名/名称
		 */
		public String getAlias() { return alias; }

		/**
		 * 获取配置键对应的路径（或值）
		 *
		 * @return 路径（或 Value 值）
		 */
		public String getPath() { return path; }

		/**
		 * 获取模块名
		 *
		 * @return 模块名
		 */
		public String getModuleName() { return moduleName; }

		/**
		 * 获取琉璃配置内容
		 *
		 * @return 琉璃配置内容
		 */
		public JSONObject getLiuLiValue() { return liuLiValue; }

		/**
		 * 获取资源详细属性（JSONObject对象）
		 *
		 * @return JSONObject对象
		 */
		public JSONObject getJsonParams() {
			// Builds a fresh JSONObject on every call. A null liuLiValue is not added as a key by
			// org.json's put.
			return new JSONObject()
					.put("alias", this.getAlias())
					.put("path", this.getPath())
					.put("moduleName", this.getModuleName())
					.put("resType", mapper.getResType().getValue())
					.put("liuliValue",this.liuLiValue);
		}

		/**
		 * 获取配置项名称对应的源码
		 * @return 源码 String
		 */
		public String getSource(){
			// Delegates to the owning mapper so that its binary check, cloud-data handling and
			// cache all apply.
			return mapper.getValueByResource(this);
		}

	}

	/**
	 * 手机端资源支持接口
	 */
	public interface MobileResourceSupport {
		/**
		 * 是否是手机端资源
		 * @return 是否是手机端资源
		 */
		boolean isMobile();
	}

	/**
	 * 数据源资源支持接口
	 */
	public interface DataSourceResourceSupport {
		/**
		 * 获取数据源
		 * @return 数据源
		 */
		String getDataSource();
	}

}
