/*
 * Holds one overlay image for the video pipeline as a BGRA TranscoderNativeVideoFrame, with an
 * enable flag, an index, an image path and an opacity percentage. The frame is filled either from
 * a caller's BGRA buffer in the constructor or lazily by loadImage. loadImage expands variables
 * from the application instance into the path, reads the file with ImageIO and converts it to BGRA
 * bytes with alpha scaled by opacity. The destination position, size and alignment accessors pass
 * through to the native frame.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.util.VHostUtils;
import com.lanteza.wms.vhost.IVHost;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

public class TranscoderVideoOverlayFrame
{
	/**
	 * Public and mutable; the dst accessors below read and write this same object.
	 */
	public TranscoderNativeVideoFrame videoFrame = new TranscoderNativeVideoFrame();

	public boolean enabled = true;

	public int index = 0;

	public String imagePath = null;
	
	/**
	 * Percentage applied to each pixel's alpha in loadImage; a value of 100 or more leaves alpha
	 * unchanged.
	 */
	public int opacity = 100;
	
	public TranscoderVideoOverlayFrame()
	{
	}
	
	/**
	 * videoBuffer is treated as width*height BGRA pixels with rows packed at stride width*4; the
	 * destination size defaults to the image size.
	 */
	public TranscoderVideoOverlayFrame(int width, int height, byte[] videoBuffer)
	{
		videoFrame.setFourcc(TranscoderStream.FOURCC_BGRA);
		videoFrame.setBytes(videoBuffer);
		// width<<2 is width*4 bytes per row, e.g. 320 pixels wide gives 1280.
		videoFrame.setStride(width<<2);
		videoFrame.setFrameStartOffset(0);
		videoFrame.setWidth(width);
		videoFrame.setHeight(height);
		videoFrame.setDstWidth(width);
		videoFrame.setDstHeight(height);		
	}
	
	public TranscoderVideoOverlayFrame(String imagePath)
	{
		this.imagePath = imagePath;
	}
	
	public TranscoderVideoOverlayFrame(String imagePath, int opacity)
	{
		this.imagePath = imagePath;
		this.opacity = opacity;
	}

	/**
	 * True once image data is present, whether from the buffer constructor or from loadImage.
	 */
	public boolean isGood() {
		return videoFrame.hasImageData();
	}
	
	/**
	 * Returns at once when data already exists or no path is set, so a successful load is not
	 * repeated. Failures are logged rather than thrown, and the next call tries again.
	 */
	public void loadImage(IApplicationInstance appInstance)
	{
		try
		{
	    	if (videoFrame.hasImageData() || imagePath == null)
	    		return;

	    	// expand into a local copy, the configured path stays unchanged
	    	String imagePath = this.imagePath;
	    	if (imagePath.indexOf("") >= 0)
	    	{
	    		Map<String, String> variables = new HashMap<String, String>();
	    		
	    		// appInstance must be non-null; vhost variables are added only when a vhost
	    		// exists.
	    		IVHost vhost = appInstance.getVHost();
	    		if (vhost != null)
	    		{
		    		variables.put(FileChunk.getChars(171 / 44, ""), vhost.getName());
		    		variables.put(FileChunk.getChars(55 * 13, ""),  vhost.getHomePath());
	    		}

	    		variables.put(Base64.insert("", 20 - 14),  appInstance.getApplication().getName());

	    		if (this != null)
	    			variables.put(Base64.insert("", 21 * 15),  appInstance.getName());

	    		imagePath = SystemUtils.expandEnvironmentVariables(imagePath, variables);
	    	}
	    	
	    	File imgFile = new File(imagePath);
	    	if (!imgFile.exists())
	    	{
	    		WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.insert("", 125 - 75)+appInstance.getContextStr()+FileChunk.getChars(877 / 207, "")+imagePath);
	    	}
	    	else
	    	{
		    	BufferedImage img = ImageIO.read(imgFile);
		    	if (img == null)
		    	{
		    		WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.insert("", 73 + 59)+appInstance.getContextStr()+FileChunk.getChars(-64 - 51, "")+imagePath);
		    	}
		    	else
		    	{
			    	int width = img.getWidth();
			    	int height = img.getHeight();
			    	// Four bytes per pixel; * binds tighter than <<, so a 200x100 image gives
			    	// 20000<<2 = 80000 bytes.
			    	byte[] b = new byte[width*height<<2];
			    	int i = 0;
			    	for(int y=0; y<height; y++)
			    	{
			    		for(int x=0; x<width; x++)
			    		{
			    			// getRGB returns packed ARGB in the default sRGB model, so taking the
			    			// low byte first yields B, G, R, A order.
			    			int rgb = img.getRGB(x, y);
			    			b[(i<<2)+0] = (byte)(rgb&0xFF);
			    			b[(i<<2)+1] = (byte)((rgb>>8)&0xFF);
			    			b[(i<<2)+2] = (byte)((rgb>>16)&0xFF);
			    			int al = (rgb>>24)&0xFF;
			    			// e.g. alpha 255 at opacity 50 gives 255*50/100 = 127.
			    			if (opacity < 100) 
			    				al = (al * opacity) / 100;
			    			b[(i<<2)+3] = (byte)al;
			    			i++;
			    		}
			    	}
			    	
					// A destination size set earlier through setDstWidth or setDstHeight is kept;
					// only sides still <= 0 take the image size.
					if(videoFrame.getDstWidth() <= 0)
						videoFrame.setDstWidth(width);
					if(videoFrame.getDstHeight() <= 0)
						videoFrame.setDstHeight(height);
			    	
			    	videoFrame.setFourcc(TranscoderStream.FOURCC_BGRA);
			    	videoFrame.setBytes(b);
			    	videoFrame.setStride(width<<2);
			    	videoFrame.setFrameStartOffset(0);
			    	videoFrame.setWidth(width);
			    	videoFrame.setHeight(height);
		    	}
	    	}	    	
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.insert("", 63 * 5)+e.toString());
		}
	}
	
	public boolean isEnabled()
	{
		return enabled;
	}

	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}
	
	public TranscoderNativeVideoFrame getVideoFrame() 
	{
		return videoFrame;
	}

	public int getIndex()
	{
		return index;
	}

	public void setIndex(int index)
	{
		this.index = index;
	}

	public String getImagePath()
	{
		return imagePath;
	}

	public void setImagePath(String imagePath)
	{
		this.imagePath = imagePath;
	}

	public int getOpacity()
	{
		return opacity;
	}

	public void setOpacity(int opacity)
	{
		this.opacity = opacity;
	}
	
	/**
	 * Position accessors delegate to videoFrame, which loadImage does not reset, so positions can
	 * be set before loading.
	 */
	public int getDstX()
	{
		return videoFrame.getDstX();
	}

	public void setDstX(int dstX)
	{
		videoFrame.setDstX(dstX);
	}

	public int getDstY()
	{
		return videoFrame.getDstY();
	}

	public void setDstY(int dstY)
	{
		videoFrame.setDstY(dstY);
	}

	public int getDstWidth()
	{
		return videoFrame.getDstWidth();
	}
	
	public void setDstWidth(int dstWidth)
	{
		videoFrame.setDstWidth(dstWidth);
	}
	
	public int getDstHeight()
	{
		return videoFrame.getDstHeight();
	}
	
	public void setDstHeight(int dstHeight)
	{
		videoFrame.setDstHeight(dstHeight);
	}
	
	public int getDstAlign()
	{
		return videoFrame.getDstAlign();
	}
	
	public void setDstAlign(int dstAlign)
	{
		videoFrame.setDstAlign(dstAlign);
	}
}
