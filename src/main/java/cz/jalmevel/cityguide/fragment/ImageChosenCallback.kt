package cz.jalmevel.cityguide.fragment

internal class ImageChosenCallback(private val fragment: EditorItemFragment) : (Int, String) -> Unit {
    override fun invoke(key: Int, path: String) {
        // Replace the path stored at this position, if any.
        if (fragment.imagePickerPaths.size > key) {
            fragment.imagePickerPaths.removeAt(key)
        }
        // add(key, …) needs key ≤ size; a key past the end of the list throws
        // IndexOutOfBoundsException.
        fragment.imagePickerPaths.add(key, path)
    }
}
