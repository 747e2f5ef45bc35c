/*
 * Parses a JSON response envelope from a stream into a ResponseResource, using Android's streaming
 * JsonReader. The envelope holds an authentication status and an array of resources, and each
 * resource carries metadata, rows of data, filters and fields. Each read method consumes exactly
 * one JSON value and leaves the reader just past it, which is what lets the methods nest. Unknown
 * keys are skipped at every level, absent keys leave the target objects at their defaults, and in
 * data rows, field configuration and a filter's default, a JSON null becomes an empty string.
 */
package com.alteren.osmobile.model.resourceDynamic;

import android.util.JsonReader;
import android.util.JsonToken;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class JsonReaderUtil {


	/**
	 * The stream is decoded as UTF-8. readResponseEnveloper closes the reader when it finishes,
	 * and closing the reader also closes this stream.
	 */
	public static ResponseResource getObject(InputStream inputStream) throws IOException {

		JsonReader reader = new JsonReader(new InputStreamReader(inputStream, "UTF-8"));
		return readResponseEnveloper(reader);
	}

	/**
	 * The top-level value must be an object, or beginObject throws. The reader is closed only
	 * after the whole object has been read.
	 */
	private static ResponseResource readResponseEnveloper(JsonReader reader) throws IOException {
		reader.beginObject();
		ResponseResource response = new ResponseResource();

		while (reader.hasNext()) {
			String name = reader.nextName();
			if (name.equals("authenticationStatus")) {
				response.setAuthenticationStatus(reader.nextInt());
			} else if (name.equals("resources")) {
				response.setResources(readResources(reader));
			} else {
				reader.skipValue();
			}
		}

		reader.endObject();
		reader.close();

		return response;
	}

	/**
	 * Each array element must be an object. Keys match exactly and case-sensitively, so a
	 * resource's flag is read from "readonly" while a field's flag is read from "readOnly".
	 */
	private static List<ResourceMetadataSchema> readResources(JsonReader reader) throws IOException {

		reader.beginArray();
		List<ResourceMetadataSchema> resourcesMetadata = new ArrayList<ResourceMetadataSchema>();
		while (reader.hasNext()) {
			reader.beginObject();
			ResourceMetadataSchema resource = new ResourceMetadataSchema();
			while (reader.hasNext()) {

				String name = reader.nextName();
				if (name.equals("name")) {
					resource.setName(reader.nextString());
				} else if (name.equals("version")) {

					resource.setVersion(reader.nextString());
				} else if (name.equals("type")) {

					resource.setType(reader.nextInt());
				} else if (name.equals("readonly")) {

					resource.setReadOnly(reader.nextBoolean());
				} else if (name.equals("exhaustible")) {

					resource.setExhaustible(reader.nextBoolean());
				} else if (name.equals("data")) {

					resource.setData(readData(reader));

				} else if (name.equals("filters")) {

					resource.setFilters(readFilters(reader));

				} else if (name.equals("fields")) {

					resource.setFields(readFields(reader));

				} else {
					reader.skipValue();
				}
			}
			// The resource is added even when none of its keys matched, so it can be left with
			// only default values.
			resourcesMetadata.add(resource);
			reader.endObject();
		}
		reader.endArray();

		return resourcesMetadata;
	}

	private static List<ResourceFilter> readFilters(JsonReader reader) throws IOException {
		List<ResourceFilter> filters = new ArrayList<ResourceFilter>();
		reader.beginArray();

		while (reader.hasNext()) {
			reader.beginObject();
			ResourceFilter filter = new ResourceFilter();
			while (reader.hasNext()) {

				String name = reader.nextName();
				if (name.equals("name")) {
					filter.setName(reader.nextString());
				} else if (name.equals("type")) {

					filter.setType(reader.nextInt());

				} else if (name.equals("required")) {

					filter.setRequired(reader.nextBoolean());

				} else if (name.equals("configuration")) {

					filter.setConfiguration(readConfiguration(reader));
				} else {
					reader.skipValue();
				}
			}
			filters.add(filter);
			reader.endObject();
		}

		reader.endArray();

		return filters;
	}

	private static ResourceFilterConfiguration readConfiguration(JsonReader reader) throws IOException {
		reader.beginObject();
		ResourceFilterConfiguration configuration = new ResourceFilterConfiguration();

		while (reader.hasNext()) {

			String name = reader.nextName();
			if (name.equals("label")) {
				configuration.setLabel(reader.nextString());
			} else if (name.equals("default")) {
				JsonToken jsonToken = reader.peek();
				if (jsonToken == JsonToken.NULL) {
					configuration.setDefaultValue("");
					reader.skipValue();
				} else {
					configuration.setDefaultValue(reader.nextString());
				}

			} else if (name.equals("fields")) {
				// Every element is read with nextString, so the array may hold strings or numbers
				// but not nested values.
				List<String> configurationFields = new ArrayList<String>();
				reader.beginArray();
				while (reader.hasNext()) {
					configurationFields.add(reader.nextString());
				}
				reader.endArray();
				configuration.setFields(configurationFields);
			} else {
				reader.skipValue();
			}

		}

		reader.endObject();
		return configuration;
	}

	private static List<ResourceField> readFields(JsonReader reader) throws IOException {
		List<ResourceField> fields = new ArrayList<ResourceField>();
		reader.beginArray();

		while (reader.hasNext()) {
			reader.beginObject();
			ResourceField field = new ResourceField();
			while (reader.hasNext()) {
				String name = reader.nextName();
				if (name.equals("name")) {
					field.setName(reader.nextString());
				} else if (name.equals("required")) {

					field.setRequired(reader.nextBoolean());
				} else if (name.equals("type")) {

					field.setType(reader.nextInt());
				} else if (name.equals("readOnly")) {
					field.setReadOnly(reader.nextBoolean());
				} else if (name.equals("configuration")) {

					// The field configuration is a flat object whose values getNextValue turns
					// into strings: {"max":10,"multi":true,"hint":null} becomes max="10",
					// multi="true", hint="".
					reader.beginObject();

					HashMap<String, String> configuration = new HashMap<String, String>();
					while (reader.hasNext()) {
						configuration.put(reader.nextName(), getNextValue(reader));
					}
					field.setConfiguration(configuration);

					reader.endObject();
				} else {
					reader.skipValue();
				}
			}

			fields.add(field);
			reader.endObject();
		}

		reader.endArray();

		return fields;
	}

	/**
	 * Booleans become "true" or "false" and null becomes "". Numbers and strings go through
	 * nextString, and a nested array or object makes nextString throw IllegalStateException.
	 */
	private static String getNextValue(JsonReader reader) throws IOException {
		String value;

		JsonToken jsonToken = reader.peek();
		switch (jsonToken) {

			case BOOLEAN:
				value = String.valueOf(reader.nextBoolean());
				break;

			case NULL:
				reader.skipValue();
				value = "";
				break;

			default:
				value = reader.nextString();
				break;
		}

		return value;
	}

	/**
	 * Each data row is an object that becomes one map, with values converted the same way
	 * getNextValue converts them. If a key repeats within a row, the last value wins because put
	 * overwrites.
	 */
	private static List<HashMap<String, String>> readData(JsonReader reader) throws IOException {

		List<HashMap<String, String>> datas = new ArrayList<HashMap<String, String>>();
		reader.beginArray();

		while (reader.hasNext()) {
			reader.beginObject();

			HashMap<String, String> resources = new HashMap<String, String>();
			while (reader.hasNext()) {
				String name = reader.nextName();
				JsonToken jsonToken = reader.peek();
				if (jsonToken == JsonToken.NULL) {
					reader.skipValue();
					resources.put(name, "");
				} else if (jsonToken == JsonToken.BOOLEAN) {
					resources.put(name, String.valueOf(reader.nextBoolean()));
				} else {
					String value = reader.nextString();
					resources.put(name, value);
				}
			}

			datas.add(resources);
			reader.endObject();
		}
		reader.endArray();
		return datas;
	}
}
