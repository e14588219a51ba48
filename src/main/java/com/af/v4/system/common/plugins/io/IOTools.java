/*
 * Reads classpath resources through the current thread's context class loader. The three-argument
 * getStream does the work: it gives a found stream to the consumer and closes it afterwards, or
 * passes the path to the error consumer when nothing is found. The two-argument form ignores
 * missing resources, and readText returns the whole resource as UTF-8 text or throws a 404
 * ServiceException.
 */
package com.af.v4.system.common.plugins.io;

import com.af.v4.system.common.core.exception.ServiceException;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;

/**
 * 类路径资源读取工具
 *
 */
public class IOTools {

	/**
	 * 读取类路径资源，资源不存在时不做处理
	 *
	 * @param path     资源路径，可带或不带开头的 /
	 * @param consumer 资源流的处理
	 */
	public static void getStream(String path, Consumer<InputStream> consumer) {
		getStream(path, consumer, errorPath -> {});
	}

	/**
	 * 读取类路径资源
	 *
	 * @param path          资源路径，可带或不带开头的 /
	 * @param consumer      资源流的处理
	 * @param errorConsumer 资源不存在时的处理，参数为资源路径
	 */
	public static void getStream(String path, Consumer<InputStream> consumer, Consumer<String> errorConsumer) {
		// Class loader resource names take no leading slash, so "/logic/a.xml" becomes
		// "logic/a.xml"; using the context loader lets a loader set on the thread decide what is
		// found.
		InputStream stream = Thread.currentThread().getContextClassLoader()
				.getResourceAsStream(path.startsWith("/") ? path.substring(1) : path);
		if (stream == null) {
			errorConsumer.accept(path);
			return;
		}
		// The stream is closed even when the consumer throws.
		try (stream) {
			consumer.accept(stream);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * 读取类路径资源的文本（UTF-8）
	 *
	 * @param path 资源路径，可带或不带开头的 /
	 * @return 文本
	 */
	public static String readText(String path) {
		// A StringBuilder is used because the lambda can only capture an effectively final local.
		StringBuilder text = new StringBuilder();
		getStream(path, stream -> {
			try {
				text.append(new String(stream.readAllBytes(), StandardCharsets.UTF_8));
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}, errorPath -> {
			throw new ServiceException("资源文件[" + errorPath + "]未找到", 404);
		});
		return text.toString();
	}
}
