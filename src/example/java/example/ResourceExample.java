/*
 * Starts a Spring context the way a host application would and prints logic resources looked up by
 * alias. start registers the tenant and environment bean and a config-center proxy that reads a
 * JSON file, then scans the resource package and refreshes, so the mappers found there are built
 * on those two beans. main passes the command-line arguments to start and asks the LogicMapper for
 * each remaining alias.
 */
package example;

import com.af.v4.system.common.core.enums.EnvType;
import com.af.v4.system.common.core.exception.ServiceException;
import com.af.v4.system.common.core.proxy.liuli.ILiuLiConfigServiceProxy;
import com.af.v4.system.common.core.service.ApplicationService;
import com.af.v4.system.common.resource.mapper.AbstractResourceMapper.CommonResource;
import com.af.v4.system.common.resource.mapper.LogicMapper;

import java.nio.file.Path;

import liuli.LiuLiConfigServiceStub;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * 示例：以宿主应用的身份启动资源映射，并按别名打印逻辑资源
 * <p>参数：租户名 环境类型 别名...；琉璃配置文件由系统属性 liuli.file 给出</p>
 *
 */
public class ResourceExample {

	public static AnnotationConfigApplicationContext start(String tenantName, EnvType envType, Path liuliFile) {
		AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
		// Both beans must be registered before refresh, because scanned components such as
		// LogicMapper take them as constructor arguments.
		context.registerBean(ApplicationService.class, () -> new ApplicationService(tenantName, envType));
		context.registerBean(ILiuLiConfigServiceProxy.class, () -> new LiuLiConfigServiceStub(liuliFile));
		context.scan("com.af.v4.system.common.resource");
		context.refresh();
		return context;
	}

	public static void main(String[] args) {
		Path liuliFile = Path.of(System.getProperty("liuli.file", "src/test/resources/liuli.json"));
		// args[1] must match an EnvType constant name exactly or valueOf throws;
		// try-with-resources closes the context when the loop ends.
		try (AnnotationConfigApplicationContext context = start(args[0], EnvType.valueOf(args[1]), liuliFile)) {
			LogicMapper mapper = context.getBean(LogicMapper.class);
			// Aliases start at index 2, so "standard LOCAL hello root" looks up hello and then
			// root.
			for (int i = 2; i < args.length; i++) {
				// A ServiceException for one alias only prints its message, and the loop goes on
				// to the next alias.
				try {
					CommonResource resource = mapper.getResource(args[i]);
					System.out.println(resource.getJsonParams());
					System.out.println(resource.getSource());
				} catch (ServiceException e) {
					System.out.println(e.getMessage());
				}
			}
		}
	}
}
