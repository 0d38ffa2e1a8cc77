/*
 * Callback that stores a picked image path at slot key in the fragment's list, replacing any path
 * already there.
 */
package cz.jalmevel.cityguide.fragment

internal class MpItemCreateFragmentImagesChosen(private val fragment: MpItemCreateFragment) :
    (Int, String) -> Unit {
    override fun invoke(key: Int, path: String) {
        if (fragment.imagePickerPaths.size > key) {
            fragment.imagePickerPaths.removeAt(key)
        }
        fragment.imagePickerPaths.add(key, path)

    }

}
