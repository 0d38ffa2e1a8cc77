package cz.jalmevel.cityguide.fragment

import cz.jalmevel.cityguide.widget.IImagePicker2Delegate
import cz.jalmevel.cityguide.widget.ImagePickWidget2

class EditorPickerDelegate(
    private val imagePickWidget: ImagePickWidget2,
    private val fragment: EditorItemFragment,
    private val index: Int
) :
        IImagePicker2Delegate {
    override fun photoChanged(path: String?, thumbnailPath: String?) {
        // Example: index 3, 2 existing photos, 1 removed URL removes local path 3 - 2 + 1 = 2.
        if (imagePickWidget.imageUrl == null) {
            // Newly picked image: translate the widget index into a position in the local path list.
            fragment.imagePickerPaths.removeAt(index - (fragment.item?.photos?.size ?: 0) + fragment.removedImageUrls.size)
        } else {
            // Already uploaded image: remember its URL for removal.
            fragment.removedImageUrls.add(imagePickWidget.imageUrl!!)
        }
        // Redraw so the widgets match the updated lists.
        fragment.showData()
    }
}
