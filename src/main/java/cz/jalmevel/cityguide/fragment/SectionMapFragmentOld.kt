package cz.jalmevel.cityguide.fragment

/**
 * The older map screen (Config.useOldMapComponent) shows the same data as SectionMapFragment, so
 * both names stand for the one screen.
 */
typealias SectionMapFragmentOld = SectionMapFragment
