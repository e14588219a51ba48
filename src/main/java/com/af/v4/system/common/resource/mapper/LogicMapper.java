/*
 * Spring component that specialises the abstract resource mapper for logic resources. It names the
 * resource type, the mapping file "logic.xml" and the folder "logic", and it builds each entry as
 * a plain CommonResource. The constructor passes the module mapper, application service and
 * config-center proxy straight to the superclass.
 */
package com.af.v4.system.common.resource.mapper;

import com.af.v4.system.common.core.proxy.liuli.ILiuLiConfigServiceProxy;
import com.af.v4.system.common.core.service.ApplicationService;
import com.af.v4.system.common.resource.enums.ResourceType;

import java.util.Map;

import org.json.JSONObject;
import org.springframework.stereotype.Component;

/**
 * 逻辑资源映射器
 *
 */
@Component
public class LogicMapper extends AbstractResourceMapper<AbstractResourceMapper.CommonResource> {

	public LogicMapper(ModuleMapper moduleMapper, ApplicationService applicationService, ILiuLiConfigServiceProxy liuLiConfigServiceProxy) {
		super(moduleMapper, applicationService, liuLiConfigServiceProxy);
	}

	@Override
	public ResourceType getResType() {
		return ResourceType.LOGIC;
	}

	@Override
	public String getFileName() {
		return "logic.xml";
	}

	@Override
	public String getFolderName() {
		return "logic";
	}

	/**
	 * attrMap is ignored; the resource keeps only this mapper, the module, the key, the path and
	 * the config-center value.
	 */
	@Override
	protected CommonResource buildResourceImpl(String moduleName, String key, String path, JSONObject liuliValue, Map<String, Object> attrMap) {
		return new CommonResource(this, moduleName, key, path, liuliValue);
	}
}
