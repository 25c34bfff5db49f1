/*
 * One selectable image, with its id, thumbnail path and full path.
 */
package com.valmetor.guild.gh.post;

import java.io.Serializable;

public class ImageItem implements Serializable{
	public String imageId;
	public String thumbnailPath;
	public String imagePath;
	public boolean isSelected = false;
}
