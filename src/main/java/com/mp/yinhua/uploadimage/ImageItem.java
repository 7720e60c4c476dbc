/*
 * Holds one image's id, paths and selection flag; Serializable, so it can be passed in an Intent.
 */
package com.mp.yinhua.uploadimage;

import java.io.Serializable;

public class ImageItem implements Serializable {
        public String imageId;
        public String imagePath;
        public String thumbnailPath;
        public boolean isSelected = false;
}
