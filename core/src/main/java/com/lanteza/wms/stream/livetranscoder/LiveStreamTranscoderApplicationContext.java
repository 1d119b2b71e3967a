package com.lanteza.wms.stream.livetranscoder;

// An application's transcoder settings: the template (file) names and the folder they are looked up in
public class LiveStreamTranscoderApplicationContext
{
	private String templateName = null;
	private String templateDir = null;

	public LiveStreamTranscoderApplicationContext(String templateName, String templateDir)
	{
		this.templateName = templateName;
		this.templateDir = templateDir;
	}

	public String getTemplateName()
	{
		return templateName;
	}

	public String getTemplateDir()
	{
		return templateDir;
	}
}
