/*
 * Turns annotated NumeratedFields objects into a serialized CRUDRequest. Upsert rows take every
 * @ParameterField value in position order, through FieldGetHelper. Delete rows take only the
 * @PrimaryKey values, found by this class's own reflection. Each add method appends one row to the
 * current CRUDRequest. build serializes that request and starts a fresh one, so a single builder
 * can produce many requests in turn.
 */
package com.syrovia.plugin.api.request_assistant;

import com.google.gson.Gson;
import com.syrovia.plugin.helpers.GsonFabric;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CRUDRequestBuilder
{
    private final Gson gson;

    private CRUDRequest crudRequest = new CRUDRequest();
    private Map<Class, List<Field>> deleteReflectionCache = new HashMap<>();
    private FieldGetHelper fieldGetHelper = new FieldGetHelper();

    public CRUDRequestBuilder()
    {
        gson = GsonFabric.getSimpleGson();
    }

    public CRUDRequestBuilder(String upsertOperationName)
    {
        gson = GsonFabric.getGsonForCrud(upsertOperationName);
    }

    public <T extends NumeratedFields> CRUDRequestBuilder addUpsertOperations(Collection<T> crudObjects)
    {
        for (NumeratedFields numeratedFields : crudObjects)
        {
            addUpsertOperation(numeratedFields);
        }
        return this;
    }

    public <T extends NumeratedFields> CRUDRequestBuilder addDeleteOperations(Collection<T> crudObjects)
    {
        for (NumeratedFields numeratedFields : crudObjects)
        {
            addDeleteOperation(numeratedFields);
        }
        return this;
    }

    /**
     * The request is replaced after serializing because minify may have set its lists to null, and
     * a later add would then have no list to append to. For example, a build with only deletes
     * sends no upsert list, and the next request starts with empty lists again.
     */
    public String build()
    {
        crudRequest.minify();
        String res = gson.toJson(crudRequest);
        crudRequest = new CRUDRequest();
        return res;
    }

    /**
     * The row length is the number of mapped positions, and slot i reads the field at key i. Each
     * key from 0 to size-1 must therefore map to a field. A field that cannot be read leaves its
     * slot null, and the row is still added.
     */
    public CRUDRequestBuilder addUpsertOperation(NumeratedFields crudObject)
    {
        Map<Integer, Field> annotatedFields = fieldGetHelper.getParameterFields(crudObject);
        int size = annotatedFields.size();
        Object[] row = new Object[size];
        for (int i = 0; i < size; i++)
        {
            try
            {
                row[i] = annotatedFields.get(i).get(crudObject);
            }
            catch (IllegalAccessException e)
            {
                e.printStackTrace();
            }
        }
        crudRequest.getUpsertRows().add(row);
        return this;
    }

    public CRUDRequestBuilder addDeleteOperation(NumeratedFields crudObject)
    {
        // On a cache hit the stored field list gives the row layout directly. A miss scans the
        // class once and then fills the cache.
        List<Field> deleteFields = deleteReflectionCache.get(crudObject.getClass());
        if (deleteFields != null)
        {
            int size = deleteFields.size();
            Object[] row = new Object[size];
            for (int i = 0; i < size; i++)
            {
                try
                {
                    row[i] = deleteFields.get(i).get(crudObject);
                }
                catch (IllegalAccessException e)
                {
                    e.printStackTrace();
                }
            }
            crudRequest.getDeleteIDs().add(row);
        }
        else
        {
            // getFields returns only public fields, inherited ones included. Key columns follow
            // the order that reflection returns them in.
            Field[] fields = crudObject.getClass().getFields();
            List<Field> annotatedFields = new ArrayList<>();
            for (Field field : fields)
            {
                PrimaryKey annotation = field.getAnnotation(PrimaryKey.class);
                if (annotation != null)
                {
                    field.setAccessible(true);
                    annotatedFields.add(field);
                }
            }

            Object[] row = new Object[annotatedFields.size()];
            int size = annotatedFields.size();
            for (int i = 0; i < size; i++)
            {
                try
                {
                    row[i] = annotatedFields.get(i).get(crudObject);
                }
                catch (IllegalAccessException e)
                {
                    e.printStackTrace();
                }
            }
            crudRequest.getDeleteIDs().add(row);
            // The list is cached even when it is empty, so a class with no @PrimaryKey always
            // gives zero-length rows.
            deleteReflectionCache.put(crudObject.getClass(), annotatedFields);
        }
        return this;
    }

    /**
     * Adds a single-column key row, for example id 42 becomes [42], without needing a
     * NumeratedFields object.
     */
    public CRUDRequestBuilder addDeleteOperation(Object id)
    {
        crudRequest.getDeleteIDs().add(new Object[]{id});
        return this;
    }
}
