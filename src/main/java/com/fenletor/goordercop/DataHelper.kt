/*
 * Holds two process-wide mutable string lists in a companion object that every caller shares.
 */
package com.fenletor.goordercop

class DataHelper {
    companion object {
        var ringtoneNames = ArrayList<String>()
        var ringtoneUris = ArrayList<String>()
    }
}
