/*
 * Turns rows of strings back into annotated NumeratedFields objects, the reverse of the row
 * building in RequestBuilder. Each string at index i is parsed to the type of the field mapped to
 * position i and set on a new instance. getNumeratedFieldsFromStandartAnswer first parses a status
 * response and applies this to the first raw table's data rows.
 */
package com.syrovia.plugin.api.request_assistant;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.syrovia.plugin.models.StatusRawDataListTable;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A single enum constant gives one shared instance, so one FieldGetHelper cache serves every
 * caller.
 */
public enum RequestAdapter
{
	REQUEST_ADAPTER_INSTANCE;
	private FieldGetHelper fieldGetHelper = new FieldGetHelper();
	private Gson gson = new GsonBuilder().create();

	@SuppressWarnings("all")
	public <T extends NumeratedFields> void addAllToSource(List<T> source, List<List<String>> params, Class<T> tClass) throws IllegalAccessException
	{
		for (List<String> param : params)
		{
			source.add(getNumeratedFieldsFromList(param, tClass));
		}
	}

	@SuppressWarnings("all")
	public <T extends NumeratedFields> T getNumeratedFieldsFromList(List<String> param, Class<T> tClass) throws IllegalAccessException
	{
		Map<Integer, Field> annotatedFields = fieldGetHelper.getParameterFields(tClass);
		// The object is created by deserializing an empty JSON object, not by calling a
		// constructor directly.
		T result = gson.fromJson("{}", tClass);
		// Strings whose index has no mapped field, or only a null placeholder, are skipped. Fields
		// with no matching string keep whatever value the new instance already has.
		for (int i = 0; i < param.size(); i++)
		{
			Field field = annotatedFields.get(i);
			if (field != null)
			{
				Class<?> type = field.getType();
				Object value = getTypedValue(param.get(i), type);
				annotatedFields.get(i).set(result, value);
			}
		}
		return result;
	}

	@SuppressWarnings("all")
	public <T extends NumeratedFields> List<T> getNumeratedFieldsFromStandartAnswer(String rawListTable, Class<T> tClass) throws IllegalAccessException
	{
		StatusRawDataListTable statusDataTable = gson.fromJson(rawListTable, StatusRawDataListTable.class);
		// Returns null both when the status is not OK and when result is missing. Only the first
		// entry of raw is read, so raw must hold at least one table.
		if (statusDataTable.isOk() && statusDataTable.result != null)
		{
			List<T> result = new ArrayList<>(statusDataTable.result.raw.get(0).data.size());
			for (int i = 0; i < statusDataTable.result.raw.get(0).data.size(); i++)
			{
				result.add(getNumeratedFieldsFromList(statusDataTable.result.raw.get(0).data.get(i), tClass));
			}
			return result;
		}
		else
		{
			return null;
		}
	}

	/**
	 * Supports only String, boxed and primitive numbers, and Boolean; any other type gives null.
	 * Numeric parse errors throw NumberFormatException, for example "abc" for an int field.
	 * Boolean.parseBoolean yields true only for "true", ignoring case, and false otherwise.
	 */
	private Object getTypedValue(String s, Class<?> type)
	{
		Object value = null;
		if (type == String.class)
		{
			value = s;
		}
		else if (type == Integer.class || type == int.class)
		{
			value = Integer.parseInt(s);
		}
		else if (type == Double.class || type == double.class)
		{
			value = Double.parseDouble(s);
		}
		else if (type == Float.class || type == float.class)
		{
			value = Float.parseFloat(s);
		}
		else if (type == Byte.class || type == byte.class)
		{
			value = Byte.parseByte(s);
		}
		else if (type == Boolean.class || type == boolean.class)
		{
			value = Boolean.parseBoolean(s);
		}
		else if (type == Short.class || type == short.class)
		{
			value = Short.parseShort(s);
		}
		else if (type == Long.class || type == long.class)
		{
			value = Long.parseLong(s);
		}
		return value;
	}
}
