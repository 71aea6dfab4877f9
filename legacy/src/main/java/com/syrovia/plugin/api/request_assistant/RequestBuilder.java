/*
 * Collects named tables of NumeratedFields rows and named scalars, writes them as a single JSON
 * object, and sends it as a table or delta stream call. Items go into per-name lists in insertion
 * order. buildTextRequest writes the tables first and then the scalars, each as a key. The stream
 * calls need the three-argument constructor, which supplies hyperHive, nameResource and isCached;
 * the no-argument constructor leaves them null.
 */
package com.syrovia.plugin.api.request_assistant;

import android.support.annotation.NonNull;

import com.google.gson.Gson;
import com.syrovia.plugin.api.Call;
import com.syrovia.plugin.api.HyperHive;
import com.syrovia.plugin.api.callparams.DeltaStreamCallParams;
import com.syrovia.plugin.api.callparams.StreamCallParams;
import com.syrovia.plugin.api.callparams.TableStreamCallParams;
import com.syrovia.plugin.helpers.GsonFabric;
import com.syrovia.plugin.models.BaseStatus;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class RequestBuilder<T extends CustomParameter,S extends ScalarParameter>
{
	private static Gson gson = GsonFabric.getSimpleGson();

    /**
     * Table name to its rows. LinkedHashMap keeps first-insertion order, and that order is the key
     * order in the JSON.
     */
    private Map<String, List<NumeratedFields>> paramsMap = new LinkedHashMap<>();
    /**
     * Scalar name to value; a repeated name replaces the earlier value but keeps its original
     * position.
     */
    private Map<String, Object> scalarsMap = new LinkedHashMap<>();
    private FieldGetHelper fieldGetHelper = new FieldGetHelper();
    private HyperHive hyperHive;
    private String nameResource;
    private Boolean isCached;

	public RequestBuilder()
	{
	}

    public RequestBuilder(HyperHive hyperHive, String nameResource, Boolean isCached)
    {
        this();
        this.hyperHive = hyperHive;
        this.nameResource = nameResource;
        this.isCached = isCached;
    }

	public RequestBuilder<T,S> addTableItems(List<? extends T> customParameters)
	{
		for (T customParameter : customParameters)
		{
			addTableItem(customParameter);
		}
		return this;
	}

	public RequestBuilder<T,S> addScalar(String name, Object scalar)
	{
		scalarsMap.put(name, scalar);
		return this;
	}

	public RequestBuilder<T,S> addTableItems(String name, List<? extends T> customParameters)
	{
		for (T customParameter : customParameters)
		{
			addTableItem(name, customParameter);
		}
		return this;
	}
	public RequestBuilder<T,S> addTableItem(String name, NumeratedFields numeratedFields)
	{
	    List<NumeratedFields> params = getParams(name);
	    params.add(numeratedFields);
		return this;
	}

	public RequestBuilder<T,S> addTableItem(T customParameter)
	{
		return addTableItem(customParameter.getParameterName(), customParameter);
	}

	/**
	 * Creates and stores an empty list the first time a name is seen, so items for the same name
	 * append to one list.
	 */
	private List<NumeratedFields> getParams(String name)
	{
		List<NumeratedFields> params = paramsMap.get(name);
		if (params == null)
		{
			params = new ArrayList<>();
			paramsMap.put(name, params);
		}
		return params;
	}

    /**
     * Keys are written as given, with no escaping. For a table "items" holding one row with 5 at
     * position 0 and "a" at position 1, plus the scalar page=2, the output is
     * {"items":[[5,"a"]],"page":2}. With nothing added, the output is {}.
     */
    public String buildTextRequest()
    {
        StringBuilder stringBuilder = new StringBuilder("{");
        String prefix = "";
        for(Map.Entry<String, List<NumeratedFields>> entry : paramsMap.entrySet())
        {
            stringBuilder.append(prefix).append("\"")
            .append(entry.getKey())
            .append("\":");
            stringBuilder.append(gson.toJsonTree(paramsToObject(entry.getValue())).toString());
            prefix = ",";
        }
        for (Map.Entry<String, Object> entry : scalarsMap.entrySet())
        {
            stringBuilder.append(prefix).append("\"")
                    .append(entry.getKey())
                    .append("\":");
            stringBuilder.append(gson.toJsonTree(entry.getValue()).toString());
            prefix = ",";
        }
        String res = stringBuilder.append("}").toString();
        return res;
    }

    /**
     * A null streamCallParams is handed on unchanged to the TableStreamCallParams constructor. Its
     * data is the JSON built at this moment, so items added afterwards are not included.
     */
    public Call<BaseStatus> streamCallTable(StreamCallParams streamCallParams)
    {
        TableStreamCallParams tableStreamCallParams = new TableStreamCallParams(streamCallParams);
        tableStreamCallParams.setData(buildTextRequest());
        return hyperHive.requestAPI.tableStream(nameResource, tableStreamCallParams, BaseStatus.class);
    }

    public Call<BaseStatus> streamCallTable()
    {
        return streamCallTable(null);
    }

    public Call<BaseStatus> streamCallDelta(StreamCallParams streamCallParams)
    {
        DeltaStreamCallParams deltaStreamCallParams = new DeltaStreamCallParams(streamCallParams);
        deltaStreamCallParams.setData(buildTextRequest());
        return hyperHive.requestAPI.deltaStream(nameResource, deltaStreamCallParams, BaseStatus.class);
    }

    public Call<BaseStatus> streamCallDelta()
    {
        return streamCallDelta(null);
    }

    /**
     * Chooses a delta stream when isCached is true and a table stream otherwise. isCached must be
     * non-null, because unboxing null throws NullPointerException.
     */
    public Call<BaseStatus> streamCallAuto(StreamCallParams streamCallParams)
    {
        return isCached
                ? streamCallDelta(streamCallParams)
                : streamCallTable(streamCallParams);
    }

    public Call<BaseStatus> streamCallAuto()
    {
        return streamCallAuto(null);
    }

    public RequestBuilder<T,S> addScalar(S scalar)
    {
        return addScalar(scalar.getName(),scalar.getValue());
    }

	/**
	 * Stores values directly by name, with the same effect as calling addScalar for each one.
	 */
	public RequestBuilder<T,S> addScalars(List<? extends ScalarParameter> scalarParameters)
	{
		for(ScalarParameter scalarParameter: scalarParameters)
		{
			scalarsMap.put(scalarParameter.getName(),scalarParameter.getValue());
		}
		return this;
	}

	public RequestBuilder<T,S> addScalars(Map<String,Object> scalarParametersMap)
	{
		scalarsMap.putAll(scalarParametersMap);
		return this;
	}

	private Object paramsToObject(@NonNull List<NumeratedFields> parameters)
    {
		List<Object> resList = new ArrayList<>();
		for (NumeratedFields parameter : parameters)
		{
			resList.add(paramToArray(parameter));
		}
        return resList;
	}

	private Object[] paramToArray(NumeratedFields parameter)
	{
		if (parameter instanceof ConvertableToArray)
		{
			return paramToArray((ConvertableToArray) parameter);
		}
		Map<Integer, Field> annotatedFields = fieldGetHelper.getParameterFields(parameter);
		// The row length is the highest position plus one, so gaps stay null. For example, fields
		// at positions 0 and 2 give [v0, null, v2]. With no annotated fields the row is empty.
		int size = annotatedFields.isEmpty() ? 0 : Collections.max(annotatedFields.keySet()) + 1;
		Object[] row = new Object[size];
		for (int i = 0; i < size; i++)
		{
			try
			{
				Field field = annotatedFields.get(i);
				if (field != null)
				{
					row[i] = field.get(parameter);
				}
			}
			catch (IllegalAccessException e)
			{
				e.printStackTrace();
			}
		}
		return row;

	}

	private Object[] paramToArray(ConvertableToArray convertableToArray)
	{
		return convertableToArray.toArray();
	}
}
