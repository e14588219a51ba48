// Stand-in for the 琉璃 config center, a server that can't be had here (see README).
package liuli;

import com.af.v4.system.common.core.proxy.liuli.ILiuLiConfigServiceProxy;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONObject;

/**
 * 琉璃配置中心的替身（stand-in）：真实的配置中心在此不可用。
 * <p>每次 get 都读取一个 JSON 文件（别名到配置内容的对象），返回该别名的内容，没有时为 null</p>
 *
 */
public class LiuLiConfigServiceStub implements ILiuLiConfigServiceProxy {

	private final Path file;

	public LiuLiConfigServiceStub(Path file) {
		this.file = file;
	}

	@Override
	public JSONObject get(String alias) {
		try {
			return new JSONObject(Files.readString(file)).optJSONObject(alias);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
