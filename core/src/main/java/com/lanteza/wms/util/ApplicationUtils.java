/*
 * A class with no fields or methods, so it carries no state or behavior.
 */
package com.lanteza.wms.util;

public class ApplicationUtils
{
}
