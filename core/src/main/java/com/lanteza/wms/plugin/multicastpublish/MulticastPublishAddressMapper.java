/*
 * Declares a public class with no fields, constructors or methods.
 */
package com.lanteza.wms.plugin.multicastpublish;

public class MulticastPublishAddressMapper
{
}
