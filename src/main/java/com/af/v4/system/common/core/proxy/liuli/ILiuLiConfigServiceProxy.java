package com.af.v4.system.common.core.proxy.liuli;

import org.json.JSONObject;

/**
 * 琉璃配置中心服务代理
 *
 */
public interface ILiuLiConfigServiceProxy {

	/**
	 * 获取琉璃配置内容
	 *
	 * @param alias 资源别名
	 * @return 配置内容，配置中心没有该别名时为 null
	 */
	JSONObject get(String alias);
}
