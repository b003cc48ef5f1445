/*
 * Stand-in for CropImageView of the Android-Image-Cropper library, which no registry serves here:
 * only the guidelines option that this app sets.
 */
package com.theartofdev.edmodo.cropper;

public class CropImageView {

    public enum Guidelines {OFF, ON_TOUCH, ON}
}
