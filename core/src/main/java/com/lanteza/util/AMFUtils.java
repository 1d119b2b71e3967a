/*
 * Converts plain Java values into AMF data for calls that take AMF parameters.
 */
package com.lanteza.util;

import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;

import java.util.Date;

public class AMFUtils
{
	// AMF values pass through; strings, numbers, booleans and dates become items; null becomes an AMF null;
	// anything else is sent as its string form
	public static AMFData[] convertParams(Object[] params)
	{
		// One result per parameter, in the same order.
		AMFData[] result = new AMFData[params.length];
		for (int i = 0; i < params.length; i++)
		{
			Object param = params[i];
			// AMFData is checked first so that AMF values are not wrapped again; every Number,
			// Integer and Long included, becomes a double.
			if (param instanceof AMFData)
				result[i] = (AMFData)param;
			else if (param instanceof Number)
				result[i] = new AMFDataItem(((Number)param).doubleValue());
			else if (param instanceof Boolean)
				result[i] = new AMFDataItem(((Boolean)param).booleanValue());
			else if (param instanceof Date)
				result[i] = new AMFDataItem((Date)param);
			else
				result[i] = new AMFDataItem(param == null ? null : param.toString());
		}
		return result;
	}
}
