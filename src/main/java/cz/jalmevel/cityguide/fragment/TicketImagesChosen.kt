package cz.jalmevel.cityguide.fragment

internal class TicketImagesChosen(private val fragment: TicketCreateFragment) : Function2<Int, String, Unit?> {
    // Replaces the image path at the given position, or inserts it there when no path is stored yet.
    override fun invoke(key: Int, path: String): Unit? {
        if (fragment.ticket.imagesPath.size > key) {
            (fragment.ticket.imagesPath as? ArrayList<String>)?.removeAt(key)
        }
        // Null, and nothing stored, when the list is no ArrayList; a key beyond its size makes add
        // throw.
        return (fragment.ticket.imagesPath as? ArrayList<String>)?.add(key, path)
    }
}
