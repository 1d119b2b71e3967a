/*
 * Holds a template name and a template directory, both fixed at construction and never changed,
 * since there are no setters.
 */
package com.lanteza.wms.stream.livetranscoder;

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
