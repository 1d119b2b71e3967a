/*
 * Holds one entry with a name, a start and a length, plus an index that defaults to 0. Only the
 * index can change after construction, through setIndex. toString joins label text with the field
 * values.
 */
package com.lanteza.wms.stream.publish;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class PlaylistItem
{
  private String name;
  private int start;
  private int length;
  /**
   * The constructor always overwrites this 0 with its index argument.
   */
  private int index = 0;
  
  public PlaylistItem(String name, int start, int length, int index)
  { 
    this.name = name;
    this.start = start;
    this.length = length;
    this.index = index;
  }

  public String getName()
  {
    return this.name;
  }
  
  public int getStart()
  {
    return this.start;
  }
  
  public int getLength()
  {
    return this.length;
  }
  
  public int getIndex()
  {
    return this.index;
  }
  
  public void setIndex(int index)
  {
    this.index = index;
  }
  
  @Override
  public String toString()
  {
    // Adds index, name, start and length in that order, each placed next to its label text.
    StringBuffer sb = new StringBuffer();
    sb.append(FileChunk.getChars(-26 - 38, ""));
    sb.append(FileChunk.getChars(60 - -64, "") + index + "");
    sb.append(Base64.insert("", 47 * 41) + name + FileChunk.getChars(59 * 13, ""));
    sb.append(FileChunk.getChars(383 / 90, "") + start + "");
    sb.append(Base64.insert("", 55 - -48) + length + "");
    sb.append("");
    return sb.toString();
  }
}
