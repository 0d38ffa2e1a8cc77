package cz.jalmevel.cityguide.widget

/**
 * Told about an image slot ([ImagePickWidget2]); implement what you need.
 */
interface IImagePicker2Delegate {
    /** A photo was picked (its path and thumbnail) or removed (nulls). */
    fun photoChanged(path: String?, thumbnailPath: String?) {}

    /** The slot's photo (remote [url]) was deleted. */
    fun onDelete(url: String?) {}

    /** The slot's photo was tapped. */
    fun onClick(path: String?, url: String?) {}

    /** An empty slot was tapped. */
    fun dataClick() {}
}
