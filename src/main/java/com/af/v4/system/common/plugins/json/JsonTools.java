package com.af.v4.system.common.plugins.json;

import com.af.v4.system.common.plugins.io.IOTools;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * JSON 工具
 *
 */
public class JsonTools {

	/**
	 * 读取类路径下的 JSON 对象文件
	 *
	 * @param path 资源路径
	 * @return JSONObject
	 */
	public static JSONObject readJsonFile(String path) {
		return new JSONObject(IOTools.readText(path));
	}

	/**
	 * 读取类路径下的 JSON 数组文件
	 *
	 * @param path 资源路径
	 * @return JSONArray
	 */
	public static JSONArray readJsonArrayFile(String path) {
		return new JSONArray(IOTools.readText(path));
	}
}
