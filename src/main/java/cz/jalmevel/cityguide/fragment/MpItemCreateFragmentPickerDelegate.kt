package cz.jalmevel.cityguide.fragment

import cz.jalmevel.cityguide.widget.IImagePicker2Delegate
import cz.jalmevel.cityguide.widget.ImagePickWidget2

internal class MpItemCreateFragmentPickerDelegate(
    private val imagePickWidget: ImagePickWidget2,
    private val fragment: MpItemCreateFragment,
    private val index: Int
) : IImagePicker2Delegate {

    /**
     * Vybraný obrázek
     * @param path Adresa k obrázku v interní pamětí.
     */
    override fun photoChanged(path: String?, thumbnailPath: String?) {
            // Maps the widget index to a position in imagePickerPaths. Example: 3 item images, 1
            // removed, index 4 gives 4 − 3 + 1 = 2.
            if (imagePickWidget.imageUrl == null) {
                fragment.imagePickerPaths.removeAt(index - (fragment.item?.images?.size ?: 0) + fragment.removedImageUrls.size)
            } else {
                //TODO: this may not be correct handle; should be tested when bug occurs
                fragment.removedImageUrls.add(imagePickWidget.imageUrl!!)
            }
            // Redraws the pickers after the list change.
            fragment.showData()
    }

}
