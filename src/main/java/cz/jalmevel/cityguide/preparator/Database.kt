/*
 * Holds database version numbers and a Context shortcut to LocalDatabase.
 */
package cz.jalmevel.cityguide.preparator

import android.content.Context

const val DB_LOCAL_VERSION = 14

const val DB_PREPARATOR_VERSION = 84


val Context.localDB get() = LocalDatabase.getDatabase(this)
