package com.garlatro.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * com.garlatro.util的小型替代实现（原库无法获得）：读取.properties配置文件。
 */
public class PropertiesParser {
	private static Properties properties = new Properties();

	/**
	 * 加载配置文件，取代之前加载的内容
	 */
	public static void load(String path) {
		Properties loaded = new Properties();
		try (InputStream is = new FileInputStream(path)) {
			loaded.load(is);
		} catch (IOException e) {
			e.printStackTrace();
		}
		properties = loaded;
	}

	/**
	 * 按类型返回键值（int/long/String），键不存在时返回null
	 */
	public static Object get(String key, Class<?> type) {
		String value = properties.getProperty(key);
		if (value == null) {
			return null;
		}
		value = value.trim();
		if (type == int.class || type == Integer.class) {
			return Integer.valueOf(value);
		}
		if (type == long.class || type == Long.class) {
			return Long.valueOf(value);
		}
		return value;
	}
}
