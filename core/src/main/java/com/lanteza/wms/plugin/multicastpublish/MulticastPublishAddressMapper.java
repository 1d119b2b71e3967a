package com.lanteza.wms.plugin.multicastpublish;

// Named only as a logger class (a stream-to-resource mapper logs its map-file errors under it).
public class MulticastPublishAddressMapper
{
}
