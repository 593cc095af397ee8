package com.garlatro.util;

import java.lang.reflect.Constructor;
import java.lang.reflect.Type;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSerializer;

/**
 * com.garlatro.util的小型替代实现（原库无法获得）：以JSON对象传递的具名参数表。
 */
public class ArgumentMaker {
	/**
	 * 异常只保留类名、消息和原因：JDK 9以后gson无法反射Throwable的字段
	 */
	public static Gson gson = new GsonBuilder()
			.registerTypeHierarchyAdapter(Throwable.class, (JsonSerializer<Throwable>) (src, type, context) -> {
				JsonObject object = new JsonObject();
				object.addProperty("class", src.getClass().getName());
				object.addProperty("message", src.getMessage());
				if (src.getCause() != null) {
					object.add("cause", context.serialize(src.getCause(), Throwable.class));
				}
				return object;
			})
			.registerTypeHierarchyAdapter(Throwable.class, (JsonDeserializer<Throwable>) (json, type, context) -> {
				JsonObject object = json.getAsJsonObject();
				String className = object.get("class").getAsString();
				JsonElement message = object.get("message");
				String text = message == null || message.isJsonNull() ? null : message.getAsString();
				Throwable throwable;
				try {
					Constructor<?> constructor = Class.forName(className).getConstructor(String.class);
					throwable = (Throwable) constructor.newInstance(text);
				} catch (Exception e) {
					throwable = new RuntimeException(className + ": " + text);
				}
				if (object.has("cause")) {
					throwable.initCause(context.deserialize(object.get("cause"), Throwable.class));
				}
				return throwable;
			})
			.create();

	private JsonObject arguments;

	public ArgumentMaker() {
		arguments = new JsonObject();
	}

	public ArgumentMaker(String json) {
		arguments = JsonParser.parseString(json).getAsJsonObject();
	}

	public void addArg(String name, Object value) {
		arguments.add(name, gson.toJsonTree(value));
	}

	public Object getArg(String name, Type type) {
		return gson.fromJson(arguments.get(name), type);
	}

	@Override
	public String toString() {
		return arguments.toString();
	}
}
