package com.lanteza.wms.plugin.test.serverlistener;

// The server listener the WebM publish helpers log under (only its name is used)
public class ServerListenerWebMDemoPublisher
{
}
