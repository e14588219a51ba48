/*
 * Immutable holder of the tenant name and environment type, fixed at construction; ResourceExample
 * builds one from command-line arguments and registers it as a bean.
 */
package com.af.v4.system.common.core.service;

import com.af.v4.system.common.core.enums.EnvType;

/**
 * 应用服务，提供应用的租户名和运行环境，由使用本库的应用给出
 *
 */
public class ApplicationService {

	private final String tenantName;

	private final EnvType envType;

	public ApplicationService(String tenantName, EnvType envType) {
		this.tenantName = tenantName;
		this.envType = envType;
	}

	public String getTenantName() {
		return tenantName;
	}

	public EnvType getEnvType() {
		return envType;
	}
}
