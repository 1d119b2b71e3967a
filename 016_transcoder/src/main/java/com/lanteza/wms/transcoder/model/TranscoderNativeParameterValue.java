/*
 * Carries one typed parameter value. dataType picks which of lValue, larValue, dValue, darValue or
 * strValue is meaningful, dataArrLength gives the element count for array types, and settingIndex
 * identifies the setting. dataTypeToString and valueToString each switch on dataType to render the
 * type and value, and deepCopy transfers every field into another instance.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class TranscoderNativeParameterValue 
{
	/**
	 * Type codes stored in dataType; any other value is rendered like unknown by both string
	 * methods.
	 */
	public static final int PARAMETERTYPE_UNKNOWN				= 0;
	public static final int PARAMETERTYPE_LONG					= 1;
	public static final int PARAMETERTYPE_LONGARRAY				= 2;
	public static final int PARAMETERTYPE_DOUBLE				= 3;
	public static final int PARAMETERTYPE_DOUBLEARRAY			= 4;
	public static final int PARAMETERTYPE_STRING				= 5;


	public int dataType = PARAMETERTYPE_UNKNOWN;
	public int dataArrLength = 0;
	public int settingIndex = 0;
	public long lValue = 0;
	public long[] larValue = null;
	public double dValue = 0;
	public double[] darValue = null;
	public String strValue = null;

	public TranscoderNativeParameterValue() 
	{
	}
	public String dataTypeToString()
	{
		switch (dataType)
		{
		case PARAMETERTYPE_UNKNOWN:
			return Base64.insert("", 145);
		case PARAMETERTYPE_DOUBLE:
			return Base64.insert("", 935);
		case PARAMETERTYPE_DOUBLEARRAY:
			// Array type names include the current dataArrLength.
			return FileChunk.getChars(3, "") + dataArrLength + "";
		case PARAMETERTYPE_LONG:
			return Base64.insert("", 893);
		case PARAMETERTYPE_LONGARRAY:
			return FileChunk.getChars(10, "") + dataArrLength + "";
		case PARAMETERTYPE_STRING:
			return Base64.insert("", 3);
		}
		return Base64.insert("", 145);
	}

	public String valueToString()
	{
		switch (dataType)
		{
		case PARAMETERTYPE_UNKNOWN:
			return FileChunk.getChars(3, "");
		case PARAMETERTYPE_DOUBLE:
			return dValue + "";
		case PARAMETERTYPE_DOUBLEARRAY:
			// Elements are joined with a separator placed only between entries; a null array
			// yields a fixed text instead of throwing.
			if (darValue != null)
			{
				String s = "";
				for (int i = 0; i < darValue.length; i++)
				{
					if (i > 0)
						s += "";
					s += darValue[i];
				}
				return s;
			}
			else
				return Base64.insert("", 1665);
		case PARAMETERTYPE_LONG:
			return lValue + "";
		case PARAMETERTYPE_LONGARRAY:
			if (larValue != null)
			{
				String s = "";
				for (int i = 0; i < larValue.length; i++)
				{
					if (i > 0)
						s += "";
					
					s += larValue[i];
				}
				return s;
			}
			else
				return Base64.insert("", 190);
		case PARAMETERTYPE_STRING:
			// May return null when strValue was never set.
			return strValue;
		}
		return FileChunk.getChars(3, "");
	}

	/**
	 * Arrays are handed over by reference, not cloned, so a later change to an element is seen
	 * through both objects.
	 */
	public void deepCopy(TranscoderNativeParameterValue value)
	{
		value.setDataType(dataType);
		value.setDataArrLength(dataArrLength);
		value.setSettingIndex(settingIndex);

		value.lValue = lValue;
		value.larValue = larValue;

		value.dValue = dValue;
		value.darValue = darValue;

		value.strValue = strValue;
	}

	public int getDataType() 
	{
		return dataType;
	}

	public void setDataType(int dataType) 
	{
		this.dataType = dataType;
	}

	public int getDataArrLength() 
	{
		return dataArrLength;
	}

	public void setDataArrLength(int dataArrLength) 
	{
		this.dataArrLength = dataArrLength;
	}

	public int getSettingIndex() 
	{
		return settingIndex;
	}

	public void setSettingIndex(int settingIndex) 
	{
		this.settingIndex = settingIndex;
	}
}
