/*
 * Plain public-field image record. width and height start at -1 and state at 0 until they are set.
 */
package cn.galnotia.draw.model;

public class ImageInfo {

	public String path;
	public String editPath;
	public String displayName;
	public long time;
	public int state = 0;
	public int width = -1;
	public int height = -1;
}
