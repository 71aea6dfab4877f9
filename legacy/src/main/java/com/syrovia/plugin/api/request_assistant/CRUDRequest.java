/*
 * Holds the rows of one create/update/delete request for JSON serialization: full rows to upsert
 * and key rows to delete, each row a positional Object array. CRUDRequestBuilder fills both lists
 * through the getters and calls minify just before serializing.
 */
package com.syrovia.plugin.api.request_assistant;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public final class CRUDRequest
{
	public static final String DEFAULT_UPSERT_NAME = "UPSERT_ROWS";
	private List<Object[]> UPSERT_ROWS = new ArrayList<>();
	@SuppressWarnings({"all"})
	@SerializedName("DELETE_IDS") private List<Object[]> deleteIDs = new ArrayList<>();

	public List<Object[]> getUpsertRows()
	{
		return UPSERT_ROWS;
	}

	public List<Object[]> getDeleteIDs()
	{
		return deleteIDs;
	}

	/**
	 * Replaces an empty list with null, so that a serializer that skips null fields leaves it out
	 * rather than writing an empty array; afterwards the getters may return null.
	 */
	public void minify()
	{
		if (UPSERT_ROWS != null && UPSERT_ROWS.isEmpty())
		{
			UPSERT_ROWS = null;
		}
		if (deleteIDs != null && deleteIDs.isEmpty())
		{
			deleteIDs = null;
		}
	}
}
