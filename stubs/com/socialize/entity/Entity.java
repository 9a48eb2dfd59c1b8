package com.socialize.entity;

/** Stand-in for Socialize's Entity: the thing shared, a key (its URL), a name (its text), a type and meta data. */
public class Entity {
	private final String key;
	private final String name;
	private String type;
	private String metaData;

	private Entity(String key, String name) {
		this.key = key;
		this.name = name;
	}

	public static Entity newInstance(String key, String name) {
		return new Entity(key, name);
	}

	public String getKey() {
		return key;
	}

	public String getName() {
		return name;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getMetaData() {
		return metaData;
	}

	public void setMetaData(String metaData) {
		this.metaData = metaData;
	}
}
