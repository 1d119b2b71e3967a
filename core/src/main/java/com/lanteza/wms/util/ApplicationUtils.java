package com.lanteza.wms.util;

// Application helpers (the transcoder logs under this class's name)
public class ApplicationUtils
{
}
