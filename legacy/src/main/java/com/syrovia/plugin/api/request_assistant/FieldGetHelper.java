/*
 * Maps a class's @ParameterField fields to their positions, caching the result per class. When the
 * class carries @CountFields, positions 0 to count-1 are pre-filled with null, so unused columns
 * still have a key. A position at or beyond count throws IndexOutOfBoundsException.
 */
package com.syrovia.plugin.api.request_assistant;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

class FieldGetHelper
{
	private Map<Class, Map<Integer, Field>> reflectionCache = new HashMap<>();

	Map<Integer, Field> getParameterFields(NumeratedFields parameter)
	{
		return getParameterFields(parameter.getClass());
	}

	@SuppressWarnings("all")
	Map<Integer, Field> getParameterFields(Class paramClass)
	{
		Map<Integer, Field> annotatedFields = reflectionCache.get(paramClass);
		if (annotatedFields != null)
		{
			return annotatedFields;
		}
		Field[] fields = paramClass.getFields();
		// The TreeMap keeps keys ascending. With count 3 and fields at positions 0 and 2, the
		// result is {0:f0, 1:null, 2:f2}.
		SortedMap<Integer, Field> objectSortedMap = new TreeMap<>();
		CountFields annotationCountFields = (CountFields) paramClass.getAnnotation(CountFields.class);
		Integer count = null;
		if (annotationCountFields != null)
		{
			count = annotationCountFields.count();
			for (int i = 0; i < count; i++)
			{
				objectSortedMap.put(i, null);
			}
		}
		for (Field field : fields)
		{
			ParameterField annotation = field.getAnnotation(ParameterField.class);
			if (annotation != null)
			{
				int position = annotation.position();
				if (count != null && position >= count)
				{
					throw new IndexOutOfBoundsException("Not correct annotation for: " + paramClass + ". Position: " + position +" for count: " + count);
				}
				field.setAccessible(true);
				// If two fields share a position, the one scanned later replaces the earlier.
				objectSortedMap.put(annotation.position(), field);
			}
		}
		annotatedFields = objectSortedMap;
		reflectionCache.put(paramClass, annotatedFields);
		return annotatedFields;
	}
}
