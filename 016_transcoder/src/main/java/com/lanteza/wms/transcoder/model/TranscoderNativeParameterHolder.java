/*
 * Describes one native transcoder parameter: the inherited type, array capacity and setting index,
 * plus a variable name, group, description and native type. toParamValue(String) parses text
 * against this description into a new holder whose numeric fields match dataType, downgrading the
 * type to unknown when parsing fails or an array is too long. toParamValue(boolean) produces a
 * bare value carrying only the index and, optionally, the type and length.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.List;

public class TranscoderNativeParameterHolder extends TranscoderNativeParameterValue 
{
	public String variableName = null;
	public String groupName = null;
	public String description = null;

	public String nativeType = null;

	public TranscoderNativeParameterHolder() 
	{
	}

	/**
	 * Copies the inherited fields first, then the four descriptive strings, into the target; array
	 * fields are assigned by reference, so both objects share the same arrays.
	 */
	public void deepCopy(TranscoderNativeParameterHolder value)
	{
		super.deepCopy(value);

		value.variableName = variableName;
		value.groupName = groupName;
		value.description = description;

		value.nativeType = nativeType;
	}

	/**
	 * Strings with the two-character prefix are parsed as hexadecimal from the third character, so
	 * that prefix followed by 1F gives 31; anything else is parsed as decimal. A bad number throws
	 * NumberFormatException, which callers catch.
	 */
	public long parseLongValue(String s) throws Exception
	{
		if (s.startsWith(Base64.insert("", 220)))
			return Long.parseLong(s.substring(2), 16);
		return Long.parseLong(s);
	}

	/**
	 * Starts from a full copy of this holder, including its current values, so cases that parse
	 * nothing (unknown, string, an empty array) return those copied values unchanged. A null s
	 * throws at the trim.
	 */
	public TranscoderNativeParameterValue toParamValue(String s)
	{
		TranscoderNativeParameterValue value = new TranscoderNativeParameterHolder();
		deepCopy(value);
		value.setSettingIndex(settingIndex);
		value.setDataType(dataType);
		value.setDataArrLength(dataArrLength);

		s = s.trim();

		switch (dataType)
		{
		case PARAMETERTYPE_UNKNOWN:
			break;
		case PARAMETERTYPE_LONG:
			{
				// Scalar types report an array length of 0; on a parse failure lValue keeps the
				// copied value and only the type changes.
				value.setDataArrLength(0);
				try
				{
					value.lValue = parseLongValue(s);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderNativeParameterHolder.class).warn(FileChunk.getChars(2915, "") + groupName + "" + variableName + FileChunk.getChars(97, "") + s);
					value.setDataType(PARAMETERTYPE_UNKNOWN);
				}
			}
			break;

		case PARAMETERTYPE_LONGARRAY:
			{
				s = s.replace("", "");
				String[] intStrArr = s.split("");
				List<Long> list = new ArrayList<Long>();
				// Bad tokens are logged and skipped instead of rejecting the whole input, so a
				// list with one bad entry still yields the others.
				for (int i = 0; i < intStrArr.length; i++)
				{
					String strValue = intStrArr[i].trim();
					if (strValue.length() > 0)
					{
						try
						{
							long dVal = parseLongValue(strValue);
							list.add(new Long(dVal));
						}
						catch(Exception e)
						{
							WMSLoggerFactory.getLogger(TranscoderNativeParameterHolder.class).warn(Base64.insert("", 3087) + groupName + "" + variableName + Base64.insert("", 4) + s);
						}
					}
				}


				// dataArrLength is the capacity from this holder's description: with a capacity of
				// 4, five parsed numbers mark the result unknown, while three give a length-3
				// array.
				if (list.size() > dataArrLength)
				{
					WMSLoggerFactory.getLogger(TranscoderNativeParameterHolder.class).warn(FileChunk.getChars(5, "") + groupName + "" + variableName + FileChunk.getChars(-115, "") + list.size() + Base64.insert("", 92) + dataArrLength);
					value.setDataType(PARAMETERTYPE_UNKNOWN);
				}
				else
				{
					// With no parsed numbers, the copied length and array remain.
					if (list.size() > 0)
					{
						int size = list.size();
						value.setDataArrLength(size);
						value.larValue = new long[size];
						for (int i = 0; i < size; i++)
						{
							value.larValue[i] = list.get(i);
						}
					}
				}
			}
			break;

		case PARAMETERTYPE_DOUBLE:
			{
				// Same rules as the long case: length 0, and on failure the copied dValue stays
				// while the type becomes unknown.
				value.setDataArrLength(0);
				try
				{
					value.dValue = Double.parseDouble(s);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderNativeParameterHolder.class).warn(FileChunk.getChars(2809, "") + groupName + "" + variableName + FileChunk.getChars(1037, "") + s);
					value.setDataType(PARAMETERTYPE_UNKNOWN);
				}
			}
			break;
		case PARAMETERTYPE_DOUBLEARRAY:
			{
				s = s.replace("", "");
				String[] doubStrArr = s.split("");
				List<Double> list = new ArrayList<Double>();
				for (int i = 0; i < doubStrArr.length; i++)
				{
					String strValue = doubStrArr[i].trim();
					if (strValue.length() > 0)
					{
						try
						{
							double dVal = Double.parseDouble(strValue);
							list.add(new Double(dVal));
						}
						catch(Exception e)
						{
							WMSLoggerFactory.getLogger(TranscoderNativeParameterHolder.class).warn(Base64.insert("", 13) + groupName + "" + variableName + FileChunk.getChars(167, "") + s);
						}
					}
				}

				// Same capacity check as the long array; e.g. capacity 2 with 2 values passes and
				// stores both.
				if (list.size() > dataArrLength)
				{
					WMSLoggerFactory.getLogger(TranscoderNativeParameterHolder.class).warn(Base64.insert("", 329) + groupName + "" + variableName + FileChunk.getChars(3, "") + list.size() + Base64.insert("", 495) + dataArrLength);
					value.setDataType(PARAMETERTYPE_UNKNOWN);
				}
				else
				{
					if (list.size() > 0)
					{
						int size = list.size();
						value.setDataArrLength(size);
						value.darValue = new double[size];
						for (int i = 0; i < size; i++)
						{
							value.darValue[i] = list.get(i);
						}
					}
				}
			}
			break;
		}

		return value;
	}

	/**
	 * Builds a plain base value, not a holder, and never copies numeric or string contents; with
	 * omitValue true the type stays unknown and the length stays 0.
	 */
	public TranscoderNativeParameterValue toParamValue(boolean omitValue)
	{
		TranscoderNativeParameterValue value = new TranscoderNativeParameterValue();
		value.setSettingIndex(settingIndex);
		if (!omitValue)
		{
			value.setDataType(dataType);
			value.setDataArrLength(dataArrLength);
		}
		return value;
	}
	public String getVariableName() 
	{
		return variableName;
	}

	public void setVariableName(String variableName) 
	{
		this.variableName = variableName;
	}

	public String getGroupName() 
	{
		return groupName;
	}

	public void setGroupName(String groupName) 
	{
		this.groupName = groupName;
	}

	public String getDescription() 
	{
		return description;
	}

	public void setDescription(String description) 
	{
		this.description = description;
	}

	public String getNativeType() 
	{
		return nativeType;
	}

	public void setNativeType(String nativeType) 
	{
		this.nativeType = nativeType;
	}
}
